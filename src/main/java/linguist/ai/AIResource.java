/*
 * Connects the application's language panes to a chat model. It builds a bar of ten editable
 * prompt buttons and turns a button click, a typed request, a recorded voice clip or a learn
 * request into a prompt with the six current languages filled in. That prompt is sent through
 * ChatGPTAPI on a SwingWorker thread. Replies arrive as Markdown and are rendered to HTML in the
 * focus web pane; they may also be spoken, written into the current XLIFF unit or handed to the
 * target view. A running transcript and a two-entry role map carry the conversation from one
 * request to the next, chatInProgress blocks overlapping requests, and requestId lets a finished
 * worker drop a result that a newer request has superseded.
 */
package linguist.ai;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import linguist.AppPreferences;
import linguist.DefaultResource;
import linguist.DefaultXMLElement;
import linguist.MainView;
import linguist.PromptEditor;
import linguist.Workflow;
import linguist.WorkflowView;
import linguist.audio.VoiceCapture;
import linguist.browser.WebResourceFX;
import linguist.ui.BreathingRippleKodoButton;
import linguist.ui.GridPanel;
import linguist.ui.HTMLFormat;
import linguist.xliff.ContextGroup;
import linguist.xliff.XLIFFUnit;

/**
 * Resource panel for AI chat. chat and learn check the license level and chatInProgress, take a
 * new requestId, prepare the role map and start a worker. sendVoicePrompt does the same without
 * the license check. talk only takes a new requestId.
 */
public class AIResource extends DefaultResource {

    /**
     * Used for voice input when the chosen prompt slot is empty. {1} and {2} become the first and
     * second languages, so with English and French it reads "Translate this English recording into
     * French. Output only French translation, please."
     */
    public static String TRANSLATE_VOICE_PROMPT = "Translate this {1} recording into {2}. "
            + "Output only {2} translation, please.";
    /**
     * chat puts this in the system entry when the filled prompt starts with "Translate", the
     * request is not a list request and no custom system prompt is set.
     */
    public static String TRANSLATE_INSTRUCTION = "Output only the translation for each language in a new line, with no additional text. "
            + "Skip the names of the target langauges.";
    /**
     * chat puts this in the system entry for list requests: prompts ending in ':' or learn-mode
     * prompts. Once a request counts as a list request, this wins over both the custom system
     * prompt and the translate instruction.
     */
    public static String LIST_INSTRUCTION = "Only output the result. No additional text and no translations. Each item start in the new line without numbering "
            + "items.";
    /**
     * talk passes this to text-to-speech as the instruction. {1} becomes the first language, which
     * is spoken when the text reads the same in several languages.
     */
    public static String SPEAK_INSTRUCTION = "Recognize the language and speak it. If the text is written the same in a few languages, "
            + "speak {1}.";

    private ChatGPTAPI api;
    private MainView topui;
    /**
     * Holds only the prompt buttons. The edit-view and work-view methods cast every component to
     * BreathingRippleKodoButton, so nothing else may be added to it.
     */
    private JPanel promptsPanel;

    /**
     * Web pane the conversation is drawn in. It stays null until the worker started by
     * createFocusPane has run, and showProgramMessage writes nothing while it is null.
     */
    private WebResourceFX focusPane = null;

    /**
     * Last phrase a request was made for, or the source text of the unit passed to
     * setLanguageUnit. getPromptTarget falls back to it.
     */
    private String myPhrase;
    /**
     * Reply of the current request. Each request clears it to "" and the worker fills it only with
     * a non-empty reply, so an empty value in done() means the request failed.
     */
    private String chatResponse;
    /**
     * Plain-text transcript of the conversation, with entries separated by a blank line. It is
     * sent as the assistant entry, and newChat, close and setLanguageUnit reset it.
     */
    private StringBuilder context;
    private String learnContext;
    /**
     * Set before a chat, learn or voice worker starts and cleared in that worker's finally block.
     * While it is set, new chat, learn and voice requests return at once.
     */
    private boolean chatInProgress = false;

    /**
     * Ten prompt templates mirrored from preferences. {1} to {6} stand for the six languages of
     * the main view, and text between a pair of '*' gives the button title. The stars are removed
     * before sending.
     */
    private String[] prompts;
    /**
     * Role passed with each text prompt. systemRole and assistantRole are the only keys ever put
     * in the role map.
     */
    private String userRole = "user";
    private String systemRole = "developer";
    private String assistantRole = "assistant";
    private String defaultSystemPrompt;
    /**
     * Role-to-text map sent with every request. Because only two keys are used, a put on an
     * existing role replaces its text and keeps its place in insertion order.
     */
    private LinkedHashMap<String, String> contexts;
    private List<String> selectionList;
    private int maxContextsSize = 2;
    private XLIFFUnit languageUnit;
    /**
     * Latest chat, learn or voice worker, kept so that stopConnection can cancel it.
     */
    private SwingWorker worker;

    private Parser parser;
    private HtmlRenderer renderer;
    /**
     * Each request takes the next number, and its worker's done() returns without touching the UI
     * once a newer request has taken the counter. As a result, a late reply is never shown over a
     * newer one.
     */
    private volatile int requestId = 0;

