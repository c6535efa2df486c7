/*
 * Tests spoken output and the voice prompt with two local stub servers for the AI and Polly and a
 * sound device compiled into target/test-classes, which Java Sound finds through a MixerProvider
 * service entry. The microphone reads a WAV file made here, and the speaker writes what it plays
 * to another WAV file, both named by system properties. spoken() reads that file back; each stub
 * voice has a fixed sample rate and length per character, so the frame count shows both which
 * voice spoke and whether the whole text played. The tests share one MainView and the static
 * AppPreferences fields, and each sets the preferences it relies on.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JTextPane;
import javax.tools.ToolProvider;
import linguist.audio.VoiceCapture;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Speech and voice prompts against the AI and Polly stand-ins and the sound device stand-in
 * (stubs/sound, compiled here into target/test-classes so that Java Sound finds its mixer).
 */
class SpeechTest {

    /**
     * Deleted before each phrase, so that spoken() sees only what played afterwards.
     */
    static final File SPEAKER = new File("target/speech-speaker.wav");
    static Process ai;
    static Process polly;
    static MainView main;

    @BeforeAll
    static void start() throws Exception {
        Path classes = Path.of("target/test-classes");
        // The compiler returns 0 on success. This runs before the program starts, so that the
        // provider class and its service entry are present when sound is first used.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "stubs/sound/SoundDevice.java"));
        // Java Sound's service lookup reads provider class names from this resource path.
        Path services = classes.resolve("META-INF/services/javax.sound.sampled.spi.MixerProvider");
        Files.createDirectories(services.getParent());
        Files.copy(Path.of("stubs/sound/META-INF/services/javax.sound.sampled.spi.MixerProvider"), services, StandardCopyOption.REPLACE_EXISTING);
        // The microphone hears half a second of a 300 Hz tone, then silence.
        AudioFormat f = new AudioFormat(16000f, 16, 1, true, false);
        // 16000 bytes are 8000 two-byte frames, half a second at 16 kHz; the loop fills every
        // frame with the tone, low byte first for little-endian.
        byte[] pcm = new byte[16000];
        for (int i = 0; i < pcm.length / 2; i++) {
            int v = (int) (8000 * Math.sin(2 * Math.PI * 300 * i / 16000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        File mic = new File("target/speech-mic.wav");
        // The length is in frames: 16000 bytes / 2 = 8000.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), f, pcm.length / 2), AudioFileFormat.Type.WAVE, mic);
        System.setProperty("sound.microphone", mic.getPath());
        System.setProperty("sound.speaker", SPEAKER.getPath());

        int aiPort = TestSupport.freePort();
        int pollyPort = TestSupport.freePort();
        ai = TestSupport.startStub("AIServer", aiPort);
        polly = TestSupport.startStub("PollyServer", pollyPort);
        // Both endpoints are set before the program starts so it calls the local stub servers.
        System.setProperty("aiApiUrl", "http://127.0.0.1:" + aiPort + "/v1");
        System.setProperty("amazonPollyEndpoint", "http://127.0.0.1:" + pollyPort);
        main = TestSupport.startProgram();
    }

    @AfterAll
    static void stop() {
        ai.destroy();
        polly.destroy();
    }

    /** {sample rate, frames} of the phrase the speaker line last played to its end; null while one plays. */
    static float[] spoken() {
        // Fails, and so returns null, while the file is missing or not yet a complete WAV.
        try (AudioInputStream in = AudioSystem.getAudioInputStream(SPEAKER)) {
            return new float[]{in.getFormat().getSampleRate(), in.getFrameLength()};
        } catch (Exception e) {
            return null;
        }
    }

    /** Waits until the speaker line played the text whole in the AI stand-in's voice (60 ms a character). */
    static boolean spokenByAI(String text) throws InterruptedException {
        // At 24 kHz there are 24 frames a millisecond, with at least 300 ms; "Guten Morgen" is 12
        // characters, 720 ms, 17280 frames, and "Morgen" is 360 ms, 8640 frames.
        float frames = 24 * Math.max(300, 60 * text.length());
        return TestSupport.waitFor(() -> {
            float[] s = spoken();
            return s != null && s[0] == 24000 && s[1] == frames;
        });
    }

    static void input(String text) throws Exception {
        SPEAKER.delete();
        TestSupport.input(main, text);
    }

    @Test
    void inputAndSelectionAreSpokenByTheAIVoice() throws Exception {
        // 0 speaks the input phrase and 2 speaks a selection.
        AppPreferences.speakTTS = 0;
        input("Guten Morgen");
        assertTrue(spokenByAI("Guten Morgen"));

        // Speak selection: a word selected in the Memory pane.
        AppPreferences.speakTTS = 2;
        JTextPane pane = main.getProjectView().getProjectPane();
        assertTrue(TestSupport.waitFor(() -> pane.getText().contains("Morgen")));
        SPEAKER.delete();
        TestSupport.edt(() -> {
            String text = pane.getDocument().getText(0, pane.getDocument().getLength());
            pane.select(text.indexOf("Morgen"), text.indexOf("Morgen") + 6);
            // The release of a synthetic mouse press is what makes the pane speak its selection.
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
        assertTrue(spokenByAI("Morgen"));
    }

    @Test
    void aNewPhraseCutsThePlayingOneAndPauseStopsIt() throws Exception {
        ResourceView rv = main.getResourceView();
        String longText = "Eins zwei drei vier fuenf sechs sieben acht neun";
        SPEAKER.delete();
        rv.speak(longText);
        // More than 10000 bytes written means the long phrase is playing when the next one is
        // asked for.
        assertTrue(TestSupport.waitFor(() -> SPEAKER.length() > 10000));
        rv.speak("Hallo Welt, wie geht es dir heute?");
        // 34 characters give 2040 ms, 48960 frames; an exact count means the new phrase was not
        // cut by the old one.
        assertTrue(spokenByAI("Hallo Welt, wie geht es dir heute?"), "the newer phrase plays whole");

        SPEAKER.delete();
        rv.speak(longText);
        assertTrue(TestSupport.waitFor(() -> SPEAKER.length() > 10000));
        // Pausing stops the speech, so the file is finished with fewer frames than the whole text
        // would take; the second call turns input back on.
        TestSupport.edt(main::pauseMouseSelection);
        assertTrue(TestSupport.waitFor(() -> spoken() != null));
        assertTrue(spoken()[1] < 24 * 60 * longText.length(), "pausing input stops the speech");
        TestSupport.edt(main::pauseMouseSelection);

        // A speech the AI server cannot give is reported on the Focus card.
        String url = AppPreferences.aiApiUrl;
        // A free port with no server makes the speech fail; the address is restored in finally so
        // later tests still reach the stub.
        AppPreferences.aiApiUrl = "http://127.0.0.1:" + TestSupport.freePort() + "/v1";
        try {
            rv.speak("Tschuess");
            assertTrue(TestSupport.waitFor(() -> focusText().contains("Cannot reach the AI server")));
        } finally {
            AppPreferences.aiApiUrl = url;
        }
    }

    @Test
    void voicePromptRecordsSendsTheRecordingAndShowsAndSpeaksTheReply() throws Exception {
        AbstractButton button = TestSupport.find(main.getTargetView().getToolBar(), AbstractButton.class,
                b -> "Voice".equals(b.getText()));
        Color normal = button.getForeground();
        AbstractButton item = TestSupport.menu(main, "Action", "Voice prompt");

        // Without a licence nothing is recorded.
        AppPreferences.licenseActivation = 0;
        // With activation 0 the button only reports, and capture never starts.
        TestSupport.edt(() -> button.doClick());
        assertTrue(TestSupport.waitFor(() -> focusText().contains("license isn't activated")));
        assertFalse(VoiceCapture.isRunning());

        AppPreferences.licenseActivation = 1;
        // 1 speaks output, here the AI's reply.
        AppPreferences.speakTTS = 1;
        SPEAKER.delete();
        TestSupport.edt(() -> button.doClick());
        assertTrue(TestSupport.waitFor(() -> VoiceCapture.isRunning() && Color.RED.equals(button.getForeground())));
        Thread.sleep(600); // the microphone's tone lasts half a second
        // Action > Voice prompt ends the recording and sends it.
        TestSupport.edt(() -> item.doClick());
        assertTrue(TestSupport.waitFor(() -> focusText().contains("Received audio")));
        Matcher m = Pattern.compile("Received audio of (\\d+) bytes, ([\\d.]+) seconds\\.").matcher(focusText());
        assertTrue(m.find());
        double seconds = Double.parseDouble(m.group(2));
        assertTrue(seconds >= 0.5, "the whole recording reached the AI: " + m.group());
        // A WAV of 16 kHz 16-bit mono is a 44-byte header plus 32000 bytes a second; 0.6 s gives
        // 19244 bytes, give or take 1700.
        assertEquals(44 + 32000 * seconds, Integer.parseInt(m.group(1)), 1700, "16 kHz 16-bit mono WAV");
        assertTrue(TestSupport.waitFor(() -> normal.equals(button.getForeground())));
        // The reply is the "Received audio" sentence itself, so its length gives the expected
        // frames.
        assertTrue(spokenByAI(m.group()), "Speak output speaks the reply");
    }

    @Test
    void amazonVoiceSpeaksWhenEnabledWithKeysElseTheAIVoice() throws Exception {
        AppPreferences.speakTTS = 0;
        AppPreferences.webServiceAmazonPolly = 1;
        AppPreferences.amazonAPIAccessKey = "AKIDTEST";
        AppPreferences.amazonAPISecretKey = "secret";
        AppPreferences.amazonAPIRegion = "eu-central-1";
        // Reloads the services so the Amazon preferences just set take effect.
        TestSupport.edt(() -> main.getResourceLoader().loadServices());
        input("Guten Tag");
        // Polly's stand-in: 16 kHz, 70 ms a character.
        assertTrue(TestSupport.waitFor(() -> {
            float[] s = spoken();
            // "Guten Tag" is 9 characters: 630 ms at 16 frames a millisecond is 10080 frames.
            return s != null && s[0] == 16000 && s[1] == 16 * 70 * 9;
        }));

        // Without keys no Amazon voice is made, and the AI's voice speaks.
        main.getResourceView().setAmazonTTSService(0);
        AppPreferences.amazonAPISecretKey = "";
        TestSupport.edt(() -> main.getResourceLoader().loadServices());
        input("Guten Abend");
        assertTrue(spokenByAI("Guten Abend"));
        AppPreferences.webServiceAmazonPolly = 0;
    }

    /** The text of the Focus card. */
    static String focusText() {
        // Evaluates the script on the Focus card's page and returns its result.
        return TestSupport.page(main, "document.body.innerText");
    }
}
