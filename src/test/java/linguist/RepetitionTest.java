/*
 * Drives spaced repetitions, test rounds and auto flash and scroll through the menus, keys, tool
 * bar buttons and page links of one program instance shared by all tests. start runs once and
 * fixes sentence segmentation, so a text such as "A. B." becomes one unit per sentence. session
 * begins a fresh session for each test and backdates unit dates to set their ages. Tests read back
 * the current unit, the pane's HTML and the units in view to see the effect. Since the window is
 * shared, a test that changes the repetition choice sets it back to Anytime.
 */
package linguist;

import static linguist.TestSupport.edt;
import static linguist.TestSupport.find;
import static linguist.TestSupport.key;
import static linguist.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JTextPane;
import javax.swing.Timer;
import linguist.xliff.XLIFFUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Spaced repetitions, tests and auto learning, driven through the menus, keys and links. */
class RepetitionTest {

    static final long MIN = 60_000L;
    /**
     * 24·60·60,000 ms, which is 86,400,000.
     */
    static final long DAY = 24 * 60 * MIN;
    static MainView main;
    static JTextPane pane;

    @BeforeAll
    static void start() throws Exception {
        main = TestSupport.startProgram();
        pane = main.getProjectView().getProjectPane();
        edt(() -> {
            // Set on the event thread before any session is built, so setSource below splits by
            // sentence.
            AppPreferences.segmentation = Options.sentenceSeg;
            AppPreferences.chatGPTAction = 0;
            AppPreferences.speakTTS = 3;
        });
    }

    /** A new session with the phrases, the first k of them added the given ms ago. */
    static List<XLIFFUnit> session(String text, long... ages) throws Exception {
        return edt(() -> {
            main.newSession();
            main.getWorkflowView().getWorkflowManager().getWorkflow().setSource(text, true);
            List<XLIFFUnit> units = project().getXLIFF().getAllUnits();
            // Ages apply to the units in order. Units past the end of ages keep the date they were
            // created with.
            for (int i = 0; i < ages.length; i++) {
                units.get(i).setDate(System.currentTimeMillis() - ages[i]);
            }
            return units;
        });
    }

    static Project project() {
        return main.getProjectView().getProject();
    }

    static void click(String menu, String item) throws Exception {
        edt(() -> TestSupport.menu(main, menu, item).doClick());
    }

    static void link(String desc) throws Exception {
        TestSupport.link(main, desc);
    }

    /** The current unit's source. */
    static String current() throws Exception {
        return edt(() -> project().getXLIFF().getWorkflow().getCheckTransUnit().getSourceText());
    }

    static String text() throws Exception {
        return edt(() -> pane.getText());
    }

    static String inView() throws Exception {
        return edt(() -> String.join("", project().getXLIFF().getView().getUnitsInView().stream()
                .map(XLIFFUnit::getSourceText).toList()));
    }

