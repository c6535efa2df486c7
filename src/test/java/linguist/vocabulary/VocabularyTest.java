package linguist.vocabulary;

import static linguist.TestSupport.answer;
import static linguist.TestSupport.edt;
import static linguist.TestSupport.find;
import static linguist.TestSupport.waitFor;
import static linguist.TestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import linguist.AppPreferences;
import linguist.MainView;
import linguist.TestSupport;
import linguist.xliff.XLIFFUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Adds phrases through the Learn menu, the Memory pane's links and the list reader of the target
 * view, using the local AI server and an activated licence. The added helper snapshots the units,
 * runs the action and waits for the new ones. It then returns them as "source = target", so each
 * check sees only what its own action added, whatever earlier tests added. Menu items and links
 * are triggered with invokeLater because they open modal dialogs. The tests answer those dialogs
 * through TestSupport.
 */
class VocabularyTest {

    static Process stub;
    static MainView main;

    @BeforeAll
    static void start() throws Exception {
        int port = TestSupport.freePort();
        // Started without a key argument, unlike in AITest.
        stub = TestSupport.startStub("AIServer", port);
        main = TestSupport.startProgram();
        AppPreferences.aiApiUrl = "http://127.0.0.1:" + port + "/v1";
        AppPreferences.chatGPTAction = 0;
        AppPreferences.speakTTS = 3;
        AppPreferences.licenseActivation = 1;
    }

    @AfterAll
    static void stop() {
        stub.destroy();
    }

    /** Runs what adds phrases and returns those added, as "source = target". */
    static List<String> added(TestSupport.Action action, int count) throws Exception {
        // A copy, so units added by the action are not counted as already there.
        List<XLIFFUnit> before = new ArrayList<>(units());
        action.run();
        // Waits for at least count new units; on a timeout the message gives the unit count.
        assertTrue(waitFor(() -> units().size() >= before.size() + count), units().size() + " units");
        List<String> list = new ArrayList<>();
        for (XLIFFUnit u : units()) {
            // Units already present before the action are left out, using XLIFFUnit's equals.
            if (!before.contains(u)) {
                list.add(u.getSourceText() + " = " + u.getTargetText());
            }
        }
        return list;
    }

    static List<XLIFFUnit> units() {
        return main.getProjectView().getProject().getXLIFF().getAllUnits();
    }

    static void click(int learnItem) {
        JMenu learn = main.getProjectView().getMenuLearn();
        SwingUtilities.invokeLater(() -> learn.getItem(learnItem).doClick());
    }

    static void link(String name) {
        JTextPane pane = main.getProjectView().getProjectPane();
        SwingUtilities.invokeLater(() -> {
            // Every hyperlink listener of the pane is called with an ACTIVATED event for the name,
            // as a click on the link would do.
            for (HyperlinkListener l : pane.getHyperlinkListeners()) {
                l.hyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, name));
            }
        });
    }

    @Test
    void learnWordsAndDialogueAddTheAIsListAsPhrases() throws Exception {
        // A cancelled dialog or an empty topic sends nothing: only the later topic's words come.
        assertEquals(List.of("bread = German: bread", "cheese = German: cheese"), added(() -> {
            click(0);
            // The first answer is cancelled and the second is only a blank. Neither may add
            // anything, so only the two words of the third answer arrive.
            answer(JDialog.class, "New words", null);
            click(0);
            answer(JDialog.class, "New words", " ");
            click(0);
            answer(JDialog.class, "New words", "bread, cheese");
        }, 2));
        // Learning words leaves the Memory card in front.
        assertEquals("Memory", main.getCurrentCardName());
        // The dialogue's words come back in their order, one phrase each.
        assertEquals(List.of("at = German: at", "the = German: the", "market = German: market"), added(() -> {
            link("learn_dialogue");
            answer(JDialog.class, "New dialogue", "at the market");
        }, 3));
    }

    @Test
    void coreVocabularyCategorySendsItsWords() throws Exception {
        List<String> words = Arrays.asList(new CoreA1().getVocabularyMap().get("Food and drink"));
        List<String> added = added(() -> {
            click(2);
            JDialog d = waitForWindow(JDialog.class, "Core vocabulary");
            edt(() -> {
                // Picks the category, then presses OK while still on the event thread.
                find(d, JComboBox.class).setSelectedItem("Food and drink");
                find(d, javax.swing.AbstractButton.class, b -> "OK".equals(b.getText())).doClick();
            });
        }, words.size());
        List<String> expected = new ArrayList<>();
        // The expected result is one phrase per category word, in map order, with the target
        // "German: " plus the word.
        words.forEach(w -> expected.add(w + " = German: " + w));
        assertEquals(expected, added);
        // The A2 link lists the A2 categories; cancelling sends nothing.
        link("learn_core_a2");
        JDialog d = waitForWindow(JDialog.class, "Core vocabulary");
        JComboBox<?> box = find(d, JComboBox.class);
        // The A2 dialog lists the A2 map's categories in their order: the first key comes first,
        // and the counts match.
        assertEquals(new CoreA2().getVocabularyMap().keySet().iterator().next(), box.getItemAt(0));
        assertEquals(new CoreA2().getVocabularyMap().size(), box.getItemCount());
        answer(JDialog.class, "Core vocabulary", null);
    }

    @Test
    void learnTakesTheListLinesUpToTheMemoryLimit() throws Exception {
        int limit = AppPreferences.memoryLimit;
        // With the limit set to 3, only three phrases may be added.
        AppPreferences.memoryLimit = 3;
        try {
            // Only the lines between the brackets count, and blank lines are skipped. "- one -
            // eins" gives one = eins, and "two" has no separator, so its target is empty. The test
            // expects nothing from "one - uno". "3. three – drei" loses its number and splits at
            // the en dash. "four - vier" is past the limit.
            assertEquals(List.of("one = eins", "two = ", "three = drei"), added(() -> edt(() -> main.getTargetView().learn(
                    "Here you are:\n[\n- one - eins\n\ntwo\none - uno\n3. three \u2013 drei\nfour - vier\n]\nEnjoy!")), 3));
        } finally {
            // Restored in finally, so the limit holds for this test alone.
            AppPreferences.memoryLimit = limit;
        }
    }
}
