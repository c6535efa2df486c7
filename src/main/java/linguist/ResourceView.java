package linguist;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.polly.PollyClient;
import software.amazon.awssdk.services.polly.PollyClientBuilder;
import software.amazon.awssdk.services.polly.model.OutputFormat;
import software.amazon.awssdk.services.polly.model.SynthesizeSpeechRequest;
import software.amazon.awssdk.services.polly.model.SynthesizeSpeechResponse;
import software.amazon.awssdk.services.polly.model.VoiceId;

import linguist.ai.AIResource;
import linguist.browser.WebResourceFX;
import linguist.player.VideoResourceFX;
import linguist.xliff.XLIFF;

/**
 * Not a panel: holds the session's services and resources — the AI, the Amazon voice, the
 * clipboard input, glossaries and other resources — and the look-ups in them.
 */
public class ResourceView {

    private static final Logger LOG = Logger.getLogger(ResourceView.class.getName());
    /** Amazon Polly voice per language code of the phrases' language; others take Joanna. */
    private static final Map<String, VoiceId> VOICES = Map.ofEntries(
            Map.entry("en", VoiceId.JOANNA), Map.entry("de", VoiceId.VICKI), Map.entry("fr", VoiceId.LEA),
            Map.entry("es", VoiceId.LUCIA), Map.entry("it", VoiceId.CARLA), Map.entry("pt", VoiceId.VITORIA),
            Map.entry("nl", VoiceId.LOTTE), Map.entry("pl", VoiceId.EWA), Map.entry("ru", VoiceId.TATYANA),
            Map.entry("ja", VoiceId.MIZUKI), Map.entry("ko", VoiceId.SEOYEON), Map.entry("zh", VoiceId.ZHIYU),
            Map.entry("sv", VoiceId.ASTRID), Map.entry("da", VoiceId.NAJA), Map.entry("nb", VoiceId.LIV),
            Map.entry("no", VoiceId.LIV), Map.entry("tr", VoiceId.FILIZ), Map.entry("ro", VoiceId.CARMEN),
            Map.entry("ar", VoiceId.ZEINA), Map.entry("hi", VoiceId.ADITI), Map.entry("is", VoiceId.DORA),
            Map.entry("cy", VoiceId.GWYNETH), Map.entry("fi", VoiceId.SUVI));
    private static final Set<String> MEDIA = Set.of("mp4", "m4v", "flv", "fxm", "mp3", "m4a", "wav", "aif", "aiff");
    private static final String LOOK_UP_TAB = "Look-up";

    private final MainView topui;
    private final ClipboardHandler clipboardHandler;
    private AIResource aiResource;
    private PollyClient polly;
    /** The line the Amazon voice plays on; a new phrase cuts the one still playing. */
    private volatile SourceDataLine pollyLine;
    private TextShortcuts textShortcuts;

    private final List<GlossaryResource> glossaries = new ArrayList<>();
    /** The resources look-ups go through, besides the glossaries. */
    private final Set<Resource> resources = new LinkedHashSet<>();
    private final Map<String, Translatable> translatables = new HashMap<>();
    private final Map<String, String> mtCache = new HashMap<>();
    private Resource ooResource;
    private Spellcheckable spellcheckable;
    private int translatableAPI = 0;

    private String lookUpText = "";
    private int findMode = 0;

    public ResourceView(MainView topui) {
        this.topui = topui;
        clipboardHandler = new ClipboardHandler(topui);
    }

    /**
     * 1 starts the AI (once); other values stop it and drop it.
     */
    public void setAIResource(int n) {
        if (n == 1) {
            if (aiResource == null) {
                aiResource = new AIResource();
                aiResource.setMainView(topui);
            }
        } else if (aiResource != null) {
            aiResource.stopConnection();
            aiResource.hidePromptPanel(true);
            aiResource = null;
        }
    }

    public AIResource getAIResource() {
        return aiResource;
    }