    @Test
    void eachRepetitionWindowShowsThePhrasesDueInIt() throws Exception {
        // Ages 5 s inside and outside each border, oldest last.
        session("A. B. C. D. E. F. G. H.", 10 * MIN - 5000, 10 * MIN + 5000, DAY - 5000, DAY + 5000,
                7 * DAY - 5000, 7 * DAY + 5000, 30 * DAY - 5000, 30 * DAY + 5000);
        String[][] windows = {{"After 10 minutes", "B.C."}, {"After 24 hours", "D.E."}, {"After 1 week", "F.G."},
            {"After 1 month", "H."}, {"Anytime", "A.B.C.D.E.F.G.H."}};
        for (String[] w : windows) {
            edt(() -> find(TestSupport.menu(main, "Test", "Repetitions"), w[0]).doClick());
            // Home is pressed after each choice so the view is read from its start.
            edt(() -> find(main.getProjectView().getToolBar(), "Home").doClick());
            assertEquals(w[1], inView(), w[0]);
        }
        // The last window picked was Anytime, as the other tests expect.
        Timer timer = edt(() -> {
            // The timer is private, so it is read by reflection. Anytime must leave it running
            // with a one-minute delay.
            var f = ProjectView.class.getDeclaredField("repetitionTimer");
            f.setAccessible(true);
            return (Timer) f.get(main.getProjectView());
        });
        assertTrue(timer.isRunning() && timer.getDelay() == 60_000, "refreshed each minute");

        session("Neu. Alt.", 0, 40 * DAY);
        AbstractButton day = find(TestSupport.menu(main, "Test", "Repetitions"), "After 24 hours");
        edt(() -> day.doClick());
        // The repetition page must offer these links, including one for all repetitions.
        edt(() -> main.getProjectView().showRepetitions(true));
        for (String l : List.of("reps_all", "learn_words", "learn_dialogue", "learn_core_a1", "learn_core_a2",
                "remove_monthly_reps")) {
            assertTrue(text().contains("href=\"" + l + "\""), l);
        }
        // With 24 hours chosen, the reps_all link must show both units and stop the repetition
        // timer.
        link("reps_all");
        assertEquals("Neu.Alt.", inView());
        assertFalse(timer.isRunning());
        // Sets the shared window back to Anytime.
        edt(() -> find(TestSupport.menu(main, "Test", "Repetitions"), "Anytime").doClick());
    }

    @Test
    void clearMonthlyRepetitionsRemovesThePhrasesOlderThanAMonth() throws Exception {
        // Neu gets no age, so it is dated now. Only Alt, past 30 days, goes on the first clear.
        session("Alt. Jung. Neu.", 30 * DAY + 5000, 30 * DAY - 5000);
        click("Learn", "Clear monthly repetitions");
        assertEquals("Jung.Neu.", inView());
        // Jung is now the first unit. Backdating it to 31 days makes the page link remove it as
        // well.
        edt(() -> project().getXLIFF().getAllUnits().get(0).setDate(System.currentTimeMillis() - 31 * DAY));
        link("remove_monthly_reps");
        assertEquals("Neu.", inView());
    }

    @Test
    void aTestRoundScoresContinuesAndRemovesTheCorrectAnswers() throws Exception {
        List<XLIFFUnit> units = session("Eins. Zwei. Drei. Vier.");
        // Each target is "x" plus the lower-cased source, for example "xeins.". This way a hidden
        // target can be told apart from its source in the pane.
        edt(() -> units.forEach(u -> u.setTargetText("x" + u.getSourceText().toLowerCase())));
        click("Test", "Recognition test");
        assertTrue(text().contains("Eins.") && !text().contains("xeins."), "the target is hidden");
        key(pane, KeyEvent.VK_SPACE);
        assertTrue(text().contains("xeins."), "Space reveals it");
        // Enter marks Eins correct and Escape marks Zwei wrong. The first Action menu item leaves
        // Drei without an answer, and Enter marks Vier correct, giving 2 / 4.
        key(pane, KeyEvent.VK_ENTER);
        key(pane, KeyEvent.VK_ESCAPE);
        edt(() -> main.getWorkflowView().getActionMenu().getItem(0).doClick());
        key(pane, KeyEvent.VK_ENTER);
        assertTrue(text().contains("2 / 4"), text());
        assertEquals(List.of("correct", "wrong", "", "correct"),
                units.stream().map(u -> u.getAnswer() == null ? "" : u.getAnswer()).toList());

        // The retest covers the two units not marked correct. Enter on Zwei and Escape on Drei
        // score 1 / 2.
        link("test");
        assertTrue(text().contains("Zwei.") && text().contains("1 / 2"));
        key(pane, KeyEvent.VK_ENTER);
        key(pane, KeyEvent.VK_ESCAPE);
        assertTrue(text().contains("1 / 2") && text().contains("remove_correct"));
        // Removes the units answered correctly and ends test mode, so only Drei is left in the
        // session.
        link("remove_correct");
        assertFalse(AppPreferences.testMode);
        assertEquals("Drei.", inView());

        click("Test", "Activation test");
        assertTrue(text().contains("xdrei.") && !text().contains("Drei."), "the source is hidden");
        edt(() -> find(main.getProjectView().getToolBar(), " X ").doClick());
        assertFalse(AppPreferences.testMode, "X closes the test");
        assertEquals(1, project().getXLIFF().getAllUnits().size());
    }

