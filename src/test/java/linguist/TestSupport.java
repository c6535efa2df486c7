package linguist;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import linguist.xliff.XLIFFUnit;

/**
 * Shared test helpers: the program started as MainClass starts it, the event thread, waiting and
 * the stand-ins of stubs/. Each test class runs in its own JVM (see the pom).
 */
public class TestSupport {

    /** Whether the last startProgram saw the Languages dialog of a first start. */
    public static boolean languagesShown;

    public interface Action {
        void run() throws Exception;
    }

    /** Waits up to 30 s for the condition; an exception counts as not yet. */
    public static boolean waitFor(Callable<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                // not yet
            }
            Thread.sleep(100);
        }
        return false;
    }

    public static <T extends Window> T findWindow(Class<T> type, String title) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()
                    && (title == null || title.equals(((java.awt.Dialog) w).getTitle()))) {
                return type.cast(w);
            }
        }
        return null;
    }

    public static <T extends Window> T waitForWindow(Class<T> type, String title) throws InterruptedException {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> {
            found.set(findWindow(type, title));
            return found.get() != null;
        });
        return found.get();
    }

    public static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    public static void edt(Action a) throws Exception {
        edt(() -> {
            a.run();
            return null;
        });
    }

    /**
     * Starts the program with fresh preferences and a stored API key, as MainClass does, closes the
     * Languages dialog of the first start and returns the main window once its session and its
     * Focus card (built in the background) exist.
     */
    public static MainView startProgram() throws Exception {
        AppPreferences.getPreferences().clear();
        AppPreferences.getPreferences().put("chatGPTAPIKey", "sk-test-key-0123456789abcdef");
        AppPreferences.getPreferences().node("api").put("chatGPTAPIKeyTrail", "wxyz");
        MainClass.main(new String[0]);
        JDialog languages = waitForWindow(JDialog.class, "Languages");
        languagesShown = languages != null;
        if (languages != null) {
            edt(languages::dispose);
        }
        MainView main = waitForWindow(MainView.class, null);
        waitFor(() -> main.getProjectView().getProject() != null
                && main.getProjectView().getProject().getXLIFF() != null
                && main.getResourceView().getAIResource().getFocusPane() != null);
        return main;
    }

    /** Takes the text as new input, as a copy in another program does; returns the current unit. */
    public static XLIFFUnit input(MainView main, String text) throws Exception {
        return edt(() -> {
            Workflow w = main.getWorkflowView().getWorkflowManager().getWorkflow();
            w.setSource(text, true);
            return w.getCheckTransUnit();
        });
    }

    /** Clicks the link of the Memory pane. */
    public static void link(MainView main, String href) throws Exception {
        JTextPane pane = main.getProjectView().getProjectPane();
        edt(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, href)));
    }

    /** Runs the script in the main window's web page (the Focus card) on the JavaFX thread; "" while there is none. */
    public static String page(MainView main, String script) {
        JFXPanel fx = find(main, JFXPanel.class);
        CompletableFuture<String> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(String.valueOf(((WebView) fx.getScene().getRoot()).getEngine().executeScript(script)));
            } catch (RuntimeException e) {
                result.complete("");
            }
        });
        try {
            return result.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return "";
        }
    }

    public static AbstractButton find(Container c, String text) {
        return find(c, AbstractButton.class, b -> b.getText().startsWith(text));
    }

    public static <T> T find(Container c, Class<T> type) {
        return find(c, type, t -> true);
    }

    /** The first component of the type that the test accepts, in menus too. */
    public static <T> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component k : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
            T t = type.isInstance(k) && test.test(type.cast(k)) ? type.cast(k)
                    : k instanceof Container ? find((Container) k, type, test) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Every component of the type inside c. */
    public static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                found.add(type.cast(k));
            }
            if (k instanceof Container) {
                found.addAll(all((Container) k, type));
            }
        }
        return found;
    }

    /** The item of the menu bar's menu whose text begins with item. */
    public static AbstractButton menu(MainView main, String menu, String item) {
        return find((JMenu) find(main.getJMenuBar(), menu), item);
    }

    /** Presses the key in the component as its key listeners see it, on the event thread. */
    public static void key(Component c, int key) throws Exception {
        edt(() -> {
            for (KeyListener l : c.getKeyListeners()) {
                l.keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
            }
        });
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts stubs/NAME.java with the port and args and waits until it accepts connections. */
    public static Process startStub(String name, int port, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "stubs/" + name + ".java", Integer.toString(port)));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        waitFor(() -> {
            new Socket("127.0.0.1", port).close();
            return true;
        });
        return p;
    }

    /** Answers the dialog of that title: puts the text in its field and clicks OK, or Cancel for null. */
    public static void answer(Class<? extends Window> type, String title, String text) throws Exception {
        Window d = waitForWindow(type, title);
        edt(() -> {
            if (text != null) {
                find(d, javax.swing.text.JTextComponent.class).setText(text);
            }
            String button = text == null ? "Cancel" : "OK";
            find(d, AbstractButton.class, b -> button.equals(b.getText())).doClick();
        });
    }
}
