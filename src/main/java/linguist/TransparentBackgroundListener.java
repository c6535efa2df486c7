package linguist;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Refreshes the captured desktop behind a translucent main window when the window gets the focus
 * back, since the desktop may have changed meanwhile. Windows with a background image file keep
 * their image.
 */
public class TransparentBackgroundListener extends WindowAdapter {

    private final MainView mainView;

    public TransparentBackgroundListener(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void windowGainedFocus(WindowEvent e) {
        if (AppPreferences.alpha != -1 && (AppPreferences.tBackgroundIm == null || AppPreferences.tBackgroundIm.isEmpty())) {
            mainView.setDesktopBackground(true);
        }
    }
}
