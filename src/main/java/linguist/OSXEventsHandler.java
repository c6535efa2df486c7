package linguist;

import java.awt.Desktop;
import java.awt.event.WindowEvent;

/**
 * Connects the macOS application menu to the main window: About shows the about dialog,
 * Preferences the settings, and Quit closes the window as the Exit item does, which saves the
 * session and preferences before the process ends.
 */
public class OSXEventsHandler {

    public OSXEventsHandler(MainView mainView) {
        if (!Desktop.isDesktopSupported()) {
            return;
        }
        Desktop desktop = Desktop.getDesktop();
        if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            desktop.setAboutHandler(e -> mainView.showAbout());
        }
        if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
            desktop.setPreferencesHandler(e -> mainView.showOptions());
        }
        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            desktop.setQuitHandler((e, response) -> {
                // The window listener saves and ends the process.
                mainView.dispatchEvent(new WindowEvent(mainView, WindowEvent.WINDOW_CLOSING));
                response.performQuit();
            });
        }
    }
}
