/*
 * Builds a fixed-size About box that shows the program title, enlarged, above a version line, with
 * one Close button that disposes the dialog. The constructor lays out and sizes everything, so
 * callers only need to show it.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AboutDialog extends JDialog {

    public AboutDialog(MainView parent, String title, boolean modal) {
        super(parent, title, modal);
        JLabel name = new JLabel(AppPreferences.appTitle, SwingConstants.CENTER);
        // Scales the label's current font size by 1.6, so a 12-point default becomes 19.2 points.
        name.setFont(name.getFont().deriveFont(name.getFont().getSize2D() * 1.6f));
        JLabel version = new JLabel("Version 1.0", SwingConstants.CENTER);
        JPanel text = new JPanel(new BorderLayout(0, 8));
        text.setBorder(BorderFactory.createEmptyBorder(20, 40, 10, 40));
        text.add(name, BorderLayout.CENTER);
        text.add(version, BorderLayout.SOUTH);
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(close);
        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Makes the Enter key press Close.
        getRootPane().setDefaultButton(close);
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }
}
