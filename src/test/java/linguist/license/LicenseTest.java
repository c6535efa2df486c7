/*
 * Tests licence activation and the Help menu against a local licence server. The server's address
 * goes into a system property before the program starts. The ordered tests share one program, and
 * what one test stores carries into the next. The order number that test 2 keeps is still expected
 * in tests 4 and 7, and test 7 restarts the program to check that kept order at start. Results are
 * read from the text of the Focus card and from the static fields of AppPreferences.
 */
package linguist.license;

import static linguist.TestSupport.all;
import static linguist.TestSupport.edt;
import static linguist.TestSupport.waitFor;
import static linguist.TestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import linguist.AboutDialog;
import linguist.AppPreferences;
import linguist.MainClass;
import linguist.MainView;
import linguist.TestSupport;

/** Licence activation and the Help menu, against stubs/LicenseServer.java (always refuses). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LicenseTest {

    /**
     * The exact text the Focus card shows after a refused activation.
     */
    static final String FAILED = "License activation failed. Please check your order details.";
    static Process server;
    static MainView main;

    @BeforeAll
    static void start() throws Exception {
        int port = TestSupport.freePort();
        server = TestSupport.startStub("LicenseServer", port);
        // Set before startProgram, so that the program started there can see the address.
        System.setProperty("licenseServerUrl", "http://127.0.0.1:" + port);
        main = TestSupport.startProgram();
    }

    @AfterAll
    static void stop() {
        server.destroy();
    }

    /** The text of the Focus card. */
    static String focusText() {
        // innerText rather than HTML, so the expected phrases are matched without their tags.
        return TestSupport.page(main, "document.body.innerText");
    }

    static boolean focusShows(String s) throws InterruptedException {
        return waitFor(() -> focusText().contains(s));
    }

    /** Clicks the Help menu's item with this text; a modal dialog it opens does not block. */
    static void help(String text) {
        // The menu item is found by text prefix. It is clicked through invokeLater so that a modal
        // dialog it opens does not hold up the test thread.
        SwingUtilities.invokeLater(TestSupport.menu(main, "Help", text)::doClick);
    }

    /** Opens Help > Activate License, fills its fields and presses the button. */
    static LicenseActivationUI activationDialog(String order, String email, String button) throws Exception {
        help("Activate License");
        LicenseActivationUI dlg = waitForWindow(LicenseActivationUI.class, "Activate License");
        assertNotNull(dlg);
        edt(() -> {
            // The fields are taken in component order: the first holds the order number, the
            // second the e-mail address.
            List<JTextField> fields = all(dlg, JTextField.class);
            fields.get(0).setText(order);
            fields.get(1).setText(email);
            for (AbstractButton b : all(dlg, AbstractButton.class)) {
                if (button.equals(b.getText())) {
                    // The click is queued again, because a modal message opened by the button
                    // would otherwise block this edt call.
                    SwingUtilities.invokeLater(b::doClick);
                }
            }
        });
        return dlg;
    }

    @Test
    @Order(1)
    void startWithoutKeptOrderLoadsSessionAndAIStaysUnactivated() throws Exception {
        // The Languages dialog appears only at a first start with fresh preferences, and that
        // start creates the session.
        assertTrue(TestSupport.languagesShown, "the session was created");
        assertTrue(main.getTitle().endsWith(Path.of(AppPreferences.currentProject).getFileName().toString()), main.getTitle());
        // Without an activated licence, a prompt must show the licence notice, not the activation
        // failure.
        edt(() -> main.getResourceView().getAIResource().promptChat("Hallo"));
        assertTrue(focusShows("license isn't activated."));
        assertFalse(focusText().contains(FAILED));
        assertEquals(0, AppPreferences.licenseActivation);
    }

    @Test
    @Order(2)
    void activateLicenseRefusedShowsFailureAndActivatesNothing() throws Exception {
        // A refused activation must leave the stored check result unchanged.
        String before = AppPreferences.lastLicenseCheckResult;
        activationDialog("4711", "anna@example.org", "Activate");
        assertTrue(focusShows(FAILED), focusText());
        assertEquals(0, AppPreferences.licenseActivation);
        assertEquals(before, AppPreferences.lastLicenseCheckResult);
        // The order number and address are kept even though the activation is refused. Tests 4 and
        // 7 rely on 4711.
        assertEquals(4711, AppPreferences.orderNo);
        assertEquals("anna@example.org", AppPreferences.emailAddress);
    }

    @Test
    @Order(3)
    void trialRefusedShowsTrialOver() throws Exception {
        // A trial with both fields left empty is also refused, and the card reports the trial as
        // over.
        activationDialog("", "", "Trial");
        assertTrue(focusShows("The trial version of "), focusText());
        assertTrue(focusText().contains("is over."));
        assertEquals(0, AppPreferences.licenseActivation);
    }

    @Test
    @Order(4)
    void dialogRefusesBadOrderNumberAndEmptyAddress() throws Exception {
        // Each case holds the order number, the address and the expected message. A number with a
        // letter is refused, and so is an address of blanks.
        String[][] cases = {{"47x1", "anna@example.org", "The order number must be a number."},
            {"1234", "  ", "Please enter the e-mail address of the order."}};
        for (String[] c : cases) {
            LicenseActivationUI dlg = activationDialog(c[0], c[1], "Activate");
            // The error appears in an option pane dialog titled "Message".
            JDialog msg = waitForWindow(JDialog.class, "Message");
            assertNotNull(msg, c[0]);
            assertEquals(c[2], edt(() -> all(msg, JOptionPane.class).get(0).getMessage()));
            edt(msg::dispose);
            // Waits until the message is gone, so that the next case does not find the old dialog.
            assertTrue(waitFor(() -> TestSupport.findWindow(JDialog.class, "Message") == null));
            assertTrue(dlg.isShowing(), "the dialog stays open");
            edt(dlg::dispose);
        }
        // Input that the dialog refuses leaves the stored order untouched.
        assertEquals(4711, AppPreferences.orderNo);
        assertEquals("anna@example.org", AppPreferences.emailAddress);
    }

    @Test
    @Order(5)
    void connectionErrorShowsItsMessage() throws Exception {
        String url = AppPreferences.licenseServerUrl;
        // freePort closes its socket, so nothing listens on this port and the connection fails.
        AppPreferences.licenseServerUrl = "http://127.0.0.1:" + TestSupport.freePort();
        try {
            edt(() -> main.activateLicense());
            assertTrue(focusShows("Cannot connect to the license server at " + AppPreferences.licenseServerUrl), focusText());
            assertEquals(0, AppPreferences.licenseActivation);
        } finally {
            // Restored in finally, so the later tests talk to the stub server again.
            AppPreferences.licenseServerUrl = url;
        }
    }

    @Test
    @Order(6)
    void helpMenuOpensAddressesAndShowsAbout() throws Exception {
        // The test expects this log to get one line for each address opened from the Help menu.
        Path log = Path.of("target", "xdg-open.log");
        Files.deleteIfExists(log);
        help("Getting started");
        assertTrue(waitFor(() -> Files.readAllLines(log).size() == 1));
        help("Purchase license");
        assertTrue(waitFor(() -> Files.readAllLines(log).size() == 2));
        // The opened addresses, in the order they were clicked.
        assertEquals(List.of("https://help.example/getting-started", AppPreferences.purchase_url), Files.readAllLines(log));

        help("About");
        AboutDialog about = waitForWindow(AboutDialog.class, "About");
        assertNotNull(about);
        List<String> labels = new ArrayList<>();
        edt(() -> all(about, JLabel.class).forEach(l -> labels.add(l.getText())));
        // The About dialog must hold exactly these two labels.
        assertEquals(List.of(AppPreferences.appTitle, "Version 1.0"), labels);
        edt(about::dispose);
    }

    @Test
    @Order(7)
    void keptOrderIsCheckedAtStart() throws Exception {
        MainView old = main;
        // The restart builds a new main window, and the test waits until a showing one differs
        // from the old window.
        edt(MainClass::restart);
        assertTrue(waitFor(() -> TestSupport.findWindow(MainView.class, null) != null
                && TestSupport.findWindow(MainView.class, null) != old));
        main = TestSupport.findWindow(MainView.class, null);
        assertNotSame(old, main);
        assertTrue(focusShows(FAILED), focusText());
        // The order number is read from the preferences store, not from the static field.
        assertEquals(4711, AppPreferences.getPreferences().getInt("orderNo", -1), "the order is kept");
        // A title without a project name means no session was loaded.
        assertEquals(AppPreferences.appTitle, edt(main::getTitle), "no session loads after the refusal");
        assertEquals(0, AppPreferences.licenseActivation);
    }
}
