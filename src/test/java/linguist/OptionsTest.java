/*
 * Drives the Options, Settings and View dialogs and menus the way a user would, then checks what
 * reaches the stored preferences, a restarted window, the memory pane and the printer pages. Each
 * test starts the program through TestSupport. Clicks that open modal dialogs go through later, so
 * the event thread is free while the test thread answers or waits for the dialog. The public
 * mutable statics of AppPreferences are snapshotted once and written back after every test, so
 * values one test sets never leak into the next. The reset test runs this class's main in a child
 * JVM, because a reset ends the process.
 */
package linguist;

import static linguist.TestSupport.all;
import static linguist.TestSupport.answer;
import static linguist.TestSupport.edt;
import static linguist.TestSupport.input;
import static linguist.TestSupport.menu;
import static linguist.TestSupport.waitFor;
import static linguist.TestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.*;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;
import javax.print.PrintServiceLookup;
import javax.swing.*;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.xml.parsers.DocumentBuilderFactory;
import linguist.xliff.XLIFFUnit;
import org.junit.jupiter.api.*;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class OptionsTest {

    /**
     * Maps each non-final public field of AppPreferences to its value before any test ran. Only
     * public fields are covered, since getFields returns no others.
     */
    private static final Map<Field, Object> defaults = new HashMap<>();

    @BeforeAll
    static void keepDefaults() throws Exception {
        // Reading with get(null) takes every such field to be static. Final fields are skipped
        // because set would reject them when the defaults are written back.
        for (Field f : AppPreferences.class.getFields()) {
            if (!Modifier.isFinal(f.getModifiers())) {
                defaults.put(f, f.get(null));
            }
        }
    }

    /** Ends the program as closing its window does, without System.exit, and restores the defaults. */
    @AfterEach
    void endProgram() throws Exception {
        // Runs on the event thread. exitApplication is called only on a MainView that is still
        // displayable, so a window that already closed is not exited twice. Every window is then
        // disposed, so no dialog outlives the test.
        edt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof MainView && w.isDisplayable()) {
                    ((MainView) w).exitApplication();
                }
                w.dispose();
            }
        });
        // Restored after the windows close, so exitApplication cannot overwrite the defaults once
        // they are back.
        for (Map.Entry<Field, Object> e : defaults.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
    }

    @Test
    void optionsDialogChoicesSurviveARestart() throws Exception {
        MainView main = TestSupport.startProgram();
        JDialog dlg = options(main);
        List<JComboBox> boxes = all(dlg, JComboBox.class); // languages 1-6, action, segmentation, input, speak
        List<JSlider> sliders = all(dlg, JSlider.class); // scroll, flash, learn text, test text, red, green, blue
        edt(() -> {
            // Worked example: box 0 becomes French and box 1 Italian. The swap button then
            // exchanges them, so langCode1 ends as "it" and langCode2 as "fr". Box 2 gives
            // langCode3 "es".
            boxes.get(0).setSelectedItem("French");
            boxes.get(1).setSelectedItem("Italian");
            find(dlg, AbstractButton.class, "\u21c5 New Language {1}").doClick(); // swaps {1} and {2}
            boxes.get(2).setSelectedItem("Spanish");
            // Boxes 6 to 9 are action, segmentation, input and speak. Each gets index 2, except
            // input at i == 8, which gets 1. These become the expected chatGPTAction 2,
            // inputMethod 1 and speakTTS 2 below.
            for (int i = 6; i < 10; i++) {
                boxes.get(i).setSelectedIndex(i == 8 ? 1 : 2);
            }
            // Each value is set on the slider at the same position. The flash value 6 is expected
            // to come back as an autoFlashDuration of 3000. The colour values 10, 20 and 30 must
            // come back as the RGB int of that colour.
            int[] values = {96, 6, 30, 36, 10, 20, 30};
            for (int i = 0; i < values.length; i++) {
                sliders.get(i).setValue(values[i]);
            }
        });
        // The memory-limit button opens a modal Input dialog. The click is queued with later so
        // this thread can type 7 into it through answer.
        later(() -> find(dlg, AbstractButton.class, "Memory limit: 10").doClick());
        answer(JDialog.class, "Input", "7");
        // While Edit prompts is on, pressing Synonyms in the main window asks for that button's
        // prompt instead of running it. The answer is expected in chatGPTPromptM3. The second
        // click on Edit prompts turns the mode off again.
        edt(() -> find(dlg, AbstractButton.class, "Edit prompts").doClick());
        later(() -> find(main, AbstractButton.class, "Synonyms").doClick());
        answer(JDialog.class, "Edit prompt", "List {1} *antonyms* of:");
        edt(() -> find(dlg, AbstractButton.class, "Edit prompts").doClick());

        // Pairs of preference name and the value expected after the restart. String fields are
        // compared as strings and the others as boxed ints.
        Object[] kept = {"langCode1", "it", "langCode2", "fr", "langCode3", "es", "chatGPTAction", 2,
            "segmentation", Options.noSegmentation, "inputMethod", 1, "speakTTS", 2, "pixelsPerSecond", 96,
            "autoFlashDuration", 3000, "tfontsize", 30, "tfontsize2", 36, "background", new Color(10, 20, 30).getRGB(),
            "memoryLimit", 7, "chatGPTPromptM3", "List {1} *antonyms* of:"};
        edt(() -> {
            // The fields are blanked after the restart and before loadPreferences. Any value that
            // survives must therefore have been written to storage by the exit, not left in
            // memory.
            MainClass.restart();
            // The next start reads only what the exit stored.
            for (int i = 0; i < kept.length; i += 2) {
                Field f = AppPreferences.class.getField((String) kept[i]);
                f.set(null, f.getType() == String.class ? "" : 0);
            }
            AppPreferences.loadPreferences();
        });
        for (int i = 0; i < kept.length; i += 2) {
            assertEquals(kept[i + 1], AppPreferences.class.getField((String) kept[i]).get(null), (String) kept[i]);
        }
        // Waits for the window the restart opened, so endProgram also closes that one.
        nextWindow(main);
    }

    @Test
    void settingsAreKeptAndThePrompterSendsExpandedText() throws Exception {
        // The AI calls go to a local stub process on a free port. The finally block kills it even
        // when an assertion fails.
        int port = TestSupport.freePort();
        Process ai = TestSupport.startStub("AIServer", port);
        try {
            MainView main = TestSupport.startProgram();
            AppPreferences.licenseActivation = 1;
            File shortcuts = Files.writeString(new File("target/shortcuts.txt").toPath(), "tx\tTranslate into {2}:\n").toFile();
            // Triples of dialog label, preference key and the text typed into that field. The loop
            // below steps through them by three.
            String[] fields = {"API key:", "chatGPTAPIKey", "sk-new-key-abcdefghijklmnop1234", "Model:", "chatGPTModel", "gpt-test",
                "Amazon access key:", "amazonAPIAccessKey", "AK", "Amazon secret key:", "amazonAPISecretKey", "SK",
                "Amazon region:", "amazonAPIRegion", "eu", "AI API address:", "aiApiUrl", "http://127.0.0.1:" + port + "/v1",
                "License server address:", "licenseServerUrl", "http://127.0.0.1:1", "Amazon Polly endpoint:", "amazonPollyEndpoint", "http://127.0.0.1:2"};
            JDialog dlg = settings(main);
            edt(() -> {
                for (int i = 0; i < fields.length; i += 3) {
                    ((JTextField) field(dlg, fields[i])).setText(fields[i + 2]);
                }
                ((JComboBox) field(dlg, "Default prompt:")).setSelectedIndex(3);
                ((JTextArea) ((JScrollPane) field(dlg, "System prompt:")).getViewport().getView()).setText("Be brief.");
                ((JComboBox) field(dlg, "AI voice:")).setSelectedItem("nova");
                // Toggles the prompter checkbox. The test expects it off before, since the stored
                // value must then be "true".
                find(dlg, AbstractButton.class, "Show the prompter").doClick();
                // The shortcuts field is a container, so the text field is searched inside it. The
                // file maps the word tx, through a tab, to a prompt containing {2}.
                find((Container) field(dlg, "Text shortcuts file:"), JTextField.class, null).setText(shortcuts.getPath());
                find(dlg, AbstractButton.class, "OK").doClick();
            });
            Preferences p = AppPreferences.getPreferences();
            // Only the key's first part is expected under chatGPTAPIKey. Its trailing "1234" must
            // appear in the api child node as chatGPTAPIKeyTrail.
            fields[2] = "sk-new-key-abcdefghijklmnop"; // the last four characters are kept apart
            for (int i = 0; i < fields.length; i += 3) {
                assertEquals(fields[i + 2], p.get(fields[i + 1], null));
            }
            assertEquals(List.of("1234", "3", "Be brief.", "nova", "true", shortcuts.getPath()), List.of(p.node("api").get("chatGPTAPIKeyTrail", ""),
                    p.get("chatGPTDefaultPrompt", ""), p.get("chatGPTPromptSystem", ""), p.get("chatGPTVoiceTTS", ""), p.get("prompter", ""),
                    p.get("textShortcutsFile", "")));

            // The prompter: Enter sends its text, shortcuts expanded, to the AI chat.
            XLIFFUnit unit = input(main, "Guten Morgen.");
            // With the prompter on, the tool bars panel holds a text field. Its absence is checked
            // again after the second Settings round.
            JTextField prompter = find(main.getToolBarsPanel(), JTextField.class, null);
            edt(() -> {
                prompter.setText("tx Guten Morgen.");
                prompter.postActionEvent();
            });
            // Worked example: "tx Guten Morgen." must expand to "Translate into German: Guten
            // Morgen.", with {2} filled by the second language. That text must reach the unit's
            // context, followed by the answer section. waitFor polls because the AI reply arrives
            // asynchronously.
            assertTrue(waitFor(() -> unit.getContext().contains("Translate into German: Guten Morgen.<br><br>German: Guten Morgen.")),
                    unit.getContext());

            // A second Settings round flips the prompter back off, so the field must leave the
            // panel.
            JDialog dlg2 = settings(main);
            edt(() -> {
                find(dlg2, AbstractButton.class, "Show the prompter").doClick();
                find(dlg2, AbstractButton.class, "OK").doClick();
            });
            assertNull(find(main.getToolBarsPanel(), JTextField.class, null));
        } finally {
            ai.destroy();
        }
    }

    @Test
    void eachResetKeepsExactlyWhatItLists() throws Exception {
        // Each reset runs in its own child JVM with its own preference folder, so the two resets
        // cannot see each other's data. The template child node must be gone after a plain reset.
        File node = resetInChildProgram("Reset settings");
        assertFalse(new File(node, "template").exists());
        Map<String, String> kept = stored(node);
        // hcolor must be stored, but its value is not compared, so it is removed before the exact
        // map check.
        assertTrue(kept.remove("hcolor") != null);
        // A plain reset keeps the AI and Amazon keys, the model, the region, the languages and the
        // license entries. langCode1 and langCode2 appear under fileslang and filetlang. Reset all
        // keeps only the two license entries.
        assertEquals(Map.of("chatGPTAPIKey", "sk-test-key-0123456789abcdef", "chatGPTModel", "gpt-kept", "amazonAPIAccessKey", "AK",
                "amazonAPISecretKey", "SK", "amazonAPIRegion", "eu", "fileslang", "fr", "filetlang", "it", "EULAShow", "false",
                "lastLicenseCheckResult", "checked", "licensePreGracePeriodWarningShown", "true"), kept);
        kept = stored(resetInChildProgram("Reset all settings"));
        assertTrue(kept.remove("hcolor") != null);
        assertEquals(Map.of("lastLicenseCheckResult", "checked", "licensePreGracePeriodWarningShown", "true"), kept);
    }

    /** In a child JVM: stores settings, then presses the named reset button of Settings, which ends the process. */
    public static void main(String[] args) throws Exception {
        // Sets values that a reset either keeps or drops, and saves them. It also writes a
        // template node that a plain reset must delete.
        MainView main = TestSupport.startProgram();
        AppPreferences.chatGPTModel = "gpt-kept";
        AppPreferences.amazonAPIAccessKey = "AK";
        AppPreferences.amazonAPISecretKey = "SK";
        AppPreferences.amazonAPIRegion = "eu";
        AppPreferences.langCode1 = "fr";
        AppPreferences.langCode2 = "it";
        AppPreferences.EULAShow = false;
        AppPreferences.lastLicenseCheckResult = "checked";
        AppPreferences.licensePreGracePeriodWarningShown = true;
        AppPreferences.savePreferences();
        AppPreferences.getPreferences().node("template").put("name", "value");
        JDialog dlg = settings(main);
        // The reset button is pressed with later because its confirmation message is modal. This
        // thread waits for that message and presses its OK.
        later(() -> find(dlg, AbstractButton.class, args[0]).doClick());
        waitFor(() -> message() != null);
        edt(() -> find(message(), AbstractButton.class, "OK").doClick());
        // The reset is expected to end the process with code 0 within the sleep. If it does not,
        // exit code 3 makes the parent's assertion fail instead of letting it hang.
        Thread.sleep(30000);
        System.exit(3);
    }

    @Test
    void viewMenuChoicesApplyAndTransparencyRestartsInAnUndecoratedWindow() throws Exception {
        MainView main = TestSupport.startProgram();
        edt(() -> {
            menu(main, "View", "Click to hide").doClick();
            menu(main, "View", "Stay always on top").doClick();
        });
        assertTrue(main.isAlwaysOnTop());
        // Click to hide: the focus going to another program (no opposite window) minimises the window.
        edt(() -> {
            // Sends the focus-lost event straight to the window's listeners with a null opposite
            // window. That is how focus going to another program looks, and it must iconify the
            // window.
            for (WindowFocusListener l : main.getWindowFocusListeners()) {
                l.windowLostFocus(new WindowEvent(main, WindowEvent.WINDOW_LOST_FOCUS, null));
            }
        });
        // The ICONIFIED bit is masked out, because other state bits may be set at the same time.
        assertEquals(Frame.ICONIFIED, main.getExtendedState() & Frame.ICONIFIED);
        edt(() -> main.setExtendedState(Frame.NORMAL));

        // Dark does not change the theme at once. It only shows a modal message, so the click is
        // queued and the message read and closed from here.
        later(() -> menu(main, "View", "Dark").doClick());
        assertTrue(waitFor(() -> message() != null));
        edt(() -> {
            assertEquals("Restart the program to change the theme!", find(message(), JOptionPane.class, null).getMessage());
            message().dispose();
        });
        assertFalse(main.isUndecorated());
        // Transparent restarts into a new MainView. That window must be undecorated and must keep
        // the on-top, click-to-hide and background choices made before.
        edt(() -> menu(main, "View", "Transparent").doClick());
        MainView next = nextWindow(main);
        assertTrue(next.isUndecorated());
        assertTrue(next.isAlwaysOnTop());
        assertEquals(new Color(-13421773), next.getMainPanelBackgroundColor());
        assertTrue(edt(() -> menu(next, "View", "Click to hide").isSelected()));
    }

    @Test
    void fontDialogChoiceReachesTheMemoryPane() throws Exception {
        MainView main = TestSupport.startProgram();
        input(main, "Guten Morgen.");
        later(() -> menu(main, "View", "Font...").doClick());
        JDialog dlg = waitForWindow(JDialog.class, "Font...");
        edt(() -> {
            // The second box's index equals Font.BOLD, which is 1. The asserted font must then be
            // bold.
            all(dlg, JComboBox.class).get(0).setSelectedItem("Serif");
            all(dlg, JComboBox.class).get(1).setSelectedIndex(Font.BOLD);
            find(dlg, JSpinner.class, null).setValue(30);
            find(dlg, AbstractButton.class, "OK").doClick();
        });
        // Walks the root view down to the leaf that holds the phrase's offset. At each level it
        // follows getViewIndex with forward bias. The leaf is a GlyphView, whose font is the one
        // actually painted, not just the one set on the text attributes.
        Font f = edt(() -> { // the font the pane paints the phrase in
            JTextPane pane = main.getProjectView().getProjectPane();
            int at = pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf("Guten Morgen.");
            View v = pane.getUI().getRootView(pane);
            while (v.getViewCount() > 0) {
                v = v.getView(v.getViewIndex(at, Position.Bias.Forward));
            }
            return ((GlyphView) v).getFont();
        });
        assertEquals(List.of("Serif", true, 30), List.of(f.getFamily(), f.isBold(), f.getSize()));
    }

    @Test
    void printFailsWithAMessageWithoutPrinterAndPagesHoldTheText() throws Exception {
        // Worked example for the A4 page in points: the imageable width is 595.275 minus 2·72,
        // which is 451.275. The height is 841.889 minus 144, which is 697.889.
        PageFormat pf = new PageFormat(); // as printTextComponent sets it: A4, one-inch margins
        Paper paper = new Paper();
        paper.setSize(595.275, 841.889);
        paper.setImageableArea(72, 72, 451.275, 697.889);
        pf.setPaper(paper);
        Font font = new Font("SansSerif", Font.PLAIN, 16);
        BufferedImage img = new BufferedImage(596, 842, BufferedImage.TYPE_INT_RGB);
        // Lines per page is the imageable height divided by the font's line height, truncated.
        // With a line height of 19, for example, that gives 36.
        int perPage = (int) (697.889 / img.createGraphics().getFontMetrics(font).getHeight());
        String words = "word ".repeat(1000); // wider than a page: wraps at the page's width
        // The number of wrapped lines is the text's width over the page width, rounded up. The
        // page count must then be at least that many lines over perPage, rounded up, computed as
        // (wrapped + perPage - 1) / perPage.
        int wrapped = (int) Math.ceil(img.createGraphics().getFontMetrics(font).stringWidth(words) / 451.275);
        // Empty text must still print one page. 2·perPage + 1 lines need exactly three pages, the
        // last holding the single extra line.
        assertEquals(List.of(1, 3, true), List.of(pages(new PrinterWork("", font), pf, img),
                pages(new PrinterWork("Line\n".repeat(2 * perPage) + "Line", font), pf, img),
                pages(new PrinterWork(words, font), pf, img) >= (wrapped + perPage - 1) / perPage));
        // A glossary line's tab keeps its columns apart: "café" is followed by spaces to column 8.
        assertTrue(inkEnd(new PrinterWork("café\tcoffee", font), pf) - inkEnd(new PrinterWork("cafécoffee", font), pf)
                >= img.createGraphics().getFontMetrics(font).stringWidth("    "));
        // The message check below needs a machine with no print service, so the rest is skipped
        // when a default printer exists.
        Assumptions.assumeTrue(PrintServiceLookup.lookupDefaultPrintService() == null, "a printer is installed");
        MainView main = TestSupport.startProgram();
        edt(() -> main.getTabView().addTab("Notes", new JScrollPane(new JTextArea("Some text to print")), true));
        AtomicBoolean done = new AtomicBoolean();
        // Print opens modal dialogs, so it is queued. done turns true only once doClick returns
        // after both messages are closed.
        later(() -> {
            menu(main, "Action", "Print").doClick();
            done.set(true);
        });
        for (int i = 0; i < 2; i++) { // the page dialog and the print dialog each say so
            assertTrue(waitFor(() -> message() != null));
            edt(() -> {
                assertEquals("No print service found.", find(message(), JOptionPane.class, null).getMessage());
                message().dispose();
            });
        }
        assertTrue(waitFor(done::get));
    }

    /** The x of the rightmost dark pixel on the work's first page, printed black on white. */
    private static int inkEnd(Printable work, PageFormat pf) throws Exception {
        // The page is filled white first, so only what the work prints can fall under the
        // threshold.
        BufferedImage img = new BufferedImage(596, 842, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 596, 842);
        work.print(g, pf, 0);
        int end = 0;
        // Columns are scanned left to right, so end ends as the largest x holding a pixel whose
        // blue byte, the low 8 bits of the RGB, is under 128. The result is 0 when nothing dark is
        // printed.
        for (int x = 0; x < 596; x++) {
            for (int y = 0; y < 842; y++) {
                end = (img.getRGB(x, y) & 0xff) < 128 ? x : end;
            }
        }
        return end;
    }

    private static int pages(Printable work, PageFormat pf, BufferedImage img) throws Exception {
        int pages = 0;
        // Asks for page 0, 1, 2 and so on, with a fresh Graphics each time, until print stops
        // answering PAGE_EXISTS. The count is the number of pages that exist.
        while (work.print(img.createGraphics(), pf, pages) == Printable.PAGE_EXISTS) {
            pages++;
        }
        return pages;
    }

    private static JDialog options(MainView main) throws Exception {
        // Unlike settings, this click runs through edt and returns while the Options dialog stays
        // open. The dialog is then looked up by its title.
        edt(() -> menu(main, "Session", "Options...").doClick());
        return waitForWindow(JDialog.class, "Options");
    }

    private static JDialog settings(MainView main) throws Exception {
        later(() -> menu(main, "Session", "Settings...").doClick());
        return waitForWindow(JDialog.class, "Settings");
    }

    /** Runs main above in a child JVM with preferences of its own; returns the program's node folder. */
    private static File resetInChildProgram(String button) throws Exception {
        // One preference root per button, named after it with dashes for spaces, under target.
        File root = new File("target/prefs-" + button.replace(' ', '-')).getAbsoluteFile();
        // The child runs this class's main with the same class path and home.
        // java.util.prefs.userRoot redirects its file-based user preferences into root, so the
        // test's own preferences stay untouched.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Djava.awt.headless=false", "-Duser.home=" + System.getProperty("user.home"), "-Djava.util.prefs.userRoot=" + root,
                OptionsTest.class.getName(), button).inheritIO().start();
        // After 120 s the child is killed. Its exit value then is not 0, and the assertion below
        // fails.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        assertEquals(0, p.exitValue());
        // The folder where file-based preferences keep the linguist node under the given user
        // root.
        return new File(root, ".java/.userPrefs/linguist");
    }

    private static Map<String, String> stored(File node) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // The prefs.xml file declares a DTD. Turning off external DTD loading keeps the parser
        // from fetching it.
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        NodeList entries = f.newDocumentBuilder().parse(new File(node, "prefs.xml")).getElementsByTagName("entry");
        Map<String, String> kept = new HashMap<>();
        for (int i = 0; i < entries.getLength(); i++) {
            Element e = (Element) entries.item(i);
            // Each entry element gives one key and value. A duplicate key would keep the last
            // entry.
            kept.put(e.getAttribute("key"), e.getAttribute("value"));
        }
        return kept;
    }

    /** The showing message or confirmation dialog, null if none. */
    private static JDialog message() {
        for (Window w : Window.getWindows()) {
            // Only a showing dialog that holds a JOptionPane counts, so Options or Settings
            // windows that are open at the same time are not mistaken for a message.
            if (w instanceof JDialog && w.isShowing() && find((Container) w, JOptionPane.class, null) != null) {
                return (JDialog) w;
            }
        }
        return null;
    }

    private static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /** The component after the label in the Settings dialog's two columns. */
    private static Component field(Container dlg, String label) {
        JLabel l = find(dlg, JLabel.class, label);
        // The z-order index of a child equals its index in the parent. The component right after
        // the label in the same container is therefore its field.
        return l.getParent().getComponent(l.getParent().getComponentZOrder(l) + 1);
    }

    private static MainView nextWindow(MainView old) throws Exception {
        // Done when a MainView other than the old one exists and its project is loaded. The result
        // is looked up again after the wait.
        waitFor(() -> {
            MainView m = TestSupport.findWindow(MainView.class, null);
            return m != null && m != old && m.getProjectView().getProject() != null;
        });
        return TestSupport.findWindow(MainView.class, null);
    }

    /** The first component of the type whose text is text (any, with null). */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (T t : all(c, type)) {
            // Only buttons and labels carry text here. Any other type can match only when text is
            // null.
            Object s = t instanceof AbstractButton ? ((AbstractButton) t).getText() : t instanceof JLabel ? ((JLabel) t).getText() : null;
            if (text == null || text.equals(s)) {
                return t;
            }
        }
        return null;
    }
}