    @Test
    void removeCorrectAnswersActsOnTheLastTestOnly() throws Exception {
        session("Rot. Blau. Gelb.");
        click("Test", "Evaluation test");
        key(pane, KeyEvent.VK_ENTER);
        edt(() -> find(main.getProjectView().getToolBar(), "Home").doClick());
        assertFalse(AppPreferences.testMode, "Home closes the test");
        // The second test covers only the units from index 1, which are Blau and Gelb. Escape
        // marks Blau wrong and Enter marks Gelb correct.
        edt(() -> project().viewRange(1, 2));
        click("Test", "Evaluation test");
        key(pane, KeyEvent.VK_ESCAPE);
        key(pane, KeyEvent.VK_ENTER);
        // Only Gelb is removed. Rot's correct answer from the earlier test no longer counts.
        click("Test", "Remove correct answers");
        assertEquals("Rot.Blau.", String.join("", project().getXLIFF().getAllUnits().stream()
                .map(XLIFFUnit::getSourceText).toList()));
    }

    @Test
    void autoFlashAndScrollStartPauseResumeAndStop() throws Exception {
        session("Eins. Zwei. Drei. Vier. Fuenf.");
        AbstractButton learn = find(main.getTargetView().getToolBar(), "Learn");
        edt(() -> {
            // A 250 ms flash keeps the waits below short.
            AppPreferences.autoFlashDuration = 250;
            main.getProjectView().setAutoFlashSpeed(250);
        });
        click("Learn", "Auto flash");
        assertTrue(ProjectView.autoflashing && AppPreferences.pagesize == 1 && learn.getText().equals("Stop"));
        String first = current();
        assertTrue(waitFor(() -> !first.equals(current())));
        assertTrue(text().contains("class=\"test\""), "in the flash text size");
        edt(() -> {
            // A click delivered straight to the pane's mouse listeners pauses flashing. The unit
            // must then not change over 300 ms, which is longer than one flash.
            for (MouseListener l : pane.getMouseListeners()) {
                l.mouseClicked(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            }
        });
        String paused = current();
        Thread.sleep(300);
        assertEquals(paused, current(), "paused");
        key(pane, KeyEvent.VK_SPACE);
        assertTrue(waitFor(() -> !paused.equals(current())), "resumed");
        // The Learn button reads Stop while flashing, and pressing it stops the flash. Stopping
        // must restore the default page size.
        edt(() -> learn.doClick());
        assertFalse(ProjectView.autoflashing);
        assertEquals("Learn", learn.getText());
        assertEquals(AppPreferences.pagesizeDefault, AppPreferences.pagesize);

        click("Learn", "Auto scroll");
        assertTrue(ProjectView.autoscrolling && AppPreferences.pagesize == 5 && learn.getText().equals("Stop"));
        click("Learn", "Auto scroll");
        assertFalse(ProjectView.autoscrolling);
        assertEquals("Learn", learn.getText());
    }

    @Test
    void flashNextWrapsFromTheLastPhraseToTheFirst() throws Exception {
        session("Eins. Zwei.");
        // Starting from the first unit, each call advances one. After the last unit it returns to
        // the first.
        edt(() -> main.getWorkflowView().flashNext());
        assertEquals("Zwei.", current());
        edt(() -> main.getWorkflowView().flashNext());
        assertEquals("Eins.", current());
    }
}
