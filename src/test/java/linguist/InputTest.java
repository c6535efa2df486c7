/*
 * End-to-end tests of how the running program takes in text. A local AI stub is started once and
 * the program is launched against it. Each test then feeds text through the system clipboard or a
 * native mouse selection and watches the session's units grow. The helpers read units and the
 * current unit on the event thread, wait for a unit count, or check that no unit arrives within a
 * fixed time. All tests share one program and one session, so each counts from the number of units
 * it sees at its start, not from fixed indices.
 */
package linguist;

import static linguist.TestSupport.edt;
import static linguist.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeInputEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.mouse.NativeMouseEvent;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.net.ServerSocket;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.AbstractButton;
import linguist.xliff.XLIFFUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InputTest {

    /**
     * The one program window every test drives; units from earlier tests stay in its session.
     */
    static MainView m;
    static Process ai;
    static String aiUrl;

    @BeforeAll
    static void start() throws Exception {
        // The stub listens on a free port; the URL built from it is put back into the preferences
        // before each test.
        int port = TestSupport.freePort();
        ai = TestSupport.startStub("AIServer", port);
        aiUrl = "http://127.0.0.1:" + port + "/v1";
        m = TestSupport.startProgram();
    }

    @AfterAll
    static void stop() {
        ai.destroy();
    }

    @BeforeEach
    void settings() {
        // Reset before every test because tests change these statics: one points the AI URL at a
        // silent socket, another at a closed port, and one lowers memoryLimit to 2.
        AppPreferences.aiApiUrl = aiUrl;
        AppPreferences.licenseActivation = 1;
        AppPreferences.segmentation = Options.sentenceSeg;
        AppPreferences.memoryLimit = 10;
        AppPreferences.chatGPTAction = 0;
        AppPreferences.speakTTS = 3;
    }

    /** Copies text as another program would and presses the copy shortcut. */
    static void copy(String text) throws Exception {
        edt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null));
        // The clipboard is set on the event thread first, so the handler reads the new text when
        // it gets this left-Ctrl+C press. The event goes straight to the handler's listener
        // instead of through the native hook.
        m.getResourceView().getClipboardHandler().keyListener.nativeKeyPressed(new NativeKeyEvent(
                NativeKeyEvent.NATIVE_KEY_PRESSED, NativeInputEvent.CTRL_L_MASK, 0, NativeKeyEvent.VC_C,
                NativeKeyEvent.CHAR_UNDEFINED));
    }

    static List<XLIFFUnit> units() throws Exception {
        // A copy taken on the event thread, so a caller's list does not change while new input
        // arrives.
        return edt(() -> List.copyOf(m.getProjectView().getProject().getXLIFF().getAllUnits()));
    }

    static XLIFFUnit current() throws Exception {
        return edt(() -> m.getWorkflowView().getWorkflowManager().getWorkflow().getCheckTransUnit());
    }

    static void waitUnits(int n) throws Exception {
        assertTrue(waitFor(() -> units().size() == n));
    }

    /** Whether no new unit arrives within the time an input takes. */
    static boolean nothingAdded(int before) throws Exception {
        // Fixed 600 ms wait; a unit that arrives later than this is not caught.
        Thread.sleep(600);
        return units().size() == before;
    }

    /**
     * back counts from the end: last(1) is the newest unit's source, last(2) the one before it.
     */
    static String last(int back) throws Exception {
        List<XLIFFUnit> all = units();
        return all.get(all.size() - back).getSourceText();
    }

    @Test
    void segmentationSplitsBySentenceParagraphOrNotAtAll() {
        // The object is made in paragraph mode, but the setting from @BeforeEach (sentence mode)
        // wins, so the first split gives three trimmed sentences. Paragraph mode splits only at
        // the blank line. No segmentation keeps the inner newlines and spaces but drops the
        // trailing space.
        Segmentation seg = new Segmentation(null, Options.paragraphSeg);
        String text = "Hello world. How are you?\n\n  Fine, thanks. ";
        assertEquals(List.of("Hello world.", "How are you?", "Fine, thanks."), seg.split(text));
        AppPreferences.segmentation = Options.paragraphSeg;
        assertEquals(List.of("Hello world. How are you?", "Fine, thanks."), seg.split(text));
        AppPreferences.segmentation = Options.noSegmentation;
        assertEquals(List.of("Hello world. How are you?\n\n  Fine, thanks."), seg.split(text));
        // An unknown setting falls back to the mode the Segmentation was made with.
        AppPreferences.segmentation = "";
        assertEquals(List.of("Hello world. How are you?", "Fine, thanks."), seg.split(text));
        assertEquals(List.of(), seg.split(" \n "));
    }

    @Test
    void copiedTextBecomesAtMostMemoryLimitNewPhrases() throws Exception {
        // With a limit of 2, "One. Two. Three." yields only "One." and "Two."; nothingAdded
        // confirms that "Three." never arrives.
        AppPreferences.memoryLimit = 2;
        int before = units().size();
        copy("One. Two. Three.");
        waitUnits(before + 2);
        assertTrue(nothingAdded(before + 2));
        XLIFFUnit first = units().get(before);
        assertEquals("One.", first.getSourceText());
        assertEquals("Two.", last(1));
        assertTrue(first.getDate() > 0);
        // The first new phrase becomes the checked unit, and the Memory card shows it.
        assertEquals(first, current());
        assertEquals("Memory", m.getCurrentCardName());
        assertTrue(edt(() -> m.getProjectView().getProjectPane().getText()).contains("One."));
    }

    @Test
    void selectionIsInputOnlyInInputBySelection() throws Exception {
        // comboInput is private, so it is read by reflection; index 1 makes selections count as
        // input and index 0 stops that, as the two steps below check.
        java.lang.reflect.Field f = MainView.class.getDeclaredField("comboInput");
        f.setAccessible(true);
        JComboBox<?> combo = (JComboBox<?>) f.get(m);
        edt(() -> combo.setSelectedIndex(1));
        int before = units().size();
        select("Selected outside.");
        waitUnits(before + 1);
        assertEquals("Selected outside.", last(1));
        edt(() -> combo.setSelectedIndex(0));
        select("Selected again.");
        assertTrue(nothingAdded(before + 1));
    }

    /** Selects text in another program: a real mouse drag outside the program's windows. */
    static void select(String text) throws Exception {
        edt(() -> Toolkit.getDefaultToolkit().getSystemSelection().setContents(new StringSelection(text), null));
        java.awt.Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // A point near the bottom-right of the screen, dragged 100 pixels to the right while
        // button 1 is held.
        int x = d.width - 200, y = d.height - 20;
        GlobalScreen.postNativeEvent(new NativeMouseEvent(NativeMouseEvent.NATIVE_MOUSE_MOVED, 0, x, y, 0));
        GlobalScreen.postNativeEvent(new NativeMouseEvent(NativeMouseEvent.NATIVE_MOUSE_PRESSED, 0, x, y, 1, NativeMouseEvent.BUTTON1));
        GlobalScreen.postNativeEvent(new NativeMouseEvent(NativeMouseEvent.NATIVE_MOUSE_DRAGGED, NativeInputEvent.BUTTON1_MASK, x + 100, y, 0));
        GlobalScreen.postNativeEvent(new NativeMouseEvent(NativeMouseEvent.NATIVE_MOUSE_RELEASED, 0, x + 100, y, 1, NativeMouseEvent.BUTTON1));
    }

    @Test
    void pauseInputStopsInputAndTheAIConnectionUntilChosenAgain() throws Exception {
        // This socket accepts the AI request but never answers, so the chat stays in progress
        // until the pause ends it.
        try (ServerSocket silent = new ServerSocket(0)) {
            AppPreferences.aiApiUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/v1";
            AppPreferences.chatGPTAction = 1;
            int before = units().size();
            copy("Wait here. And here.");
            waitUnits(before + 2);
            silent.setSoTimeout(30000);
            silent.accept();
            assertTrue(waitFor(() -> m.getResourceView().getAIResource().isChatInProgress()));
            AbstractButton pause = TestSupport.menu(m, "Action", "Pause input");
            edt(() -> pause.doClick());
            assertTrue(waitFor(() -> !m.getResourceView().getAIResource().isChatInProgress()));
            // Pausing also turns on spaced repetition.
            assertTrue(AppPreferences.repetitionSpaced);
            // Neither the next new phrase is sent nor copied text taken.
            AppPreferences.chatGPTAction = 0;
            copy("Not taken.");
            assertTrue(nothingAdded(before + 2));
            // After the pause the current unit stays on the first of the two phrases.
            assertEquals(units().get(before), current());
            edt(() -> pause.doClick());
            // Checked here, since the cut request's error may show on the Focus card after the pause.
            assertEquals("Memory", m.getCurrentCardName());
            copy("Taken again.");
            waitUnits(before + 3);
        }
    }

    @Test
    void targetsGoToTheClipboardAndAreNotTakenBack() throws Exception {
        clickCopyTargets();
        AppPreferences.chatGPTAction = 1;
        int before = units().size();
        copy("Good day.");
        waitUnits(before + 1);
        // With chatGPTAction 1 the stub fills the target, and the target then goes to the
        // clipboard. Copying that same text adds no unit.
        assertTrue(waitFor(() -> !unit(before).getTargetText().isEmpty()));
        String target = unit(before).getTargetText();
        assertTrue(waitFor(() -> target.equals(clipboard())));
        copy(target);
        assertTrue(nothingAdded(before + 1));
        // Nothing goes while the transfer is held.
        Workflow.holdClipboardTransfer = true;
        try {
            copy("Good night.");
            waitUnits(before + 2);
            assertTrue(waitFor(() -> !unit(before + 1).getTargetText().isEmpty()));
            Thread.sleep(300);
            assertEquals("Good night.", clipboard());
        } finally {
            Workflow.holdClipboardTransfer = false;
            // The second click switches the copy-to-clipboard option off again for later tests.
            clickCopyTargets();
        }
    }

    @Test
    void automaticPromptSendsEachNewPhraseAndMovesOnAfterAnError() throws Exception {
        AppPreferences.chatGPTAction = 1;
        int before = units().size();
        copy("Alpha. Beta.");
        waitUnits(before + 2);
        assertTrue(waitFor(() -> !unit(before + 1).getTargetText().isEmpty()));
        // The stub's reply contains the phrase it was sent.
        assertTrue(unit(before).getTargetText().contains("Alpha."));
        assertTrue(unit(before + 1).getTargetText().contains("Beta."));
        // The socket closes at the end of the try, so this port refuses connections. The request
        // for "Gamma." fails, yet the workflow moves on to "Delta." and leaves Gamma's target
        // empty.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppPreferences.aiApiUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/v1";
        }
        copy("Gamma. Delta.");
        waitUnits(before + 4);
        XLIFFUnit delta = unit(before + 3);
        assertTrue(waitFor(() -> current() == delta));
        assertEquals("", unit(before + 2).getTargetText());
    }

    static void clickCopyTargets() throws Exception {
        AbstractButton item = TestSupport.menu(m, "Session", "Copy target segments to clipboard");
        edt(() -> item.doClick());
    }

    static XLIFFUnit unit(int i) throws Exception {
        return units().get(i);
    }

    static String clipboard() throws Exception {
        return edt(() -> (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }
}
