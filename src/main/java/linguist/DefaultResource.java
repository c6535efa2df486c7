package linguist;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The plain base of the resources: a name and a view that shows as a tab of the TabView.
 */
public abstract class DefaultResource implements Resource {

    protected MainView topui;
    protected String name;
    protected JComponent view;

    public String getName() {
        return name;
    }

    /**
     * Shows the view as a tab. Resources are made on worker threads, so the tab is added on the
     * event thread.
     */
    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
        if (view != null) {
            onEventThread(() -> topui.getTabView().addTab(name, view, false));
        }
    }

    /**
     * A resource without text to look in finds nothing.
     */
    @Override
    public void search(String key, String rep) {
    }

    @Override
    public void closeResource() {
        if (topui != null && view != null) {
            onEventThread(() -> topui.getTabView().removeTab(view));
        }
    }

    @Override
    public void minusResource() {
        zoom(-1);
    }

    @Override
    public void plusResource() {
        zoom(1);
    }

    private void zoom(int step) {
        Component c = view;
        if (c instanceof JScrollPane) {
            c = ((JScrollPane) c).getViewport().getView();
        }
        if (c != null) {
            Font f = c.getFont();
            c.setFont(f.deriveFont(Math.max(6f, f.getSize2D() + step)));
        }
    }

    protected static void onEventThread(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
