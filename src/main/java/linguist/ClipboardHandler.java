package linguist;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeHookException;
import com.github.kwhat.jnativehook.NativeInputEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;
import com.github.kwhat.jnativehook.mouse.NativeMouseEvent;
import com.github.kwhat.jnativehook.mouse.NativeMouseInputListener;

/**
 * Takes the text the user copies (copy shortcut anywhere on the desktop) or, in input by
 * selection, selects with the mouse outside the program's windows (X11 primary selection), and
 * hands it to the current workflow as new source text.
 */
public class ClipboardHandler {

    /** Time for the other program to fill the clipboard or selection, in ms. */
    private static final int READ_DELAY = 200;
    // Kept here so the level set on it is not lost when the logger is collected.
    private static final Logger HOOK_LOGGER = Logger.getLogger(GlobalScreen.class.getPackage().getName());
    private static boolean hookRegistered = false;

    private final MainView topui;
    private volatile boolean paused = false;
    private volatile boolean sensitive = false;
    private volatile String ownText;
    private String lastSelection;
    private boolean keyListenerAdded = false;
    private boolean mouseListenersAdded = false;

    final NativeKeyListener keyListener = new NativeKeyListener() {
        @Override
        public void nativeKeyPressed(NativeKeyEvent e) {
            int mask = AppPreferences.operatingSystem == 1 ? NativeInputEvent.META_MASK : NativeInputEvent.CTRL_MASK;
            if (e.getKeyCode() == NativeKeyEvent.VC_C && (e.getModifiers() & mask) != 0) {
                readLater(false);
            }
        }
    };

    private final NativeMouseInputListener mouseListener = new NativeMouseInputListener() {
        private boolean dragged = false;
        private boolean pressedOutside = false;

        @Override
        public void nativeMousePressed(NativeMouseEvent e) {
            dragged = false;
            pressedOutside = outside(e);
        }

        @Override
        public void nativeMouseDragged(NativeMouseEvent e) {
            dragged = true;
        }

        @Override
        public void nativeMouseReleased(NativeMouseEvent e) {
            if (dragged) {
                dragged = false;
                if (pressedOutside && outside(e)) {
                    readLater(true);
                }
            }
        }

        @Override
        public void nativeMouseClicked(NativeMouseEvent e) {
            if (e.getClickCount() == 2 && outside(e)) {
                readLater(true);
            }
        }
    };

    public ClipboardHandler(MainView topui) {
        this.topui = topui;
        if (registerHook()) {
            GlobalScreen.addNativeKeyListener(keyListener);
            keyListenerAdded = true;
            if (AppPreferences.inputMethod == 1) {
                addNativeMouseListeners();
            }
        }
    }

    /**
     * Whether the event is outside the program's windows: the mouse left them (MainView tracks
     * that), or the point lies in none of them, as when the mouse never entered them.
     */
    private boolean outside(NativeMouseEvent e) {
        if (topui.mouseLeft()) {
            return true;
        }
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getBounds().contains(e.getX(), e.getY())) {
                return false;
            }
        }
        return true;
    }

    private static synchronized boolean registerHook() {
        if (!hookRegistered) {
            HOOK_LOGGER.setLevel(Level.WARNING);
            HOOK_LOGGER.setUseParentHandlers(false);
            try {
                GlobalScreen.registerNativeHook();
                hookRegistered = true;
            } catch (NativeHookException | LinkageError ex) {
                Logger.getLogger(ClipboardHandler.class.getName()).log(Level.WARNING,
                        "No desktop-wide key and mouse listening: " + ex.getMessage());
            }
        }
        return hookRegistered;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause(boolean pause) {
        paused = pause;
    }

    void setSensitive(boolean b) {
        sensitive = b;
    }

    /** Text the program put on the clipboard itself; it is not taken as input. */
    void setOwnText(String s) {
        ownText = s;
    }

    public void addNativeMouseListeners() {
        if (hookRegistered && !mouseListenersAdded) {
            GlobalScreen.addNativeMouseListener(mouseListener);
            GlobalScreen.addNativeMouseMotionListener(mouseListener);
            mouseListenersAdded = true;
        }
    }

    public void removeNativeMouseListeners() {
        if (mouseListenersAdded) {
            GlobalScreen.removeNativeMouseListener(mouseListener);
            GlobalScreen.removeNativeMouseMotionListener(mouseListener);
            mouseListenersAdded = false;
        }
    }

    public void removeNativeKeyListener() {
        if (keyListenerAdded) {
            GlobalScreen.removeNativeKeyListener(keyListener);
            keyListenerAdded = false;
        }
    }

    /**
     * Reads the clipboard, or the primary selection, a moment later on the event thread.
     */
    private void readLater(boolean selection) {
        if (paused || !sensitive) {
            return;
        }
        Timer timer = new Timer(READ_DELAY, e -> read(selection));
        timer.setRepeats(false);
        timer.start();
    }

    private void read(boolean selection) {
        Clipboard cb = selection ? Toolkit.getDefaultToolkit().getSystemSelection()
                : Toolkit.getDefaultToolkit().getSystemClipboard();
        if (cb == null) {
            return;
        }
        String text;
        try {
            text = (String) cb.getData(DataFlavor.stringFlavor);
        } catch (Exception ex) {
            // busy, empty or not text
            return;
        }
        if (text == null || text.trim().isEmpty() || paused || !sensitive || text.equals(ownText)) {
            return;
        }
        if (selection) {
            // A drag that selects nothing (moving a window) leaves the old selection in place.
            if (text.equals(lastSelection)) {
                return;
            }
            lastSelection = text;
        }
        // The timer runs this on the event thread.
        Workflow flow = topui.getWorkflowView().getWorkflowManager().getWorkflow();
        if (flow != null) {
            flow.setSource(text, true);
        }
    }
}
