package linguist;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;

import linguist.xliff.XLIFFUnit;

/**
 * The current unit's source, and the prompter: a field in the toolbars panel whose Enter sends
 * its text (text shortcuts expanded) to the AI chat.
 */
public class SourceView extends JPanel {

    private final MainView topui;
    private final JTextPane sourceArea;
    private JToolBar prompterBar;
    private JTextField prompterField;

    public SourceView(MainView topui) {
        super(new BorderLayout());
        this.topui = topui;
        sourceArea = new JTextPane();
        sourceArea.setFont(new Font(AppPreferences.tfontname, AppPreferences.tfontstyle, AppPreferences.tfontsize));
        JScrollPane scroll = new JScrollPane(sourceArea);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        add(scroll, BorderLayout.CENTER);
    }

    public JTextPane getSourceArea() {
        return sourceArea;
    }

    /** Shows the unit's source (nothing for null), also in the prompter. */
    void showUnit(XLIFFUnit u) {
        String s = u == null ? "" : u.getSourceText();
        sourceArea.setText(s);
        sourceArea.setCaretPosition(0);
        if (prompterField != null) {
            prompterField.setText(s);
        }
    }

    /**
     * Puts the prompter into the toolbars panel when AppPreferences.prompter is on, and takes it
     * out when it is off.
     */
    public void updatePrompter() {
        JPanel bars = topui.getToolBarsPanel();
        if (AppPreferences.prompter) {
            if (prompterBar == null) {
                prompterField = new JTextField(sourceArea.getText());
                prompterField.setFont(sourceArea.getFont());
                prompterField.addActionListener(e -> {
                    String s = prompterField.getText();
                    TextShortcuts ts = topui.getResourceView().getTextShortcuts();
                    if (ts != null) {
                        s = ts.expand(s);
                    }
                    if (!s.isBlank()) {
                        topui.getResourceView().getAIResource().promptChat(s);
                    }
                });
                prompterBar = new JToolBar();
                prompterBar.setFloatable(false);
                prompterBar.setOpaque(false);
                prompterBar.setBorder(BorderFactory.createEmptyBorder(4, 16, 4, 16));
                prompterBar.add(prompterField);
            }
            if (prompterBar.getParent() != bars) {
                bars.add(prompterBar, 0);
            }
        } else if (prompterBar != null && prompterBar.getParent() == bars) {
            bars.remove(prompterBar);
        }
        bars.revalidate();
        bars.repaint();
    }
}
