/*
 * Builds a modal dialog of five tabs whose fields start from the AppPreferences values, and writes
 * nothing while it is open. OK copies every field back into AppPreferences, trimmed, and remakes
 * the Amazon voice. It then saves the preferences and closes the dialog, and only after that
 * updates the prompter and reloads the text shortcuts where the change calls for it. Cancel and
 * closing the window drop the edits, while the two reset buttons act at once through the main
 * window after a confirmation.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The Settings dialog: the settings that no other control sets. OK stores and saves them.
 */
public class Options extends JDialog {

    /** Values of AppPreferences.segmentation, independent of the language of the labels. */
    public static final String sentenceSeg = "Sentences";
    public static final String paragraphSeg = "Paragraphs";
    public static final String noSegmentation = "Don't break text";

    /**
     * The voice combo box is editable, so a name outside this list can also be typed, and it is
     * saved as typed.
     */
    private static final String[] VOICES = {"alloy", "ash", "ballad", "coral", "echo", "fable", "nova", "onyx", "sage", "shimmer", "verse"};

    /**
     * tab picks the tab shown first, counted 0 AI, 1 Voice, 2 Servers, 3 Prompter, 4 Reset; a
     * value outside that range leaves the AI tab showing.
     */
    public Options(MainView topui, String title, int tab) {
        super(topui, title, true);

        // The field shows the key whole by joining again the two parts that OK splits it into.
        JPasswordField apiKey = new JPasswordField(AppPreferences.chatGPTAPIKey + AppPreferences.chatGPTAPIKeyTrail, 40);
        JTextField model = new JTextField(AppPreferences.chatGPTModel);
        String[] prompts = {AppPreferences.chatGPTPromptM0, AppPreferences.chatGPTPromptM1, AppPreferences.chatGPTPromptM2,
            AppPreferences.chatGPTPromptM3, AppPreferences.chatGPTPromptM4, AppPreferences.chatGPTPromptM5, AppPreferences.chatGPTPromptM6,
            AppPreferences.chatGPTPromptM7, AppPreferences.chatGPTPromptM8, AppPreferences.chatGPTPromptM9};
        // Each entry is the prompt's number counted from 1 and at most its first 60 characters;
        // e.g. a 100-character prompt at index 2 shows as "3: ", its first 60 characters and
        // "...", and a null prompt shows only its number and colon.
        for (int i = 0; i < prompts.length; i++) {
            String p = prompts[i] == null ? "" : prompts[i];
            prompts[i] = (i + 1) + ": " + (p.length() > 60 ? p.substring(0, 60) + "..." : p);
        }
        JComboBox<String> defaultPrompt = new JComboBox<>(prompts);
        // The index counts from 0, so the entry "1: ..." is index 0; with ten entries JComboBox
        // accepts only -1 to 9 here.
        defaultPrompt.setSelectedIndex(AppPreferences.chatGPTDefaultPrompt);
        JTextArea systemPrompt = new JTextArea(AppPreferences.chatGPTPromptSystem, 4, 40);
        systemPrompt.setLineWrap(true);
        systemPrompt.setWrapStyleWord(true);

        JComboBox<String> voice = new JComboBox<>(VOICES);
        voice.setEditable(true);
        voice.setSelectedItem(AppPreferences.chatGPTVoiceTTS);
        JTextField amazonAccess = new JTextField(AppPreferences.amazonAPIAccessKey);
        JPasswordField amazonSecret = new JPasswordField(AppPreferences.amazonAPISecretKey);
        JTextField amazonRegion = new JTextField(AppPreferences.amazonAPIRegion);
        JCheckBox amazonVoice = new JCheckBox("Speak with the Amazon voice", AppPreferences.webServiceAmazonPolly == 1);

        JTextField aiUrl = new JTextField(AppPreferences.aiApiUrl);
        JTextField licenseUrl = new JTextField(AppPreferences.licenseServerUrl);
        JTextField pollyEndpoint = new JTextField(AppPreferences.amazonPollyEndpoint);

        JCheckBox prompter = new JCheckBox("Show the prompter", AppPreferences.prompter);
        JTextField shortcutsFile = new JTextField(AppPreferences.textShortcutsFile);
        JButton browse = new JButton("...");
        // A cancelled chooser leaves the typed path as it is.
        browse.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                shortcutsFile.setText(fc.getSelectedFile().getPath());
            }
        });
        JPanel filePanel = new JPanel(new BorderLayout(4, 0));
        filePanel.add(shortcutsFile, BorderLayout.CENTER);
        filePanel.add(browse, BorderLayout.EAST);

        JButton reset = new JButton("Reset settings");
        reset.setToolTipText("Keeps the API keys, the languages and the license state; the program ends");
        // Nothing is reset unless the confirmation ends with OK.
        reset.addActionListener(e -> {
            if (confirm("Reset the settings and end the program?")) {
                topui.resetPreferences();
            }
        });
        JButton reset2 = new JButton("Reset all settings");
        reset2.setToolTipText("Keeps only the license state; the program ends");
        reset2.addActionListener(e -> {
            if (confirm("Reset all settings, API keys included, and end the program?")) {
                topui.resetPreferences2();
            }
        });

        JTabbedPane tabs = new JTabbedPane();
        // form takes label and component pairs; an empty label keeps its control in the second
        // column with the others.
        tabs.addTab("AI", form("API key:", apiKey, "Model:", model, "Default prompt:", defaultPrompt,
                "System prompt:", new JScrollPane(systemPrompt)));
        tabs.addTab("Voice", form("AI voice:", voice, "Amazon access key:", amazonAccess,
                "Amazon secret key:", amazonSecret, "Amazon region:", amazonRegion, "", amazonVoice));
        tabs.addTab("Servers", form("AI API address:", aiUrl, "License server address:", licenseUrl,
                "Amazon Polly endpoint:", pollyEndpoint));
        tabs.addTab("Prompter", form("", prompter, "Text shortcuts file:", filePanel));
        tabs.addTab("Reset", form("", reset, "", reset2));
        if (tab >= 0 && tab < tabs.getTabCount()) {
            tabs.setSelectedIndex(tab);
        }

        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            // Every value is trimmed before it is stored; the password fields give char arrays,
            // which are turned into Strings first.
            String key = new String(apiKey.getPassword()).trim();
            // The key is kept in two parts: the front and the last four characters.
            int cut = Math.max(0, key.length() - 4);
            // Example: a 10-character key gives cut 6, so the first 6 characters go to
            // chatGPTAPIKey and the last 4 to chatGPTAPIKeyTrail; a key of 4 or fewer characters
            // gives cut 0 and goes whole to the trail.
            AppPreferences.chatGPTAPIKey = key.substring(0, cut);
            AppPreferences.chatGPTAPIKeyTrail = key.substring(cut);
            AppPreferences.chatGPTModel = model.getText().trim();
            AppPreferences.chatGPTDefaultPrompt = defaultPrompt.getSelectedIndex();
            AppPreferences.chatGPTPromptSystem = systemPrompt.getText().trim();
            AppPreferences.chatGPTVoiceTTS = String.valueOf(voice.getSelectedItem()).trim();
            AppPreferences.amazonAPIAccessKey = amazonAccess.getText().trim();
            AppPreferences.amazonAPISecretKey = new String(amazonSecret.getPassword()).trim();
            AppPreferences.amazonAPIRegion = amazonRegion.getText().trim();
            AppPreferences.aiApiUrl = aiUrl.getText().trim();
            AppPreferences.licenseServerUrl = licenseUrl.getText().trim();
            AppPreferences.amazonPollyEndpoint = pollyEndpoint.getText().trim();
            AppPreferences.webServiceAmazonPolly = amazonVoice.isSelected() ? 1 : 0;
            // The Amazon voice is made again with the keys, region and endpoint just set.
            topui.getResourceView().setAmazonTTSService(AppPreferences.webServiceAmazonPolly);

            // Both changes are measured against the old values, so they must be taken before the
            // two lines below overwrite them.
            boolean prompterChanged = prompter.isSelected() != AppPreferences.prompter;
            boolean fileChanged = !Objects.equals(shortcutsFile.getText().trim(), AppPreferences.textShortcutsFile);
            AppPreferences.prompter = prompter.isSelected();
            AppPreferences.textShortcutsFile = shortcutsFile.getText().trim();
            // Saving comes before the dialog closes and before the prompter and shortcuts react,
            // so the work below runs with AppPreferences already holding the new values.
            AppPreferences.savePreferences();
            dispose();

            if (prompterChanged) {
                topui.getSourceView().updatePrompter();
            }
            // Shortcuts reload only when the prompter is on, it or the file changed, and a file is
            // named; e.g. with the prompter on before and after and the path changed from a.txt to
            // b.txt they reload, while turning the prompter off never reloads them.
            if (AppPreferences.prompter && (prompterChanged || fileChanged) && AppPreferences.textShortcutsFile.length() > 0) {
                TextShortcuts ts = topui.getResourceView().getTextShortcuts();
                // The main window may have no TextShortcuts, and then nothing reloads.
                if (ts != null) {
                    ts.loadShortcuts();
                }
            }
        });
        JButton cancel = new JButton("Cancel");
        // Cancel leaves AppPreferences untouched, as nothing was written while the dialog was
        // open.
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Closing the window acts as Cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(topui);
    }

    private boolean confirm(String question) {
        // True only for OK; Cancel or closing the question dialog gives false.
        return JOptionPane.showConfirmDialog(this, question, getTitle(), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    /** Lays out label and component pairs in two columns. */
    private static JPanel form(Object... cells) {
        // cells alternate a String label and a JComponent, so their count must be even; e.g.
        // form("A:", a, "B:", b) makes two rows, and another count or type throws while the dialog
        // is built.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.NORTHWEST;
        for (int i = 0; i < cells.length; i += 2) {
            // Pair i/2 goes to that row; the label column keeps its own width while the control
            // column takes all extra width and fills it.
            c.gridy = i / 2;
            c.gridx = 0;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            panel.add(new JLabel((String) cells[i]), c);
            c.gridx = 1;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            panel.add((JComponent) cells[i + 1], c);
        }
        return panel;
    }
}
