package linguist;

import javax.swing.SwingUtilities;

/**
 * Starts the program.
 */
public class MainClass {

    private static MainView mainView;

    public static void main(String[] args) {
        AppPreferences.loadPreferences();
        KeyPreferences.loadKeyPreferences();
        SwingUtilities.invokeLater(MainClass::start);
    }

    private static void start() {
        ResourceLoader loader = new ResourceLoader();
        mainView = new MainView();
        loader.setTopUI(mainView);
        mainView.setResourceLoader(loader);
        mainView.startSession();
        mainView.checkAPIKey();
        mainView.activateLicense();
    }

    /**
     * Saves as on exit, disposes the window and starts again in the same process.
     */
    public static void restart() {
        mainView.exitApplication();
        mainView.dispose();
        SwingUtilities.invokeLater(MainClass::start);
    }
}
