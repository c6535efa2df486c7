package linguist;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import linguist.ui.KodoTabbedPaneUI;

/**
 * The "Resources" card: the resources' tabs. It joins MainView's cards when its first tab is
 * added, so the Memory card stays the one shown at start.
 */
public class TabView extends JPanel {

    private static final String CARD = "Resources";

    private final MainView topui;
    private final JTabbedPane tabs;

    public TabView(MainView topui) {
        this.topui = topui;
        setLayout(new BorderLayout());
        tabs = new JTabbedPane();
        tabs.setUI(new KodoTabbedPaneUI());
        add(tabs, BorderLayout.CENTER);
    }

    /**
     * Adds a tab, or puts comp into the tab of that name, and shows it when show is true.
     */
    public void addTab(String name, Component comp, boolean show) {
        if (getParent() == null) {
            topui.addCard(this, CARD);
        }
        int i = tabs.indexOfTab(name);
        if (i == -1) {
            tabs.addTab(name, comp);
        } else if (tabs.getComponentAt(i) != comp) {
            tabs.setComponentAt(i, comp);
        }
        if (show) {
            selectTab(name);
        }
    }

    public void removeTab(Component comp) {
        int i = tabs.indexOfComponent(comp);
        if (i != -1) {
            tabs.removeTabAt(i);
        }
    }

    /**
     * Selects the tab of that name and shows this card; without such a tab, shows MainView's card
     * of that name ("Memory", "Focus").
     */
    public void selectTab(String name) {
        int i = tabs.indexOfTab(name);
        if (i != -1) {
            tabs.setSelectedIndex(i);
            topui.showCard(CARD);
        } else {
            topui.showCard(name);
        }
    }

    /**
     * The selected tab's component, null without tabs.
     */
    public Component getCurrentWindow() {
        return tabs.getSelectedComponent();
    }
}
