/*
 * Wraps a modal dialog around a word-wrapped text area with OK and Cancel buttons. A caller's
 * setVisible(true) blocks until OK, Cancel or the window's close disposes the dialog, and only
 * then does getPrompt hold the outcome.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal editor of one prompt. getPrompt() is the edited text after OK, null after Cancel or
 * closing the window.
 */
public class PromptEditor extends JDialog {

    /**
     * Set only by the OK listener, so an empty edit ("") can be told apart from a cancel (null).
     */
    private String prompt = null;

    public PromptEditor(MainView topui, String text) {
        super(topui, "Edit prompt", true);
        JTextArea area = new JTextArea(text, 6, 50);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);

        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            prompt = area.getText();
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        // Closing leaves prompt null, the same as Cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Sizes the dialog to the area's 6 rows by 50 columns plus the button row.
        pack();
    }

    public String getPrompt() {
        return prompt;
    }
}
