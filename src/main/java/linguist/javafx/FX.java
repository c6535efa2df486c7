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
        started = true;
    }
}