    /**
     * 1 makes the Amazon Polly client from the Amazon keys and region (and the endpoint setting
     * when given); other values close it. Without keys no client is made.
     */
    public void setAmazonTTSService(int n) {
        if (polly != null) {
            polly.close();
            polly = null;
        }
        if (n != 1) {
            return;
        }
        if (AppPreferences.amazonAPIAccessKey.length() == 0 || AppPreferences.amazonAPISecretKey.length() == 0) {
            LOG.warning("Amazon voice: no access keys in the settings");
            return;
        }
        try {
            PollyClientBuilder b = PollyClient.builder()
                    .region(Region.of(AppPreferences.amazonAPIRegion))
                    .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                            AppPreferences.amazonAPIAccessKey, AppPreferences.amazonAPISecretKey)));
            if (AppPreferences.amazonPollyEndpoint != null && AppPreferences.amazonPollyEndpoint.length() > 0) {
                b.endpointOverride(URI.create(AppPreferences.amazonPollyEndpoint));
            }
            polly = b.build();
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Amazon voice", ex);
        }
    }

    public PollyClient getAmazonTTSService() {
        return polly;
    }

    /**
     * Speaks text with the Amazon voice when there is one (16 kHz 16-bit mono PCM played on the
     * default speaker line, off the event thread), else with the AI's voice.
     */
    public void speak(String text) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        PollyClient client = polly;
        if (client == null) {
            if (aiResource != null) {
                aiResource.talk(text);
            }
            return;
        }
        String lang = AppPreferences.langCode1.split("[-_]")[0].toLowerCase(Locale.ROOT);
        SynthesizeSpeechRequest request = SynthesizeSpeechRequest.builder()
                .text(text)
                .voiceId(VOICES.getOrDefault(lang, VoiceId.JOANNA))
                .outputFormat(OutputFormat.PCM)
                .sampleRate("16000")
                .build();
        Thread t = new Thread(() -> {
            AudioFormat format = new AudioFormat(16000f, 16, 1, true, false);
            try (ResponseInputStream<SynthesizeSpeechResponse> in = client.synthesizeSpeech(request);
                 SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
                byte[] pcm = in.readAllBytes();
                SourceDataLine old = pollyLine;
                pollyLine = line;
                if (old != null) {
                    old.close();
                }
                line.open(format);
                line.start();
                line.write(pcm, 0, pcm.length - pcm.length % 2);
                line.drain();
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Amazon voice", ex);
            }
        }, "Amazon voice");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs the AI's default prompt on text and shows the reply on the Focus card.
     */
    public void translateAI(String text) {
        if (aiResource != null && text != null && text.length() > 0) {
            aiResource.automaticPrompt(text, 1);
        }
    }

    public void stopAIConnection() {
        if (aiResource != null) {
            aiResource.stopConnection();
        }
    }

    public ClipboardHandler getClipboardHandler() {
        return clipboardHandler;
    }

    /** While false, copied or selected text is not taken as input. */
    public void setClipboardSensitive(boolean b) {
        clipboardHandler.setSensitive(b);
    }

    /**
     * Puts a target on the system clipboard when Session > Copy target segments to clipboard is
     * on; the clipboard input does not take it back.
     */
    public void addTargetToClipboard(String text) {
        if (!AppPreferences.clipboardTargetSegment || text == null) {
            return;
        }
        clipboardHandler.setOwnText(text);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    public TextShortcuts getTextShortcuts() {
        if (textShortcuts == null) {
            textShortcuts = new TextShortcuts(topui);
        }
        return textShortcuts;
    }

    public List<GlossaryResource> getGlossaries() {
        return glossaries;
    }

    public void addGlossary(GlossaryResource g) {
        if (!glossaries.contains(g)) {
            glossaries.add(g);
        }
    }

    /**
     * Saves and closes the ProjectTerms glossary unless it is the one beside the session at
     * projectPath, so that the next session's own ProjectTerms.txt can open.
     */
    public void closeProjectTerms(String projectPath) {
        File terms = new File(new File(projectPath).getAbsoluteFile().getParentFile(), "ProjectTerms.txt");
        for (Iterator<GlossaryResource> it = glossaries.iterator(); it.hasNext();) {
            GlossaryResource g = it.next();
            if ("ProjectTerms".equals(g.getName()) && !terms.equals(g.getFile())) {
                g.saveResourceOneThread();
                g.closeResource();
                resources.remove(g);
                it.remove();
            }
        }
    }

    /** A web resource, searched on look-ups; its tab comes from its setMainView. */
    public void addWebResource(Resource r) {
        setDefaultResource(r);
    }

    /** Adds a resource to those the look-ups go through. */
    public void setDefaultResource(Resource r) {
        if (r != null) {
            resources.add(r);
        }
    }

    public void setSpellcheckable(Spellcheckable s) {
        spellcheckable = s;
    }

    /** Records the editor API in use (AppPreferences.editorAPI). */
    public void setTranslatable(int api) {
        translatableAPI = api;
    }

    public Translatable getTranslatable(String path) {
        return translatables.get(path);
    }

    public void removeTranslatable(Translatable tr) {
        translatables.values().remove(tr);
    }

    public void closeOOResource() {
        if (ooResource != null) {
            ooResource.closeResource();
            ooResource = null;
        }
    }

    public void clearMTCache() {
        mtCache.clear();
    }

    /**
     * With "Proz", adds the ProZ.com term search as a web resource.
     */
    public void setProzService(String service) {
        if ("Proz".equals(service) && AppPreferences.isJavaFXReady()) {
            WebResourceFX proz = new WebResourceFX(AppPreferences.prozSearchUrl, "ProZ", false);
            proz.setMainView(topui);
            addWebResource(proz);
        }
    }

    public String getLookUpText() {
        return lookUpText;
    }

    /** 0: entries starting with the text; other modes: entries containing it. */
    public int getFindMode() {
        return findMode;
    }

    public void setFindMode(int mode) {
        findMode = mode;
    }

    /**
     * Looks text up in the glossaries and dictionaries (only those named in names, when a name is
     * given) and shows the matches in the Look-up tab; web resources load their search for it.
     * The phrases found in the memory get links for a look-up in each find mode.
     */
    public void lookUpResource(String text, String... names) {
        if (text == null || text.length() == 0) {
            return;
        }
        lookUpText = text;
        List<String> only = new ArrayList<>();
        for (String n : names) {
            if (n != null) {
                only.add(n);
            }
        }
        Set<Resource> all = new LinkedHashSet<>(glossaries);
        all.addAll(resources);
        all.removeIf(r -> !(r instanceof DefaultResource)
                || (!only.isEmpty() && !only.contains(((DefaultResource) r).getName())));
        if (all.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int startsWith = 0;
        int contains = 0;
        for (Resource r : all) {
            if (r instanceof GlossaryResource) {
                GlossaryResource g = (GlossaryResource) r;
                List<String[]> starting = g.find(text, 0);
                List<String[]> containing = g.find(text, 1);
                List<String[]> found = findMode == 0 ? starting : containing;
                if (!found.isEmpty()) {
                    sb.append("[").append(g.getName()).append("]\n");
                    sb.append(GlossaryResource.toText(found)).append('\n');
                }
                startsWith += starting.size();
                contains += containing.size();
            } else if (r instanceof WebResourceFX) {
                r.search(text, null);
            }
        }
        if (sb.length() == 0) {
            sb.append("No entries found for: ").append(text);
        }
        showText(LOOK_UP_TAB, sb.toString());
        Project p = topui.getProjectView().getProject();
        XLIFF x = p != null ? p.getXLIFF() : null;
        if (x != null && x.getView() != null && x.getWorkflow() != null && !AppPreferences.testMode) {
            x.getView().setSearchNote("<p>Look up &quot;" + XMLHelper.escape(text) + "&quot; in the resources: "
                    + "<a href=\"filter_mode_0\">starting with it</a> (" + startsWith + ") &middot; "
                    + "<a href=\"filter_mode_1\">containing it</a> (" + contains + ")</p>");
            x.getView().render(x.getWorkflow().getCheckTransUnit());
        }
    }

    /**
     * Shows the units whose source is s.
     */
    public void searchForDuplicateUnits(String s) {
        topui.getProjectView().searchEntry(s, null, 0);
    }

    /**
     * Shows a file in a tab: images, videos and sounds, web pages, anything else as text.
     */
    public void viewFile(File file) {
        String n = file.getName();
        String ext = n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        boolean fx = AppPreferences.isJavaFXReady();
        if (List.of(ImageIO.getReaderFileSuffixes()).contains(ext)) {
            new ImageResource(file.getPath()).setMainView(topui);
            topui.getTabView().selectTab(n);
        } else if (fx && MEDIA.contains(ext)) {
            new VideoResourceFX(file, null).setMainView(topui);
        } else if (fx && (ext.equals("html") || ext.equals("htm"))) {
            new WebResourceFX(file.toURI().toString(), n, false).setMainView(topui);
            topui.getTabView().selectTab(n);
        } else {
            try {
                showText(n, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException ex) {
                LOG.log(Level.WARNING, file.getPath(), ex);
            }
        }
    }

    private void showText(String title, String text) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setCaretPosition(0);
        topui.getTabView().addTab(title, new JScrollPane(area), true);
    }

    /**
     * Opens the address in the desktop's browser, or with xdg-open where Java cannot.
     */
    public static void browse(URI uri) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
            } else {
                new ProcessBuilder("xdg-open", uri.toString()).inheritIO().start();
            }
        } catch (IOException ex) {
            LOG.log(Level.WARNING, uri.toString(), ex);
        }
    }
}
