package linguist.license;

import static linguist.TestSupport.edt;
import static linguist.TestSupport.waitFor;
import static linguist.TestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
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

    static final String FAILED = "License activation failed. Please check your order details.";
    static Process server;
    static MainView main;

    @BeforeAll
    static void start() throws Exception {
        int port = TestSupport.freePort();
        server = TestSupport.startStub("LicenseServer", port);
        System.setProperty("licenseServerUrl", "http://127.0.0.1:" + port);
        main = TestSupport.startProgram();
    }

    @AfterAll
    static void stop() {
        server.destroy();
    }

    /** The text of the program's web views (the Focus card). */
    static String focusText() throws Exception {
        List<JFXPanel> panels = new ArrayList<>();
        edt(() -> collect(main, panels));
        CompletableFuture<String> text = new CompletableFuture<>();
        Platform.runLater(() -> {
            StringBuilder sb = new StringBuilder();
            for (JFXPanel p : panels) {
                if (p.getScene() != null && p.getScene().getRoot() instanceof WebView) {
                    sb.append(((WebView) p.getScene().getRoot()).getEngine().executeScript("document.body ? document.body.innerText : ''"));
                }
            }
            text.complete(sb.toString());
        });
        return text.get(5, TimeUnit.SECONDS);
    }

    static void collect(Container c, List<JFXPanel> panels) {
        for (Component child : c.getComponents()) {
            if (child instanceof JFXPanel) {
                panels.add((JFXPanel) child);
            } else if (child instanceof Container) {
                collect((Container) child, panels);
            }
        }
    }

    static boolean focusShows(String s) {
        return waitForQuiet(() -> focusText().contains(s));
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static boolean waitForQuiet(Check c) {
        try {
            return waitFor(() -> {
                try {
                    return c.ok();
                } catch (Exception e) {
                    return false;
                }
            });
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** Clicks the Help menu's item with this text; a modal dialog it opens does not block. */
    static void help(String text) throws Exception {
        JMenuItem item = edt(() -> {
            JMenu help = main.getJMenuBar().getMenu(main.getJMenuBar().getMenuCount() - 1);
            for (int i = 0; i < help.getItemCount(); i++) {
                if (help.getItem(i) != null && text.equals(help.getItem(i).getText())) {
                    return help.getItem(i);
                }
            }
            return null;
        });
        assertNotNull(item, text);
        SwingUtilities.invokeLater(item::doClick);
    }

    static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    /** Opens Help > Activate License, fills its fields and presses the button. */
    static LicenseActivationUI activationDialog(String order, String email, String button) throws Exception {
        help("Activate License");
        LicenseActivationUI dlg = waitForWindow(LicenseActivationUI.class, "Activate License");
        assertNotNull(dlg);
        edt(() -> {
            List<JTextField> fields = find(dlg, JTextField.class, new ArrayList<>());
            fields.get(0).setText(order);
            fields.get(1).setText(email);
            for (AbstractButton b : find(dlg, AbstractButton.class, new ArrayList<>())) {
                if (button.equals(b.getText())) {
                    SwingUtilities.invokeLater(b::doClick);
                }
            }
        });
        return dlg;
    }

    @Test
    @Order(1)
    void startWithoutKeptOrderLoadsSessionAndAIStaysUnactivated() throws Exception {
        assertTrue(TestSupport.languagesShown, "the session was created");
        assertTrue(main.getTitle().endsWith(Path.of(AppPreferences.currentProject).getFileName().toString()), main.getTitle());
        edt(() -> main.getResourceView().getAIResource().promptChat("Hallo"));
        assertTrue(focusShows("license isn't activated."));
        assertFalse(focusText().contains(FAILED));
        assertEquals(0, AppPreferences.licenseActivation);
    }

    @Test
    @Order(2)
    void activateLicenseRefusedShowsFailureAndActivatesNothing() throws Exception {
        String before = AppPreferences.lastLicenseCheckResult;
        activationDialog("4711", "anna@example.org", "Activate");
        assertTrue(focusShows(FAILED), focusText());
        assertEquals(0, AppPreferences.licenseActivation);
        assertEquals(before, AppPreferences.lastLicenseCheckResult);
        assertEquals(4711, AppPreferences.orderNo);
        assertEquals("anna@example.org", AppPreferences.emailAddress);
    }

    @Test
    @Order(3)
    void trialRefusedShowsTrialOver() throws Exception {
        activationDialog("", "", "Trial");
        assertTrue(focusShows("The trial version of "), focusText());
        assertTrue(focusText().contains("is over."));
        assertEquals(0, AppPreferences.licenseActivation);
    }

    @Test
    @Order(4)
    void dialogRefusesBadOrderNumberAndEmptyAddress() throws Exception {
        String[][] cases = {{"47x1", "anna@example.org", "The order number must be a number."},
            {"1234", "  ", "Please enter the e-mail address of the order."}};
        for (String[] c : cases) {
            LicenseActivationUI dlg = activationDialog(c[0], c[1], "Activate");
            JDialog msg = waitForWindow(JDialog.class, "Message");
            assertNotNull(msg, c[0]);
            assertEquals(c[2], edt(() -> find(msg, JOptionPane.class, new ArrayList<>()).get(0).getMessage()));
            edt(msg::dispose);
            assertTrue(waitFor(() -> TestSupport.findWindow(JDialog.class, "Message") == null));
            assertTrue(dlg.isShowing(), "the dialog stays open");
            edt(dlg::dispose);
        }
        assertEquals(4711, AppPreferences.orderNo);
        assertEquals("anna@example.org", AppPreferences.emailAddress);
    }

    @Test
    @Order(5)
    void connectionErrorShowsItsMessage() throws Exception {
        String url = AppPreferences.licenseServerUrl;
        AppPreferences.licenseServerUrl = "http://127.0.0.1:" + TestSupport.freePort();
        try {
            edt(() -> main.activateLicense());
            assertTrue(focusShows("Cannot connect to the license server at " + AppPreferences.licenseServerUrl), focusText());
            assertEquals(0, AppPreferences.licenseActivation);
        } finally {
            AppPreferences.licenseServerUrl = url;
        }
    }

    @Test
    @Order(6)
    void helpMenuOpensAddressesAndShowsAbout() throws Exception {
        Path log = Path.of("target", "xdg-open.log");
        Files.deleteIfExists(log);
        help("Getting started");
        assertTrue(waitForQuiet(() -> Files.exists(log) && Files.readAllLines(log).size() == 1));
        help("Purchase license");
        assertTrue(waitForQuiet(() -> Files.readAllLines(log).size() == 2));
        assertEquals(List.of("https://help.example/getting-started", AppPreferences.purchase_url), Files.readAllLines(log));

        help("About");
        AboutDialog about = waitForWindow(AboutDialog.class, "About");
        assertNotNull(about);
        List<String> labels = new ArrayList<>();
        edt(() -> find(about, JLabel.class, new ArrayList<>()).forEach(l -> labels.add(l.getText())));
        assertEquals(List.of(AppPreferences.appTitle, "Version 1.0"), labels);
        edt(about::dispose);
    }

    @Test
    @Order(7)
    void keptOrderIsCheckedAtStart() throws Exception {
        MainView old = main;
        edt(MainClass::restart);
        assertTrue(waitFor(() -> TestSupport.findWindow(MainView.class, null) != null
                && TestSupport.findWindow(MainView.class, null) != old));
        main = TestSupport.findWindow(MainView.class, null);
        assertNotSame(old, main);
        assertTrue(focusShows(FAILED), focusText());
        assertEquals(4711, AppPreferences.getPreferences().getInt("orderNo", -1), "the order is kept");
        assertEquals(AppPreferences.appTitle, edt(main::getTitle), "no session loads after the refusal");
        assertEquals(0, AppPreferences.licenseActivation);
    }
}
