package linguist.javafx;

import javafx.application.Platform;

public class FX {

    private static boolean started = false;

    /**
     * Starts the JavaFX runtime once per process and keeps it running when its windows close, so
     * the web views of a restarted main window still work.
     */
    public static synchronized void initJavaFX() {
        if (started) {
            return;
        }
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException e) {
            // already started elsewhere, e.g. by a JFXPanel
        }
        Platform.setImplicitExit(false);
        // javafx.scene.Node and its helper class initialise each other. Loaded here first, on one
        // thread, they can't deadlock the JavaFX thread building a WebView against the event
        // thread adding a JFXPanel.
        try {
            Class.forName("javafx.scene.Node");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        started = true;
    }
}