    /**
     * Order matters here: the array must exist before setPrompts fills it, and the Markdown parser
     * must be built before any message is rendered. The focus pane and the prompt bar are built
     * later, in setMainView.
     */
    public AIResource() {
        api = new ChatGPTAPI();
        contexts = new LinkedHashMap<String, String>() {
            // Called after each new insertion. Returning true removes the eldest entry, so a third
            // key would push out the first one inserted.
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > maxContextsSize;
            }
        };
        context = new StringBuilder();
        selectionList = new ArrayList<>();
        prompts = new String[10];
        setPrompts();
        setMarkDownParser();
        defaultSystemPrompt = "You are my helpful linguist.";
    }
    
    public String getMyPhrase() {
        return myPhrase;
    }
    
    public String getAIResponse() {
        return chatResponse;
    }

    /**
     * Switches the conversation to the given unit and redraws its stored history. With null the
     * field is set, but setPhraseContext then leaves the transcript, role map and pane as they
     * were.
     */
    public void setLanguageUnit(XLIFFUnit tu) {
        languageUnit = tu;
        setPhraseContext();
    }

    public XLIFFUnit getLanguageUnit() {
        return languageUnit;
    }
    
    private void setMarkDownParser() {
        MutableDataSet options = new MutableDataSet();
        // With ESCAPE_HTML, raw HTML inside a message is shown as text and not inserted as markup.
        options.set(HtmlRenderer.ESCAPE_HTML, true);
        // A single line break in an answer is written as <br>, not as a newline, so it stays a
        // line break on the page where showAIMessageHTML removes the newlines.
        options.set(HtmlRenderer.SOFT_BREAK, "<br>");
        parser = Parser.builder(options).build();
        renderer = HtmlRenderer.builder(options).build();
    }

    /**
     * Collects phrases picked one at a time, keeping duplicates. The next prompt button click uses
     * them.
     */
    public void addMultipleSelection(String phrase) {
        selectionList.add(phrase);
    }

    public boolean hasMultipleSelection() {
        if (selectionList.isEmpty()) {
            return false;
        }
        return true;
    }

    public void clearMultipleSelection() {
        if (!selectionList.isEmpty()) {
            selectionList.clear();
        }
    }

    /**
     * Joins the collected phrases with "; " in the order they were added, so "cat" and "dog" give
     * "cat; dog". Returns null when nothing is collected, and getPromptTarget reads that as no
     * selection. With clear set, the list is emptied after joining, so a selection is used once.
     */
    public String getMultipleSelection(boolean clear) {
        if (selectionList.isEmpty()) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        Iterator<String> i = selectionList.iterator();
        while (i.hasNext()) {
            String next = i.next();
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(next);
        }

        if (clear) {
            selectionList.clear();
        }

        return sb.toString();
    }
    
    /**
     * Removes one leading '*' from each button label. Every component of the bar is cast to
     * JButton.
     */
    public void resetPromptButtons() {
        Component[] comps = promptsPanel.getComponents();
        for (int i = 0; i < comps.length; i++) {
            JButton button = (JButton) comps[i];
            String text = button.getText();
            if (text.startsWith("*")) {
                text = text.substring(1);
                button.setText(text);
            }
        }
    }
    
    /**
     * Starts the pulse on every prompt button to mark edit mode; setPromptButtonsWorkView stops it
     * again.
     */
    public void setPromptButtonsEditView() {
        Component[] comps = promptsPanel.getComponents();
        for (int i = 0; i < comps.length; i++) {
            BreathingRippleKodoButton button = (BreathingRippleKodoButton) comps[i];
            button.startPulse();
        }
    }

    public void setPromptButtonsWorkView() {
        Component[] comps = promptsPanel.getComponents();
        for (int i = 0; i < comps.length; i++) {
            BreathingRippleKodoButton button = (BreathingRippleKodoButton) comps[i];
            button.stopPulse();
        }
    }

    /**
     * Copies the ten saved templates from preferences. Slot i belongs to the button whose action
     * command is i.
     */
    void setPrompts() {
        prompts[0] = AppPreferences.chatGPTPromptM0;
        prompts[1] = AppPreferences.chatGPTPromptM1;
        prompts[2] = AppPreferences.chatGPTPromptM2;
        prompts[3] = AppPreferences.chatGPTPromptM3;
        prompts[4] = AppPreferences.chatGPTPromptM4;
        prompts[5] = AppPreferences.chatGPTPromptM5;
        prompts[6] = AppPreferences.chatGPTPromptM6;
        prompts[7] = AppPreferences.chatGPTPromptM7;
        prompts[8] = AppPreferences.chatGPTPromptM8;
        prompts[9] = AppPreferences.chatGPTPromptM9;
    }

    /**
     * Writes the array back to the preference fields, the reverse of setPrompts. It runs after a
     * prompt is edited.
     */
    void resetPrompts() {
        AppPreferences.chatGPTPromptM0 = prompts[0];
        AppPreferences.chatGPTPromptM1 = prompts[1];
        AppPreferences.chatGPTPromptM2 = prompts[2];
        AppPreferences.chatGPTPromptM3 = prompts[3];
        AppPreferences.chatGPTPromptM4 = prompts[4];
        AppPreferences.chatGPTPromptM5 = prompts[5];
        AppPreferences.chatGPTPromptM6 = prompts[6];
        AppPreferences.chatGPTPromptM7 = prompts[7];
        AppPreferences.chatGPTPromptM8 = prompts[8];
        AppPreferences.chatGPTPromptM9 = prompts[9];
    }

    /**
     * Returns the live array, and the button listeners read from it at click time.
     */
    public String[] getPrompts() {
        return prompts;
    }

    public WebResourceFX getFocusPane() {
        return focusPane;
    }

    /**
     * Stores the main view that every other method reads, builds the prompt bar and starts
     * building the focus pane. The bar is built even when preferences hide it, so hidePromptPanel
     * can add it later.
     */
    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;

        GridPanel mainPanel = new GridPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setOpaque(false);

        GridPanel focusPanel = new GridPanel();
        focusPanel.setLayout(new BorderLayout());
        focusPanel.setOpaque(false);

        promptsPanel = new JPanel();

        if (AppPreferences.alpha != -1) {
            promptsPanel.setOpaque(false);
        } else {
            promptsPanel.setOpaque(false);
        }

        promptsPanel.setBackground(topui.getMainPanelBackgroundColor());
        promptsPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
        // GridLayout with a non-zero row count ignores the column count, so the ten buttons fill 2
        // rows of 5.
        promptsPanel.setLayout(new GridLayout(2, 4, 0, 0));

        // The buttons read the six languages from topui, so this call must follow the assignment
        // above.
        createPromptButtons();

        if (!AppPreferences.hidePromptBar) {
            topui.getToolBarsPanel().add(promptsPanel);
        }

        // The pane is built on a worker thread, and focusPane stays null until that worker has
        // run.
        createFocusPane(null, "Focus", false);
    }
    
    public JPanel getPromptsPanel() {
        return promptsPanel;
    }
    
    /**
     * Removes or adds the bar in the toolbar area. revalidate and repaint make the layout and the
     * screen show the change.
     */
    public void hidePromptPanel(boolean hide) {
        if (hide) {
            topui.getToolBarsPanel().remove(promptsPanel);
        } else {
            topui.getToolBarsPanel().add(promptsPanel);
        }
        topui.getToolBarsPanel().revalidate();
        topui.getToolBarsPanel().repaint();
    }

    /**
     * Creates one pulsing button per prompt slot. The action command holds the slot index, so the
     * listener looks up prompts[j] at click time and an edited prompt takes effect without
     * rebuilding the button.
     */
    private void createPromptButtons() {
        boolean nimbuslaf = false;
        boolean windowslaf = false;
        boolean maclaf = false;

        if (AppPreferences.laf.equals("Nimbus")) {
            nimbuslaf = true;
        } else if (AppPreferences.laf.equals("Windows")) {
            windowslaf = true;
        } else if (AppPreferences.laf.equals("Mac OS")) {
            maclaf = true;
        }
        for (int i = 0; i < prompts.length; i++) {
            String prompt = prompts[i];
            String stringIndex = Integer.toString(i);

            // The title is the starred part of the prompt, or else its first word, or "0" when the
            // prompt has no space.
            String title = getButtonTitle(prompt, "0");

            // with pulsing effect
            BreathingRippleKodoButton button = new BreathingRippleKodoButton(title);
            
            button.setBackground(new Color(AppPreferences.background));
            button.setForeground(new Color(AppPreferences.foreground));

            String firstLanguage = topui.getFirstLanguage();
            String secondLanguage = topui.getSecondLanguage();
            String thirdLanguage = topui.getThirdLanguage();
            String fourthLanguage = topui.getFourthLanguage();
            String fifthLanguage = topui.getFifthLanguage();
            String sixthLanguage = topui.getSixthLanguage();

            // The tooltip fills in the languages as they are at creation time; later language
            // changes don't update it.
            String tip = prompt.replace("{1}", firstLanguage);
            tip = tip.replace("{2}", secondLanguage);
            tip = tip.replace("{3}", thirdLanguage);
            tip = tip.replace("{4}", fourthLanguage);
            tip = tip.replace("{5}", fifthLanguage);
            tip = tip.replace("{6}", sixthLanguage);
            button.setToolTipText(tip);
            button.setActionCommand(stringIndex);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JButton button = (JButton) e.getSource();
                    int j = Integer.parseInt(e.getActionCommand());
                    String prompt = prompts[j];

                    // In edit mode a click opens the editor for that slot and sends nothing.
                    if (topui.promptsInEditMode()) {
                        PromptEditor dlg = new PromptEditor(topui, prompt);
                        Dimension dlgSize = dlg.getPreferredSize();
                        Dimension frmSize = topui.getSize();
                        java.awt.Point loc = topui.getLocation();
                        // Centers the dialog on the frame. For a frame 1000 px wide at x 100 and a
                        // dialog 400 px wide, x = (1000 - 400) / 2 + 100 = 400.
                        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                                (frmSize.height - dlgSize.height) / 2 + loc.y);
                        dlg.setVisible(true);

                        // A null result leaves the slot unchanged. A new prompt updates the title,
                        // the tooltip (with placeholders as typed), the array and the preferences.
                        String newPrompt = dlg.getPrompt();
                        if (newPrompt != null) {
                            button.setText(getButtonTitle(newPrompt, "0"));
                            button.setToolTipText(newPrompt);
                            prompts[j] = newPrompt;
                            resetPrompts();
                        }
                        return;
                    }
                    // An empty slot does nothing. Otherwise the phrase comes from getPromptTarget,
                    // and the user is asked only when it finds none; a cancelled or empty answer
                    // sends nothing.
                    if (prompt.length() > 0) {
                        String t = getPromptTarget();
                        if (t != null && t.length() > 0) {
                            chat(prompt, t, false, 1);
                        } else {
                            t = JOptionPane.showInputDialog(topui, "Phrase:");
                            if (t != null && t.length() > 0) {
                                chat(prompt, t, false, 1);
                            }
                        }
                    }
                }
            });
            promptsPanel.add(button);
        }
    }
    
    /**
     * Builds the web pane in the background and loads the empty chat page in done(). If
     * construction throws, the stack trace is printed and focusPane keeps its previous value.
     */
    public void createFocusPane(String url, String name, boolean inFrame) {
        SwingWorker worker;
        worker = new SwingWorker() {
            @Override
            public String doInBackground() {
                try {
                    focusPane = new WebResourceFX(url, name, inFrame);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                focusPane.setMainView(topui);
                return null;
            }

            @Override
            protected void done() {
                setNewPage(focusPane);
            }
        };
        worker.execute();
    }

    /**
     * Loads an empty conversation page holding the chat styles plus the KaTeX stylesheet and
     * scripts. The scripts' auto-render hook runs over the body once loaded, and messages are
     * added later with appendHTML.
     */
    private void setNewPage(WebResourceFX pane) {
        String html = """
                      <!DOCTYPE html>
                      <html lang="en">
                      <head>
                      """.concat(HTMLFormat.chatStyles).concat("""
            <meta charset="UTF-8">
            <title>Markdown with Math</title>
            <link rel="stylesheet" href="https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.css">
            <script defer src="https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.js"></script>
            <script defer src="https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/contrib/auto-render.min.js"
                onload="renderMathInElement(document.body);"></script>
        </head>
        <body>
        </body>
        </html>
        """);
        pane.loadHTML(html);
    }
        
    public void clearSelection() {
    }
    
    public WebResourceFX getWebResource() {
        return focusPane;
    }

    /**
     * Reapplies the chat styles to the page already loaded without clearing the conversation, so
     * the focus pane must exist.
     */
    public void setStyle() {
        focusPane.applyStyle(HTMLFormat.chatStyles);
    }

    /**
     * Forgets the transcript and the role map and blanks the page. Any history stored in the
     * current unit stays as it is.
     */
    public void newChat() {
        context = new StringBuilder();
        contexts.clear();
        setNewPage(focusPane);
    }

    public void showLanguages() {
        String firstLanguage = topui.getFirstLanguage();
        String secondLanguage = topui.getSecondLanguage();
        String thirdLanguage = topui.getThirdLanguage();
        String fourthLanguage = topui.getFourthLanguage();
        String fifthLanguage = topui.getFifthLanguage();
        String sixthLanguage = topui.getSixthLanguage();

        StringBuilder sb = new StringBuilder();
        sb.append("The languages in the prompts:<br><br>");
        sb.append("{1} = ").append(firstLanguage).append("<br>");
        sb.append("{2} = ").append(secondLanguage).append("<br>");
        sb.append("{3} = ").append(thirdLanguage).append("<br>");
        sb.append("{4} = ").append(fourthLanguage).append("<br>");
        sb.append("{5} = ").append(fifthLanguage).append("<br>");
        sb.append("{6} = ").append(sixthLanguage).append("<br><br>");
        sb.append("Click on the prompt button you wish to edit.");
        showProgramMessage(sb.toString());
    }

    /**
     * Appends a plain notice and shows the Focus card. Newlines become <br> and single quotes get
     * a backslash. The text is wrapped in a paragraph inside a chat div, after a line break.
     * Workers also call this for error text.
     */
    public void showProgramMessage(String htmlBody) {
        if (focusPane != null) {
            htmlBody = htmlBody.replace("\n", "<br>");
            htmlBody = htmlBody.replace("'", "\\'");
            htmlBody = "<p>" + htmlBody + "</p>";
            htmlBody = "<br><div id=\"chat\">" + htmlBody + "</div>";
            focusPane.appendHTML(htmlBody);
            topui.showCard("Focus");
        }
    }

    /**
     * Renders the user's Markdown in bold inside a user div. After the renderer's trailing newline
     * is trimmed off, every remaining newline becomes <br>, unlike in AI messages.
     */
    private void showUserMessageHTML(String markdown) {
        Node document = parser.parse(markdown);
        String htmlBody = renderer.render(document);
        htmlBody = htmlBody.trim();
        htmlBody = htmlBody.replace("\n", "<br>");
        htmlBody = htmlBody.replace("'", "\\'");
        htmlBody = "<div id=\"user\"><b>" + htmlBody + "</b></div>";
        focusPane.appendHTML(htmlBody);
    }

    private void showAIMessageHTML(String markdown) {
        Node document = parser.parse(markdown);
        String htmlBody = renderer.render(document);
        // The renderer puts a newline after each block element. Those newlines are removed rather
        // than turned into <br>, so "<p>a</p>\n<p>b</p>\n" stays two paragraphs without extra
        // gaps. Newlines inside a code block (escaped text up to </code></pre>) are its lines and
        // stay.
        htmlBody = htmlBody.replaceAll("\n(?![^<]*</code></pre>)", "");
        htmlBody = htmlBody.replace("'", "\\'");
        htmlBody = "<div id=\"chat\">" + htmlBody + "</div>";
        focusPane.appendHTML(htmlBody);
    }

    /**
     * Toggles microphone capture. When no capture is running, the worker records and done() passes
     * any audio to sendVoicePrompt. When one is running, this call only stops it and its own
     * worker sends nothing. The calling thread first pauses for 500 ms, and -1 as textPromptIndex
     * asks a free question.
     */
    public void voicePrompt(int textPromptIndex) {
        if (AppPreferences.licenseActivation < 1) {
            String s = "Language Cracker license isn't activated.";
            showProgramMessage(s);
            return;
        }

        try {
            Thread.currentThread().sleep(500);
        } catch (InterruptedException ex) {
            Logger.getLogger(AIResource.class.getName()).log(Level.SEVERE, null, ex);
        }
        SwingWorker worker;
        worker = new SwingWorker() {
            String audio = null;

            @Override
            public String doInBackground() {
                if (!VoiceCapture.isRunning()) {
                    // The speak button shows recording state, and done() resets it whichever
                    // branch ran.
                    topui.getTargetView().toggleSpeakButtonForeground(true);
                    audio = VoiceCapture.captureMic();
                } else {
                    VoiceCapture.stopCapture();
                }
                return null;
            }

            @Override
            protected void done() {
                topui.getTargetView().toggleSpeakButtonForeground(false);
                if (audio != null) {
                    sendVoicePrompt(audio, textPromptIndex);
                }
            }
        };
        worker.execute();
    }

    /**
     * Sends recorded audio. With index -1 the system prompt asks for the transcript at the top and
     * no text prompt is sent. An index from 0 to 9 sends that slot's prompt, or the voice
     * translation prompt if the slot is empty, and any other index sends no text prompt. Only the
     * reply goes into the transcript.
     */
    public void sendVoicePrompt(String audio, int textPromptIndex) {
        if (chatInProgress) {
            return;
        }
        
        int myId = ++requestId;
        topui.showCard("Focus");
        showUserMessageHTML("Audio input");
        topui.setWavingSplit(true);
        chatInProgress = true;

        // A custom system prompt from preferences takes the place of the default one.
        String systemPrompt;
        if (AppPreferences.chatGPTPromptSystem.length() > 0) {
            systemPrompt = AppPreferences.chatGPTPromptSystem;
        } else {
            systemPrompt = defaultSystemPrompt;
        }

        if (textPromptIndex == -1) {
            systemPrompt = systemPrompt + " Please include my question transcript at the top of your reply.";
        }

        // Entries left by an earlier request are overwritten here, not cleared.
        contexts.put(systemRole, systemPrompt);
        if (context != null && context.length() > 0) {
            contexts.put(assistantRole, context.toString());
        }
        chatResponse = "";
        worker = new SwingWorker() {
            @Override
            public String doInBackground() {
                try {
                    String prompt;
                    // The slot's prompt gets a prefix asking for the bare result. Placeholders are
                    // filled before the stars are removed.
                    if (textPromptIndex >= 0 && textPromptIndex < prompts.length) {
                        String startPrompt = prompts[textPromptIndex];
                        if (startPrompt != null && startPrompt.length() > 0) {
                            prompt = "Output only the result of the following prompt: " + startPrompt;
                        } else {
                            prompt = TRANSLATE_VOICE_PROMPT;
                        }

                        String firstLanguage = topui.getFirstLanguage();
                        String secondLanguage = topui.getSecondLanguage();
                        String thirdLanguage = topui.getThirdLanguage();
                        String fourthLanguage = topui.getFourthLanguage();
                        String fifthLanguage = topui.getFifthLanguage();
                        String sixthLanguage = topui.getSixthLanguage();

                        prompt = prompt.replace("{1}", firstLanguage);
                        prompt = prompt.replace("{2}", secondLanguage);
                        prompt = prompt.replace("{3}", thirdLanguage);
                        prompt = prompt.replace("{4}", fourthLanguage);
                        prompt = prompt.replace("{5}", fifthLanguage);
                        prompt = prompt.replace("{6}", sixthLanguage);

                        prompt = prompt.replace("*", "");
                    } else {
                        prompt = null;
                    }

                    String response = api.audioPrompt(audio, prompt, contexts);
                    if (response != null && response.length() > 0) {
                        chatResponse = response;
                    }
                } catch (Exception ex) {
                    // On failure the message is shown and chatResponse stays "", so done() calls
                    // handleConnectionError.
                    Logger.getLogger(AIResource.class.getName()).log(Level.SEVERE, null, ex);
                    String s = ex.getMessage();
                    if (s == null || s.length() == 0) {
                        s = ex.toString();
                    }
                    showProgramMessage(s);
                    return null;
                } finally {
                    chatInProgress = false;
                    topui.setWavingSplit(false);
                    api.closeConnection();
                }
                return null;
            }

            @Override
            protected void done() {
                if (myId != requestId) {
                    return;
                }
                if (chatResponse != null && chatResponse.length() > 0) {
                    showAIMessageHTML(chatResponse);
                    if (AppPreferences.speakTTS == 1) {
                        topui.getResourceView().speak(chatResponse);
                    }

                    if (!context.isEmpty()) {
                        context.append("\n\n");
                    }
                    context.append(chatResponse);
                } else {
                    handleConnectionError();
                }
            }
        };
        worker.execute();
    }
    
    /**
     * Runs the default prompt from preferences on source; chatGPTDefaultPrompt must be 0 to 9.
     * display 0 writes the reply into the current unit's target, and display 1 shows the Focus
     * card and stores the exchange in the unit's history.
     */
    public void automaticPrompt(String source, int display) {
        String startPrompt = prompts[AppPreferences.chatGPTDefaultPrompt];
        if (startPrompt != null) { 
            chat(startPrompt, source, false, display);
        }
    }
    
    /**
     * Blocking call, made on a worker thread. On success chatResponse holds the reply. On failure
     * the error is shown and chatResponse keeps the "" set by the caller. The finally block clears
     * the flag and the animation and closes the connection.
     */
    private void prompt(String prompt) {
        topui.setWavingSplit(true);
        chatInProgress = true;
        try {
            String response = api.chat(prompt, userRole, contexts);
            if (response != null && response.length() > 0) {
                chatResponse = response;
            }
        } catch (Exception ex) {
            Logger.getLogger(AIResource.class.getName()).log(Level.SEVERE, null, ex);
            String s = ex.getMessage();
            if (s == null || s.length() == 0) {
                s = ex.toString();
            }
            showProgramMessage(s);
            return;
        } finally {
            chatInProgress = false;
            topui.setWavingSplit(false);
            api.closeConnection();
        }
    }

    public void promptChat(final String s) {
        chat(s, null, false, 1);
    }
    
    /**
     * The reply goes to the target view's learn. It is not shown or added to the transcript, and
     * the system entry is the list instruction.
     */
    public void promptLearn(final String s) {
        chat(s, null, true, 0);
    }

    /**
     * Main text request. A given phrase becomes myPhrase and follows the prompt after a space.
     * Placeholders are filled and '*' removed before the text is built, so the title markers never
     * reach the model.
     */
    public void chat(String prompt, String phrase, boolean learnMode, int display) {
        if (display == 1) {
            topui.showCard("Focus");
        }

        if (AppPreferences.licenseActivation < 1) {
            String s = "Language Cracker license isn't activated.";
            showProgramMessage(s);
            return;
        }

        if (chatInProgress) {
            return;
        }
        int myId = ++requestId;

        if (phrase != null) {
            myPhrase = phrase;
        }

        String firstLanguage = topui.getFirstLanguage();
        String secondLanguage = topui.getSecondLanguage();
        String thirdLanguage = topui.getThirdLanguage();
        String fourthLanguage = topui.getFourthLanguage();
        String fifthLanguage = topui.getFifthLanguage();
        String sixthLanguage = topui.getSixthLanguage();

        prompt = prompt.replace("{1}", firstLanguage);
        prompt = prompt.replace("{2}", secondLanguage);
        prompt = prompt.replace("{3}", thirdLanguage);
        prompt = prompt.replace("{4}", fourthLanguage);
        prompt = prompt.replace("{5}", fifthLanguage);
        prompt = prompt.replace("{6}", sixthLanguage);

        prompt = prompt.replace("*", "");
        String text;
        boolean listContext = false;
        boolean translate = false;
        // Prompt with a phrase: only the phrase is echoed. A prompt ending in ':' counts as a list
        // request only when no custom system prompt is set.
        if (phrase != null && prompt.length() > 0) {
            text = prompt + " " + phrase;
            showUserMessageHTML(phrase);

            if (prompt.startsWith("Translate")) {
                translate = true;
            } else if (prompt.endsWith(":") && AppPreferences.chatGPTPromptSystem.length() == 0) {
                listContext = true;
            }
        } else if (prompt.length() > 0) {
            // Prompt without a phrase: a prompt ending in ':', or learn mode, counts as a list
            // request even with a custom system prompt. display 0 echoes the phrase, and any other
            // value echoes the prompt.
            text = prompt;
            if (prompt.startsWith("Translate")) {
                translate = true;
            } else if (text.endsWith(":") || learnMode) {
                listContext = true;
            }
            if (display == 0) {
                showUserMessageHTML(phrase);
            } else {
                showUserMessageHTML(text);
            }
        } else {
            // With an empty prompt, the phrase alone is sent.
            text = phrase;
            if (display == 0) {
                showUserMessageHTML(phrase);
            } else {
                showUserMessageHTML(text);
            }
        }

        // The system entry is chosen in this order: list instruction, custom system prompt,
        // translate instruction, default. For "Translate into {2}:" with no custom prompt,
        // translate is set first, so TRANSLATE_INSTRUCTION is used.
        if (listContext) {
            contexts.put(systemRole, LIST_INSTRUCTION);
        } else {
            if (AppPreferences.chatGPTPromptSystem.length() > 0) {
                contexts.put(systemRole, AppPreferences.chatGPTPromptSystem);
            } else if (translate) {
                contexts.put(systemRole, TRANSLATE_INSTRUCTION);
            } else {
                contexts.put(systemRole, defaultSystemPrompt);
            }
        }
        // The transcript is sent as the assistant entry, and learnContext only when the transcript
        // is empty. When both are empty, the previous assistant entry, if any, stays in the map.
        if (context != null && context.length() > 0) {
            contexts.put(assistantRole, context.toString());
        } else if (learnContext != null && learnContext.length() > 0) {
            contexts.put(assistantRole, learnContext);
        }
        chatResponse = "";
        // Set here before the worker starts, and cleared only in prompt()'s finally block.
        chatInProgress = true;
        worker = new SwingWorker() {
            @Override
            public String doInBackground() {
                prompt(text);
                return null;
            }

            @Override
            protected void done() {
                if (myId != requestId) {
                    return;
                }
                if (chatResponse != null && chatResponse.length() > 0) {
                    // Learn-mode replies go only to the target view; nothing is shown, spoken or
                    // added to the transcript.
                    if (learnMode) {
                        topui.getTargetView().learn(chatResponse);
                        return;
                    }

                    showAIMessageHTML(chatResponse);
                    if (AppPreferences.speakTTS == 1) {
                        topui.getResourceView().speak(chatResponse);
                    }

                    if (languageUnit != null) {
                        if (phrase != null && display == 0) {
                            // A multi-line reply that doesn't start with '-' becomes a dotted list
                            // in the target, so "a\nb" is stored as "· a\n· b".
                            if (chatResponse.indexOf('\n') != -1 && !chatResponse.startsWith("-")) {
                                String s = chatResponse.replaceAll("\n", "\n\u00B7 ");
                                s = "\u00B7 " + s;
                                languageUnit.getTarget().setContent(0, s);
                            } else {
                                languageUnit.getTarget().setContent(0, chatResponse);
                            }

                            topui.getProjectView().getProject().refreshView();
                        }

                        // In the Focus view the exchange is saved into the unit's history, which
                        // setLanguageUnit can redraw later. The project is also marked unsaved and
                        // auto-save is requested.
                        if (display == 1) {
                            languageUnit.addContext("user", text);
                            languageUnit.addContext("ai", chatResponse);
                            topui.getProjectView().getProject().getXLIFF().saved = false;
                            topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                        }
                    }

                    // Each exchange adds prompt text, a blank line and the reply, with a blank
                    // line before it when the transcript isn't empty.
                    if (!context.isEmpty()) {
                        context.append("\n\n");
                    }
                    context.append(text);
                    context.append("\n\n");
                    context.append(chatResponse);

                } else {
                    handleConnectionError();
                }
            }

        };
        worker.execute();
    }

    /**
     * Sends prompt and phrase joined with no space, then passes a cleaned list taken from the
     * reply to the target view. It sets no system or assistant entry, so whatever the last request
     * left in the role map is sent. The prompt counter in preferences goes up after each call,
     * failed ones included.
     */
    public void learn(String prompt, String phrase) {
        if (AppPreferences.licenseActivation < 1) {
            String s = "Language Cracker license isn't activated.";
            showProgramMessage(s);
            return;
        }

        if (chatInProgress) {
            return;
        }
        int myId = ++requestId;

        String firstLanguage = topui.getFirstLanguage();
        String secondLanguage = topui.getSecondLanguage();
        String thirdLanguage = topui.getThirdLanguage();
        String fourthLanguage = topui.getFourthLanguage();
        String fifthLanguage = topui.getFifthLanguage();
        String sixthLanguage = topui.getSixthLanguage();

        prompt = prompt.replace("{1}", firstLanguage);
        prompt = prompt.replace("{2}", secondLanguage);
        prompt = prompt.replace("{3}", thirdLanguage);
        prompt = prompt.replace("{4}", fourthLanguage);
        prompt = prompt.replace("{5}", fifthLanguage);
        prompt = prompt.replace("{6}", sixthLanguage);

        prompt = prompt.replace("*", "");
        String text = prompt + phrase;
        chatResponse = "";
        chatInProgress = true;
        worker = new SwingWorker() {
            @Override
            public String doInBackground() {
                prompt(text);
                AppPreferences.countAIPrompts ++;
                return null;
            }

            @Override
            protected void done() {
                if (myId != requestId) {
                    return;
                }
                if (chatResponse != null && chatResponse.length() > 0) {
                    // Only the text between the first '[' and the first ']' after it is used. It
                    // is split into lines and repeated lines are dropped in first-seen order. "x
                    // [a\nb\na] y" yields "a\nb". Duplicates are compared before trimming, so " a"
                    // and "a" both stay.
                    int bra = chatResponse.indexOf('[');
                    int ket = chatResponse.indexOf(']', bra);
                    if (bra != -1 && ket != -1) {
                        String s = chatResponse.substring(bra + 1, ket).trim();
                        String[] arr = s.split("\n");
                        String[] uniqueArr = Arrays.stream(arr).distinct().toArray(String[]::new);
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < uniqueArr.length; i++) {
                            String string = uniqueArr[i];
                            if (i > 0) {
                                sb.append('\n');
                            }
                            sb.append(string.trim());
                        }
                        topui.getTargetView().learn(sb.toString());
                    }
                    // The reply is cleared once it has been used.
                    chatResponse = "";
                } else {
                    handleConnectionError();
                }
            }
        };
        worker.execute();
    }

    /**
     * Speaks text through the API on a worker thread, with no license or chatInProgress check. It
     * does take a new requestId, so a chat or learn reply still pending when talk is called is
     * then skipped in that worker's done().
     */
    public void talk(final String text) {
        int myId = ++requestId;
        if (text != null) {
            myPhrase = text;
        }

        topui.setWavingSplit(true);

        SwingWorker worker = new SwingWorker() {
            String errorMessage = null;
            @Override
            public String doInBackground() {
                try {
                    String model;
                    if (AppPreferences.chatGPTModelTTS == 0) {
                        model = "gpt-4o-mini-tts";
                    } else {
                        model = "gpt-4o-mini-tts";
                    }
                    String voice = AppPreferences.chatGPTVoiceTTS;

                    String firstLanguage = topui.getFirstLanguage();
                    api.speak(text, voice, model, SPEAK_INSTRUCTION.replace("{1}", firstLanguage));
                } catch (Exception ex) {
                    errorMessage = ex.getMessage();
                } finally {
                    api.closeAudioConnection();
                }
                return null;
            }

            @Override
            protected void done() {
                // A superseded speech worker returns before showing its error or stopping the
                // animation.
                if (myId != requestId) {
                    return;
                }
                if (errorMessage != null) {
                    showProgramMessage(errorMessage);
                }
                topui.setWavingSplit(false);
            }
        };
        worker.execute();
    }
    
    /**
     * Sets the assistant entry used while the transcript is empty. It stays until replaced.
     */
    public void setLearnContext(String s) {
        learnContext = s;
    }

    /**
     * Clears the transcript and the role map and takes the unit's source text as myPhrase. Then it
     * walks the contexts of the first context group in order, rendering each non-empty "user" or
     * "ai" entry into a user or chat div and adding it to the transcript; other types are skipped.
     */
    private void setPhraseContext() {
        if (languageUnit != null) {
            context = new StringBuilder();
            contexts.clear();

            myPhrase = languageUnit.getSourceText();
            StringBuffer sb = new StringBuffer();

            List list = languageUnit.getContextGroups();
            // Only the first context group is read.
            if (!list.isEmpty()) {
                ContextGroup cg = (ContextGroup) list.get(0);

                List ctxs = cg.getContexts();
                Iterator iterator = ctxs.iterator();
                while (iterator.hasNext()) {
                    DefaultXMLElement contextElem = (DefaultXMLElement) iterator.next();
                    String attr = contextElem.getAttribute("context-type");
                    if (attr != null) {
                        if (attr.equals("user")) {
                            String c = (String) contextElem.getContent(0);
                            if (c != null && c.length() > 0) {
                                Node document = parser.parse(c);
                                String htmlBody = renderer.render(document);
                                htmlBody = "<div id=\"user\"><b>" + htmlBody + "</b></div>";
                                sb.append(htmlBody);
                                if (!context.isEmpty()) {
                                    context.append("\n\n");
                                }
                                context.append(c);
                            }
                        } else if (attr.equals("ai")) {
                            String c = (String) contextElem.getContent(0);
                            if (c != null && c.length() > 0) {
                                Node document = parser.parse(c);
                                String htmlBody = renderer.render(document);
                                htmlBody = "<div id=\"chat\">" + htmlBody + "</div>";
                                sb.append(htmlBody);
                                if (!context.isEmpty()) {
                                    context.append("\n\n");
                                }
                                context.append(c);
                            }
                        }
                    }
                }
            }
            // With history present, the whole page is reloaded with the messages already in the
            // body; otherwise the empty page is loaded.
            if (sb.length() > 0) {
                String html = """
                      <!DOCTYPE html>
                      <html lang="en">
                      <head>
                      """.concat(HTMLFormat.chatStyles).concat("""
                            <meta charset="UTF-8">
                            <title>Markdown with Math</title>
                            <link rel="stylesheet" href="https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.css">
                            <script defer src="https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/katex.min.js"></script>
                            <script defer src="https://cdn.jsdelivr.net/npm/katex@0.16.8/dist/contrib/auto-render.min.js"
                                onload="renderMathInElement(document.body);"></script>
                        </head>
                        <body>""").concat(sb.toString()).concat("</body></html>");
                focusPane.loadHTML(html);
            } else {
                setNewPage(focusPane);
            }

        }
    }
    
    /**
     * Picks the phrase for a prompt button as the first non-empty of these: the collected
     * selection (which is then cleared), the selected text in the Memory card, the Focus pane
     * selection, the target pane text, myPhrase and the unit's source text. The card selections
     * count only while that card is showing, and null means all were empty.
     */
    private String getPromptTarget() {
        String sel = getMultipleSelection(true);
        if (sel != null) {
            return sel;
        }

        String cname = topui.getCurrentCardName();
        if (cname.equals("Memory")) {
            String s = topui.getProjectView().getProjectPane().getSelectedText();
            if (s != null && s.length() > 0) {
                return s;
            }
        }

        if (cname.equals("Focus")) {
            String s = focusPane.getSelection();
            if (s != null && s.length() > 0) {
                return s;
            }
        }

        String s = topui.getTargetPane().getText();
        if (s != null && s.length() > 0) {
            return s;
        }

        if (myPhrase != null && myPhrase.length() > 0) {
            return myPhrase;
        }

        if (languageUnit != null) {
            s = languageUnit.getSourceText();
            if (s != null && s.length() > 0) {
                return s;
            }
        }

        return null;
    }
    
    /**
     * Text between each pair of '*' is joined and its first letter made upper case, so "Explain
     * *grammar* of {1}" gives "Grammar" and "*a* or *b*" gives "Ab". With no starred text the word
     * before the first space is used, and a prompt with no space gives result.
     */
    private String getButtonTitle(String s, String result) {
        String t;
        int j = -1;
        int k = s.indexOf("*");
        StringBuilder sb = new StringBuilder();
        while (k != -1) {
            // An opening '*' sets j to the next index and the following '*' closes the span and
            // resets j, so an unpaired last '*' adds nothing.
            if (k > 0 && j != -1) {
                t = s.substring(j, k);
                sb.append(t);
                j = -1;
            } else {
                j = k + 1;
            }
            k = s.indexOf("*", k + 1);
        }

        if (sb.length() == 0) {
            int i = s.indexOf(" ");
            if (i != -1) {
                t = s.substring(0, i);
            } else {
                t = result;
            }
        } else {
            char lower = sb.charAt(0);
            if (Character.isLowerCase(lower)) {
                sb.setCharAt(0, Character.toUpperCase(lower));
            }
            t = sb.toString();
        }

        return t;
    }

    @Override
    public void search(String key, String rep) {
    }

    /**
     * Does the same reset as newChat: transcript, role map and page.
     */
    public void close(){
        context = new StringBuilder();
        contexts.clear();
        setNewPage(focusPane);

    }

    @Override
    public void closeResource() {
        topui.getResourceView().setAIResource(-1);
    }

    @Override
    public void minusResource() {
    }

    @Override
    public void plusResource() {
    }

    /**
     * Closes the chat and audio connections and cancels the last chat, learn or voice worker with
     * interruption. Speech and capture workers are not kept, so they are not cancelled here.
     * chatInProgress is left for that worker's finally block to clear.
     */
    public void stopConnection() {
        if (api != null) {
            api.closeConnection();
            api.closeAudioConnection();
        }
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
        }  
        topui.setWavingSplit(false);
    }

    /**
     * Called when a reply is empty. Brings the window forward, puts an empty target on the
     * clipboard and lets the workflow move on. holdClipboardTransfer is true only for the
     * autoAINext call.
     */
    private void handleConnectionError() {
        topui.toFront();
        topui.getResourceView().addTargetToClipboard("");
        WorkflowView flow = topui.getWorkflowView();
        Workflow.holdClipboardTransfer = true;
        flow.autoAINext();
        Workflow.holdClipboardTransfer = false;
    }

    public boolean isChatInProgress() {
        return chatInProgress;
    }

}
