/*
 * Drives sessions and the Memory view through the program's own menus, toolbar buttons, keys and
 * dialogs. The tests share one MainView and the static AppPreferences fields, and @Order fixes
 * their sequence. Order 99 exits the program and starts it again in the same JVM, so it must stay
 * last. Each run writes into a new timestamped folder under the user's home, and the autosave
 * delay is shortened before the program starts so that autosaved files can be awaited quickly.
 */
package linguist;

import static linguist.TestSupport.edt;
import static linguist.TestSupport.find;
import static linguist.TestSupport.key;
import static linguist.TestSupport.waitFor;
import static linguist.TestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Sessions and the Memory view, driven through the program's menus, buttons and keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionTest {

    /**
     * Replaced by the restarted program's window in the last test.
     */
    static MainView main;
    /**
     * Timestamped, so every run begins with an empty folder.
     */
    static File base = new File(System.getProperty("user.home"), "session-test-" + System.currentTimeMillis());

    @BeforeAll
    static void start() throws Exception {
        // Set before the program starts; the autosave test waits for a file written after this
        // delay.
        WorkflowManager.autosaveDelay = 300;
        main = TestSupport.startProgram();
        base.mkdirs();
        edt(() -> {
            // Sentence segmentation makes "Eins. Zwei." two units, which the first test counts.
            AppPreferences.segmentation = Options.sentenceSeg;
            AppPreferences.chatGPTAction = 0;
            AppPreferences.speakTTS = 3;
        });
    }

    static Project project() {
        return main.getProjectView().getProject();
    }

    static XLIFFUnit current() {
        // The unit the workflow is checking, which the tests treat as the current one.
        return project().getXLIFF().getWorkflow().getCheckTransUnit();
    }

    static String text() throws Exception {
        return edt(() -> main.getProjectView().getProjectPane().getText());
    }

    static void input(String text) throws Exception {
        TestSupport.input(main, text);
    }

    static AbstractButton menu(String menu, String item) {
        return TestSupport.menu(main, menu, item);
    }

    /** Chooses the file in the dialog that the Session menu's item opens. */
    static void choose(String item, String title, File f) throws Exception {
        // invokeLater, because the file chooser is modal and would block a synchronous click until
        // it closed.
        SwingUtilities.invokeLater(menu("Session", item)::doClick);
        JFileChooser fc = find(waitForWindow(JDialog.class, title), JFileChooser.class);
        edt(() -> {
            fc.setSelectedFile(f);
            fc.approveSelection();
        });
    }

    static void newSession() throws Exception {
        edt(() -> menu("Session", "New session").doClick());
    }

    /**
     * One file with source language de, target en and the file's name as original, holding unit
     * "0" with no target.
     */
    static void write(File f, String source) throws Exception {
        XLIFF x = new XLIFF();
        x.addFile("de", "en", f.getName()).getBody().addUnit("0", source, null);
        x.save(f);
    }

    @Test
    @Order(1)
    void newSessionBeginsEmptyInTheSessionFolder() throws Exception {
        String first = AppPreferences.currentProject;
        input("Eins. Zwei.");
        // As after opening a session elsewhere: the new one still begins in the session folder.
        AppPreferences.projectDirectory = base.getPath();
        newSession();
        String second = AppPreferences.currentProject;
        assertNotEquals(first, second);
        assertEquals(new File(first).getParent(), new File(second).getParent());
        // Starting a new session saved the ended one with both of its units.
        assertEquals(2, XLIFF.load(new File(first)).getAllUnits().size(), "the ended session was saved");
        assertTrue(project().getXLIFF().getAllUnits().isEmpty());
        assertTrue(main.getTitle().endsWith(new File(second).getName()), main.getTitle());

        // A non-empty location folder decides where the new session goes; it is cleared afterwards
        // so that later tests use the default.
        AppPreferences.projectLocationDir = base.getPath();
        newSession();
        AppPreferences.projectLocationDir = "";
        assertEquals(base.getPath(), new File(AppPreferences.currentProject).getParent());
    }

    @Test
    @Order(2)
    void packageAndFolderOpenAndTheFilesDialogPicksOne() throws Exception {
        File folder = new File(base, "folder");
        new File(folder, "sub").mkdirs();
        write(new File(folder, "a.xlf"), "Eins");
        write(new File(folder, "sub/b.xliff"), "Zwei");
        File pack = new File(base, "pack.sdlppx");
        // The package holds the same two files at the same relative paths as the folder.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(pack))) {
            for (String n : List.of("a.xlf", "sub/b.xliff")) {
                z.putNextEntry(new ZipEntry(n));
                z.write(Files.readAllBytes(new File(folder, n).toPath()));
            }
        }
        choose("Open session", "Open", pack);
        JDialog files = waitForWindow(JDialog.class, "Files");
        edt(() -> {
            // Index 1 picks b.xliff, the second file offered.
            find(files, JComboBox.class).setSelectedIndex(1);
            find(files, "OK").doClick();
        });
        assertTrue(waitFor(() -> main.getTitle().endsWith("b.xliff")), main.getTitle());
        // The package's own path is kept on the project.
        assertEquals(pack.getPath(), project().getPackagePath());
        assertEquals("Zwei", current().getSourceText());

        choose("Open session", "Open", folder);
        JDialog files2 = waitForWindow(JDialog.class, "Files");
        // Cancelling the Files dialog opens the first file, a.xlf, and the session path becomes
        // the folder itself.
        edt(() -> find(files2, "Cancel").doClick());
        assertTrue(waitFor(() -> current() != null && current().getSourceText().equals("Eins")));
        assertEquals(folder.getPath(), AppPreferences.currentProject);
    }

    @Test
    @Order(3)
    void aFileThatIsNotXLIFFFailsWithAMessageAndTheSessionComesBack() throws Exception {
        newSession();
        input("Hallo.");
        // Saved first, so there is a session on disk to come back to after the failure.
        edt(() -> project().saveProject(true));
        String before = AppPreferences.currentProject;
        File bad = new File(base, "bad.xlf");
        Files.writeString(bad.toPath(), "<html><body>no</body></html>");
        choose("Open session", "Open", bad);
        // The error names the file; after OK the earlier session is loaded again.
        JDialog message = waitForWindow(JDialog.class, "Message");
        edt(() -> {
            assertTrue(find(message, JOptionPane.class).getMessage().toString().contains("bad.xlf"));
            find(message, "OK").doClick();
        });
        assertTrue(waitFor(() -> project() != null && project().getXLIFF() != null && current() != null));
        assertEquals(before, AppPreferences.currentProject);
        assertEquals("Hallo.", current().getSourceText());
        // The failed open leaves the bad file as it was.
        assertEquals("<html><body>no</body></html>", Files.readString(bad.toPath()));
    }

    @Test
    @Order(4)
    void saveSessionWritesItWhereTheUserChooses() throws Exception {
        newSession();
        input("Guten Abend.");
        // Given without an extension, the session is saved as mine.xlf and becomes the current
        // project.
        choose("Save session", "Save", new File(base, "mine"));
        File f = new File(base, "mine.xlf");
        assertTrue(waitFor(() -> f.getPath().equals(AppPreferences.currentProject)));
        assertEquals("Guten Abend.", XLIFF.load(f).getAllUnits().get(0).getSourceText());
        assertTrue(main.getTitle().endsWith("mine.xlf"));
    }

    @Test
    @Order(5)
    void memoryCardShowsThePageOfTheCurrentUnitLinksAndMasks() throws Exception {
        newSession();
        // Twelve units in all; with ten rows a page, the current unit Q1 is on the second page, so
        // P9 is not shown.
        input("P0. P1. P2. P3. P4. P5. P6. P7. P8. P9.");
        input("Q0. Q1.");
        JTextPane pane = main.getProjectView().getProjectPane();
        assertTrue(text().contains("Q1.") && !text().contains("P9."), "page 2 of 10 rows");
        assertTrue(text().contains("class=\"current\""));
        String id = project().getXLIFF().getAllUnits().get(3).getId();
        // A "#id" link makes that unit current, here P3, which brings back the first page.
        TestSupport.link(main, "#" + id);
        assertTrue(waitFor(() -> current().getSourceText().equals("P3.")));
        assertTrue(text().contains("P9.") && !text().contains("Q0."));

        // Masking hides the phrase text in the pane, and hovering its link puts the phrase in the
        // tooltip.
        edt(() -> menu("Learn", "Mask new language").doClick());
        assertFalse(text().contains("P3."));
        edt(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ENTERED, null, "#" + id)));
        assertTrue(pane.getToolTipText().contains("P3."), "the tooltip shows the masked phrase");
        edt(() -> menu("Learn", "Mask new language").doClick());
        // One by one shows phrases up to the current one, P3, and not P4; after the second click
        // P4 is in the pane again.
        edt(() -> menu("Learn", "One by one").doClick());
        assertTrue(text().contains("P3.") && !text().contains("P4."));
        edt(() -> menu("Learn", "One by one").doClick());
        assertTrue(text().contains("P4."));

        edt(() -> menu("View", "Float memory").doClick());
        assertTrue(main.isFocusHidden());
        edt(() -> menu("View", "Float memory").doClick());
        assertFalse(main.isFocusHidden());

        // comboLang1 is private, so it is reached by reflection; choosing French sets the current
        // file's source-language to fr.
        var f = MainView.class.getDeclaredField("comboLang1");
        f.setAccessible(true);
        edt(() -> ((JComboBox<?>) f.get(main)).setSelectedItem(LanguageCodes.getName("fr")));
        assertEquals("fr", project().getXLIFF().getCurrentFile().getAttribute("source-language"));
    }

    @Test
    @Order(6)
    void nextPreviousKeysXHomeAndFocusAsTheActionsExpect() throws Exception {
        newSession();
        input("A1. A2. A3. A4.");
        JTextPane pane = main.getProjectView().getProjectPane();
        // The Action menu's first item moves to the next unit.
        edt(() -> main.getWorkflowView().getActionMenu().getItem(0).doClick());
        assertEquals("A2.", current().getSourceText());
        edt(() -> find(main.getProjectView().getToolBar(), "Previous").doClick());
        assertEquals("A1.", current().getSourceText());
        // Space and then Enter on the pane together move from A1 to A3.
        key(pane, KeyEvent.VK_SPACE);
        key(pane, KeyEvent.VK_ENTER);
        assertEquals("A3.", current().getSourceText());
        // Each click of X removes the current unit; removing the last unit makes the previous one
        // current, so two clicks leave two units.
        AbstractButton x = find(main.getProjectView().getToolBar(), " X ");
        edt(() -> x.doClick());
        assertEquals("A4.", current().getSourceText());
        edt(() -> x.doClick());
        assertEquals("A2.", current().getSourceText(), "after the last one the previous becomes current");
        assertEquals(2, project().getXLIFF().getAllUnits().size());

        AbstractButton focus = find(main.getProjectView().getToolBar(), "Focus");
        edt(() -> focus.doClick());
        assertEquals("Focus", main.getCurrentCardName());
        edt(() -> focus.doClick());
        assertEquals("Memory", main.getCurrentCardName());
        // Home turns on spaced repetition; the repetitions view is then turned off so later tests
        // see the plain view.
        edt(() -> find(main.getProjectView().getToolBar(), "Home").doClick());
        assertTrue(AppPreferences.repetitionSpaced);
        edt(() -> main.getProjectView().showRepetitions(false));
    }

    @Test
    @Order(7)
    void anEditedTargetIsWrittenBackAndAutosaved() throws Exception {
        newSession();
        input("Guten Tag.");
        File f = new File(AppPreferences.currentProject);
        // Text in the target pane is written to the unit when the Action menu's first item moves
        // on, and autosave then writes it to the file.
        edt(() -> main.getTargetView().getTargetPane().setText("Good day"));
        edt(() -> main.getWorkflowView().getActionMenu().getItem(0).doClick());
        assertEquals("Good day", current().getTargetText());
        assertTrue(waitFor(() -> Files.readString(f.toPath()).contains("<target>Good day</target>")));
    }

    @Test
    @Order(99)
    void exitSavesAndTheNextStartReopensTheSessionAtItsLastUnit() throws Exception {
        newSession();
        input("Eins. Zwei. Drei.");
        edt(() -> {
            List<XLIFFUnit> units = project().getXLIFF().getAllUnits();
            // Target, context and answer are set on different units, and next makes unit 1,
            // "Zwei.", current before exit.
            units.get(1).setTargetText("two");
            units.get(1).addContext("ai", "A number <2>");
            units.get(2).setAnswer("correct");
            main.getWorkflowView().next();
        });
        List<XLIFFUnit> before = project().getXLIFF().getAllUnits();
        String path = AppPreferences.currentProject;
        edt(() -> {
            // Exit saves the session and stores its path under "currentProject" in the
            // preferences, which the assertion below reads.
            main.exitApplication();
            main.dispose();
        });
        assertEquals(path, AppPreferences.getPreferences().get("currentProject", ""));

        // Starts a second program in this JVM; waitForWindow finds its new MainView, and the
        // session must reopen at the unit that was current.
        MainClass.main(new String[0]);
        main = waitForWindow(MainView.class, null);
        assertTrue(waitFor(() -> project() != null && project().getXLIFF() != null && current() != null));
        assertEquals(path, project().getProjectPath());
        assertEquals("Zwei.", current().getSourceText());
        List<XLIFFUnit> after = project().getXLIFF().getAllUnits();
        // Each unit's id, source and date joined into one string, so order, content and dates all
        // must survive the reload.
        assertEquals(before.stream().map(u -> u.getId() + u.getSourceText() + u.getDate()).toList(),
                after.stream().map(u -> u.getId() + u.getSourceText() + u.getDate()).toList());
        assertEquals("two", after.get(1).getTargetText());
        assertEquals("A number <2>", after.get(1).getContextGroups().get(0).getContexts().get(0).getText());
        assertEquals("correct", after.get(2).getAnswer());
    }
}
