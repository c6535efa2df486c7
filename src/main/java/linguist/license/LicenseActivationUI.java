/*
 * A modal dialog that takes the order number and e-mail address of a purchase. Activate checks
 * both, stores them in AppPreferences, closes the dialog and asks the main window to activate.
 * Trial closes it and asks for the trial activation. Cancel only closes it.
 */
package linguist.license;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import linguist.AppPreferences;
import linguist.MainView;

/**
 * Asks for the order number and the e-mail address of a purchase and starts the licence check,
 * or starts the trial check.
 */
public class LicenseActivationUI extends JDialog {

    public LicenseActivationUI(MainView topui, String title) {
        // Modal, so showing the dialog blocks its caller until it is disposed.
        super(topui, title, true);
        // An order number of -1 means none is stored and shows an empty field.
        JTextField orderField = new JTextField(AppPreferences.orderNo != -1 ? Integer.toString(AppPreferences.orderNo) : "", 20);
        JTextField emailField = new JTextField(AppPreferences.emailAddress, 20);

        JPanel fields = new JPanel(new GridLayout(2, 2, 8, 8));
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 4, 12));
        fields.add(new JLabel("Order number:"));
        fields.add(orderField);
        fields.add(new JLabel("E-mail address:"));
        fields.add(emailField);

        JButton ok = new JButton("Activate");
        ok.addActionListener(e -> {
            int orderNo;
            try {
                // A value that is not a number shows a message and leaves the dialog open for
                // correction.
                orderNo = Integer.parseInt(orderField.getText().trim());
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(this, "The order number must be a number.");
                return;
            }
            String email = emailField.getText().trim();
            if (email.length() == 0) {
                JOptionPane.showMessageDialog(this, "Please enter the e-mail address of the order.");
                return;
            }
            // activateLicense takes no arguments, so the entered values are put in AppPreferences
            // before it runs.
            AppPreferences.orderNo = orderNo;
            AppPreferences.emailAddress = email;
            // The dialog is closed before the activation starts.
            dispose();
            topui.activateLicense();
        });
        JButton trial = new JButton("Trial");
        trial.addActionListener(e -> {
            dispose();
            topui.activateEvaluationLicense();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(trial);
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter presses Activate.
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }
}
