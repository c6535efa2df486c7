package linguist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import linguist.xliff.XLIFFUnit;

/**
 * The current unit's target (bottom of the split) and the toolbar with the Learn, voice and
 * Refresh buttons.
 */
public class TargetView extends JPanel {

    /** "phrase - translation": a hyphen or dash with spaces around it. */
    private static final Pattern SEPARATOR = Pattern.compile("\\s+[-\u2013\u2014]\\s+");
    private static final Pattern BULLET = Pattern.compile("^(?:[-*\u2022\u00B7]|\\d+[.)])\\s+");

    private final MainView topui;
    private final JTextPane targetPane;
    private final JToolBar toolBar;
    private final JButton learnButton;
    private final JButton micButton;
    private final Color micForeground;
    private String shownTarget = "";

    public TargetView(MainView topui) {
        super(new BorderLayout());
        this.topui = topui;
        targetPane = new JTextPane();
        int size = AppPreferences.testMode ? AppPreferences.tfontsize2 : AppPreferences.tfontsize;
        targetPane.setFont(new Font(AppPreferences.tfontname, AppPreferences.tfontstyle, size));
        if (AppPreferences.background != 0) {
            targetPane.setBackground(new Color(AppPreferences.background));
            targetPane.setForeground(new Color(AppPreferences.foreground));
            targetPane.setCaretColor(new Color(AppPreferences.foreground));
        }
        targetPane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                topui.setFocusedTextComponent(targetPane);
            }
        });
        JScrollPane scroll = new JScrollPane(targetPane);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        add(scroll, BorderLayout.CENTER);

        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setOpaque(false);
        toolBar.setBorder(BorderFactory.createEmptyBorder(4, 16, 4, 16));
        learnButton = new JButton("Learn");
        learnButton.addActionListener(e -> {
            ProjectView pv = topui.getProjectView();
            if (pv.isAutolearning()) {
                pv.stopAutolearning();
                if (pv.getProject() != null) {
                    pv.showRepetitions(true);
                }
            } else if (pv.getProject() != null) {
                pv.startAutolearning();
            }
        });
        micButton = new JButton("Voice");
        micButton.setToolTipText("Voice prompt: click to record, click again to send");
        micForeground = micButton.getForeground();
        micButton.addActionListener(e -> topui.getResourceView().getAIResource().voicePrompt(-1));
        toolBar.add(learnButton);
        toolBar.addSeparator();
        toolBar.add(micButton);
        toolBar.addSeparator();
        toolBar.add(new JButton(topui.getProjectView().refreshPhraseAction));
    }

    public JTextPane getTargetPane() {
        return targetPane;
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    public void setTextSize(int size) {
        targetPane.setFont(targetPane.getFont().deriveFont((float) size));
    }

    /** The Learn button's look while auto learning runs (true) or not. */
    public void setButtonLearnState(boolean learning) {
        learnButton.setText(learning ? "Stop" : "Learn");
    }

    /** Colours the voice button while it records; safe to call off the event thread. */
    public void toggleSpeakButtonForeground(boolean recording) {
        SwingUtilities.invokeLater(() -> micButton.setForeground(recording ? Color.RED : micForeground));
    }

    /** Shows the unit's target (nothing for null). */
    void showUnit(XLIFFUnit u) {
        shownTarget = u == null ? "" : u.getTargetText();
        targetPane.setText(shownTarget);
        targetPane.setCaretPosition(0);
    }

    /** The target text last put into the pane; the pane differs from it once the user edits. */
    String getShownTarget() {
        return shownTarget;
    }

    /**
     * Adds each line of the list as a new phrase: "phrase - translation" gives source and target,
     * a line without the dash only a source; empty lines and repeats of a phrase are left out; at
     * most memoryLimit phrases. When the text holds a list between [ and ], only that list is taken.
     */
    public void learn(String text) {
        Workflow w = topui.getWorkflowView().getWorkflowManager().getWorkflow();
        if (w == null || text == null) {
            return;
        }
        int bra = text.indexOf('[');
        int ket = text.indexOf(']', bra + 1);
        if (bra != -1 && ket != -1) {
            text = text.substring(bra + 1, ket);
        }
        List<String[]> phrases = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String line : text.split("\\R")) {
            line = BULLET.matcher(line.strip()).replaceFirst("").strip();
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = SEPARATOR.split(line, 2);
            if (seen.add(parts[0].strip())) {
                phrases.add(new String[]{parts[0].strip(), parts.length > 1 ? parts[1].strip() : null});
            }
        }
        if (w.addPhrases(phrases) != null) {
            topui.showCard("Memory");
        }
    }
}
