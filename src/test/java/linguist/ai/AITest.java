/*
 * Runs one program against a local AI server started with the full key, then walks through the AI
 * features in a fixed order on that one window. The fixture points the AI address at the server,
 * and each test sets the licence flag itself. Tests click prompt buttons, answer modal dialogs,
 * select words in the Memory pane and change settings in Options. They check two things: the HTML
 * of the Focus page, read through JavaFX, and the context groups that each exchange adds to its
 * unit. Settings, the saved project and the Options dialog carry over from one test to the next.
 */
package linguist.ai;

import static linguist.TestSupport.answer;
import static linguist.TestSupport.edt;
import static linguist.TestSupport.find;
import static linguist.TestSupport.freePort;
import static linguist.TestSupport.input;
import static linguist.TestSupport.waitFor;
import static linguist.TestSupport.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import linguist.AppPreferences;
import linguist.DefaultXMLElement;
import linguist.MainView;
import linguist.PromptEditor;
import linguist.TestSupport;
import linguist.xliff.XLIFFUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The order annotation matters because all tests share the window, the AI resource and the static
 * preferences. Test 2 turns the licence off and test 3 turns it back on, and test 4 restores
 * chatGPTAction to 0 before it returns.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AITest {

    /** The key that TestSupport stores (front and trailing part) and the only one the stand-in takes. */
    static final String KEY = "sk-test-key-0123456789abcdefwxyz";
    /**
     * Set once in the before-all method and shared by every test.
     */
    static Process stub;
    static MainView main;
    static AIResource ai;

    @BeforeAll
    static void start() throws Exception {
        int port = freePort();
        stub = TestSupport.startStub("AIServer", port, KEY);
        main = TestSupport.startProgram();
        // These static settings are changed only after startProgram has returned. From then on,
        // requests from the tests go to the server at the chosen port under /v1.
        AppPreferences.aiApiUrl = "http://127.0.0.1:" + port + "/v1";
        // Test 4 switches this to 2 through Options and sets 0 again at its end.
        AppPreferences.chatGPTAction = 0;
        AppPreferences.speakTTS = 3;
        ai = main.getResourceView().getAIResource();
    }

    @AfterAll
    static void stop() {
        stub.destroy();
    }

    /** The Focus page's HTML, read on the JavaFX thread. */
    static String page() {
        // TestSupport.page gives "" while the page or its script fails, so contains checks on it
        // stay false until the page exists.
        return TestSupport.page(main, "document.documentElement.innerHTML");
    }

    static AbstractButton button(Container c, String text) {
        // This matches the whole text, whereas TestSupport.find(Container, String) matches only a
        // prefix.
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    static JDialog options() throws Exception {
        edt(() -> {
            // findWindow counts only dialogs that are showing. A dialog that an earlier test hid
            // with setVisible(false) is therefore shown again through showOptions.
            if (TestSupport.findWindow(JDialog.class, "Options") == null) {
                main.showOptions();
            }
        });
        // Null when the dialog is not showing within 30 s.
        return waitForWindow(JDialog.class, "Options");
    }

    static AbstractButton button(int i) {
        // Reads the i-th child of the prompts panel. The tests use indexes 0 to 2, and any child
        // that is not a button throws on the cast.
        return (AbstractButton) ai.getPromptsPanel().getComponent(i);
    }

    static List<String> contexts(XLIFFUnit u) {
        List<String> list = new ArrayList<>();
        // A unit without a context group yields an empty list, which test 2 expects.
        if (!u.getContextGroups().isEmpty()) {
            for (DefaultXMLElement c : u.getContextGroups().get(0).getContexts()) {
                // Each entry has the form "type: text", for example "user: Translate into German:
                // see you".
                list.add(c.getAttribute("context-type") + ": " + c.getText());
            }
        }
        return list;
    }

    @Test
    @Order(1)
    void promptButtonWithoutTargetAsksForPhrase() throws Exception {
        AppPreferences.licenseActivation = 1;
        // The click opens a modal Input dialog, so it is queued with invokeLater. With
        // invokeAndWait the call would block until the dialog closed, and answer could never reach
        // it.
        SwingUtilities.invokeLater(() -> button(1).doClick());
        answer(JDialog.class, "Input", null);
        // An empty call on the event thread returns only after the events queued before it,
        // including the handling of Cancel, have run.
        edt(() -> null);
        assertNull(ai.getMyPhrase());
        // After Cancel, no user message may appear on the page.
        assertFalse(page().contains("id=\"user\""));
        SwingUtilities.invokeLater(() -> button(1).doClick());
        answer(JDialog.class, "Input", "guten Tag");
        assertTrue(waitFor(() -> page().contains("<strong>guten Tag</strong>")), page());
        assertEquals("Focus", main.getCurrentCardName());
    }

    @Test
    @Order(2)
    void withoutLicenceNoAIJobSendsAnything() throws Exception {
        // Without a licence, each of the three jobs below must report the licence message and send
        // nothing.
        AppPreferences.licenseActivation = 0;
        XLIFFUnit u = input(main, "good morning");
        edt(() -> {
            button(1).doClick();
            main.getResourceView().translateAI("good morning");
            ai.learn("List words on:", "food");
        });
        // Three messages split the page into four pieces. The limit of -1 keeps the trailing piece
        // even when it is empty.
        assertTrue(waitFor(() -> page().split("license isn't activated", -1).length == 4), page());
        assertFalse(page().contains("id=\"user\""));
        assertEquals(List.of(), contexts(u));
    }

    @Test
    @Order(3)
    void promptButtonChatShowsOnFocusAndStaysWithItsUnit() throws Exception {
        AppPreferences.licenseActivation = 1;
        XLIFFUnit u = input(main, "good evening");
        // This first save leaves no pending change, so the ai context written by the second save
        // comes from the exchange.
        edt(() -> main.getProjectView().getProject().saveProject(false));
        edt(() -> button(1).doClick());
        // One context for the user prompt and one for the reply.
        assertTrue(waitFor(() -> contexts(u).size() == 2));
        assertEquals(List.of("user: Explain the grammar in German of this English phrase: good evening",
                "ai: **good evening**\n\nExplain the grammar in German of this English phrase."), contexts(u));
        // The exchange counts as a change: saving (as the exit does) writes it.
        edt(() -> main.getProjectView().getProject().saveProject(false));
        assertTrue(Files.readString(Path.of(AppPreferences.currentProject)).contains("context-type=\"ai\""));
        assertTrue(waitFor(() -> page().contains("<strong>good evening</strong>")), page());
        // Moving to a new unit must clear its chat from the page, and editing the old unit by its
        // "#id" link must show that chat again.
        input(main, "good night");
        assertTrue(waitFor(() -> !page().contains("good evening")), page());
        edt(() -> main.getProjectView().getProject().edit("#" + u.getId()));
        assertTrue(waitFor(() -> page().contains("<strong>good evening</strong>")), page());
    }

    @Test
    @Order(4)
    void selectionInMemoryPaneIsTranslated() throws Exception {
        AppPreferences.licenseActivation = 1;
        input(main, "good luck");
        JDialog options = options();
        // The combo box is picked by its third item, because Options can hold other combo boxes.
        edt(() -> find(options, JComboBox.class, b -> b.getItemCount() > 2
                && "Automatic on selection".equals(b.getItemAt(2))).setSelectedIndex(2));
        assertEquals(2, AppPreferences.chatGPTAction);
        JTextPane pane = main.getProjectView().getProjectPane();
        // A plain selection followed by a release is translated at once.
        select(pane, "luck", 0);
        assertTrue(waitFor(() -> page().contains("German: luck")), page());
        // With the shortcut key held, selections collect until the next click.
        select(pane, "good", Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        select(pane, "luck", Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        // A click without modifiers ends the collection and sends the gathered words joined by ";
        // ".
        edt(() -> pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
        assertTrue(waitFor(() -> page().contains("German: good; luck")), page());
        // The dialog is hidden and the action reset so that later tests do not translate on
        // selection.
        edt(() -> options.setVisible(false));
        AppPreferences.chatGPTAction = 0;
    }

    static void select(JTextPane pane, String word, int modifiers) throws Exception {
        // This waits for the previous request to end. Test 8 shows that prompts arriving during a
        // running request are ignored.
        waitFor(() -> !ai.isChatInProgress());
        edt(() -> {
            // Selects the first occurrence of the word. The release event that follows is what the
            // pane's mouse handling reacts to; setting a selection alone dispatches no mouse
            // event.
            String text = pane.getDocument().getText(0, pane.getDocument().getLength());
            int i = text.indexOf(word);
            pane.select(i, i + word.length());
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, 0, modifiers, 1, 1, 1, false, MouseEvent.BUTTON1));
        });
    }

    @Test
    @Order(5)
    void editedPromptIsKeptAndTitlesTheButton() throws Exception {
        AppPreferences.licenseActivation = 1;
        JDialog options = options();
        // The checkbox that switches the prompt buttons into edit mode.
        AbstractButton box = button(options, "Edit prompts");
        edt(() -> box.setSelected(true));
        // In edit mode the page explains the placeholders with their current values.
        assertTrue(waitFor(() -> page().contains("{2} = German")), page());
        SwingUtilities.invokeLater(() -> button(2).doClick());
        // The asterisked words give the title: "*idioms* *with*" becomes "Idiomswith". A prompt
        // without asterisks, like the second one, is titled by its first word, "Describe".
        answer(PromptEditor.class, "Edit prompt", "Give {1} *idioms* *with* {2} meanings of:");
        assertTrue(waitFor(() -> "Idiomswith".equals(button(2).getText())));
        // The text is kept exactly as typed, in the preference of the third button.
        assertEquals("Give {1} *idioms* *with* {2} meanings of:", AppPreferences.chatGPTPromptM2);
        SwingUtilities.invokeLater(() -> button(2).doClick());
        answer(PromptEditor.class, "Edit prompt", "Describe {1} words into {2} and Spanish:");
        assertTrue(waitFor(() -> "Describe".equals(button(2).getText())));
        edt(() -> box.setSelected(false));
        edt(() -> options.setVisible(false));
        // Out of edit mode the button sends its prompt, languages in place; the answer's two lines
        // stay two lines on the page.
        edt(() -> button(2).doClick());
        // The backreference \1 makes the German and Spanish lines carry the same text, and (?s)
        // lets . match across lines.
        assertTrue(waitFor(() -> page().matches("(?s).*German: ([^<]+)<br>Spanish: \\1</p>.*")), page());
    }

    @Test
    @Order(6)
    void refreshSendsPhraseAgainAndNewChatEmptiesPage() throws Exception {
        AppPreferences.licenseActivation = 1;
        XLIFFUnit u = input(main, "see you");
        // Refresh in the target toolbar sends the current unit's phrase again.
        edt(() -> button(main.getTargetView().getToolBar(), "Refresh").doClick());
        assertTrue(waitFor(() -> contexts(u).size() == 2));
        assertEquals("user: Translate into German: see you", contexts(u).get(0));
        assertTrue(waitFor(() -> page().contains("German: see you")), page());
        // The item is looked up in the popup menu of the action menu, where it sits.
        edt(() -> button(main.getWorkflowView().getActionMenu().getPopupMenu(), "New chat").doClick());
        assertTrue(waitFor(() -> !page().contains("see you")), page());
    }

    @Test
    @Order(7)
    void keyOfCheckAPIKeyIsSentAndRefusalGoesToErrorHandling() throws Exception {
        AppPreferences.licenseActivation = 1;
        input(main, "thank you");
        // With the key cleared, checkAPIKey asks for it in a modal dialog, which is why the call
        // is queued.
        AppPreferences.chatGPTAPIKey = "";
        AppPreferences.chatGPTAPIKeyTrail = "";
        SwingUtilities.invokeLater(() -> main.checkAPIKey());
        answer(JDialog.class, "API Key", KEY);
        // The full key is typed and its last four characters are kept as the trail: KEY ends in
        // "wxyz".
        assertTrue(waitFor(() -> AppPreferences.chatGPTAPIKeyTrail.equals("wxyz")));
        edt(() -> button(0).doClick());
        assertTrue(waitFor(() -> page().contains("German: thank you")), page());
        // A refused key: the API's message shows and the error handling empties the clipboard that
        // receives the targets.
        AppPreferences.chatGPTAPIKeyTrail = "zzzz";
        AppPreferences.clipboardTargetSegment = true;
        // The clipboard is first set to "before" so that its emptying can be seen.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("before"), null);
        waitFor(() -> !ai.isChatInProgress());
        edt(() -> button(0).doClick());
        assertTrue(waitFor(() -> page().contains("Incorrect API key provided: sk-t")), page());
        assertTrue(waitFor(() -> "".equals(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor))));
        // The working trail is put back for the later tests.
        AppPreferences.chatGPTAPIKeyTrail = "wxyz";
        // A text size change restyles the chat page.
        JDialog options = options();
        JLabel label = find(options, JLabel.class, l -> "Learn text:".equals(l.getText()));
        Container grid = label.getParent();
        // The slider is the component right after the "Learn text:" label in the same parent.
        JSlider slider = (JSlider) grid.getComponent(java.util.Arrays.asList(grid.getComponents()).indexOf(label) + 1);
        edt(() -> slider.setValue(30));
        assertTrue(waitFor(() -> page().contains("font-size: 30px")), page());
    }

    @Test
    @Order(8)
    void whileOneRequestRunsOtherPromptsAreIgnoredAndItsReplyShows() throws Exception {
        AppPreferences.licenseActivation = 1;
        // Waits for the program to be idle, so that the first prompt starts a new request.
        waitFor(() -> !ai.isChatInProgress());
        // All in one event-thread turn, before the first request's worker has started.
        edt(() -> {
            ai.promptChat("Translate into German: first try");
            ai.promptChat("Translate into German: second try");
            ai.learn("List words on:", "food");
        });
        // Only the first prompt's reply shows; the second prompt and the learn job are dropped.
        assertTrue(waitFor(() -> page().contains("<p>German: first try</p>")), page());
        assertFalse(page().contains("second try"), page());
    }
}
