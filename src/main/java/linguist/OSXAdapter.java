/*
 * Each setter registers its handler only where the platform supports that action, and each handler
 * reaches the MainView through a no-argument reflective call, so a failing method is printed
 * rather than thrown.
 */
package linguist;

import java.awt.Desktop;
import java.lang.reflect.Method;

/**
 * Routes the macOS application menu's Quit, About and Preferences items to no-argument methods of
 * the main window, through java.awt.Desktop.
 */
public class OSXAdapter {

    public static void setQuitHandler(MainView target, Method handler) {
        if (supported(Desktop.Action.APP_QUIT_HANDLER)) {
            Desktop.getDesktop().setQuitHandler((e, response) -> {
                // Quit goes on after the handler returns, also when invoke has reported a failure.
                invoke(target, handler);
                response.performQuit();
            });
        }
    }

    public static void setAboutHandler(MainView target, Method handler) {
        if (supported(Desktop.Action.APP_ABOUT)) {
            Desktop.getDesktop().setAboutHandler(e -> invoke(target, handler));
        }
    }

    public static void setPreferencesHandler(MainView target, Method handler) {
        if (supported(Desktop.Action.APP_PREFERENCES)) {
            Desktop.getDesktop().setPreferencesHandler(e -> invoke(target, handler));
        }
    }

    private static boolean supported(Desktop.Action action) {
        // isDesktopSupported is checked first because getDesktop throws where the desktop is not
        // supported.
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
    }

    private static void invoke(MainView target, Method handler) {
        try {
            // An exception thrown by the method arrives wrapped as InvocationTargetException and
            // is printed with the other reflection failures.
            handler.invoke(target);
        } catch (ReflectiveOperationException ex) {
            System.err.println("Cannot call " + handler.getName() + ": " + ex);
        }
    }
}
