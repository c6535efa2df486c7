package linguist;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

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
        final MainView view = mainView;
        // View > Click to hide: a click in another program takes the focus from the program's
        // windows (no opposite window) and minimises the window. ProjectView turns it off while a
        // file chooser of the system is open.
        view.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                if (AppPreferences.clickToHide && e.getOppositeWindow() == null && view.isDisplayable()) {
                    view.setExtendedState(view.getExtendedState() | Frame.ICONIFIED);
                }
            }
        });
        loader.setTopUI(mainView);
        mainView.setResourceLoader(loader);
        mainView.startSession();
        mainView.checkAPIKey();
        // The licence check reports on the Focus card, which the AI resource builds in the
        // background, so it starts once that card exists.
        new Timer(50, e -> {
            if (view.getResourceView().getAIResource().getFocusPane() != null) {
                ((Timer) e.getSource()).stop();
                view.activateLicense();
            }
        }).start();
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
