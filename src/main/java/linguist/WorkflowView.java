package linguist;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import linguist.ai.AIResource;

/**
 * Moves through the session's units and holds the Action menu.
 */
public class WorkflowView {

    private final MainView topui;
    private final WorkflowManager manager;
    private JMenu actionMenu;
    private Timer nextTimer;

    public WorkflowView(MainView topui) {
        this.topui = topui;
        manager = new WorkflowManager(topui);
    }

    public WorkflowManager getWorkflowManager() {
        return manager;
    }

    private Project project() {
        return topui.getProjectView().getProject();
    }

    public void next() {
        Project p = project();
        if (p != null) {
            p.nextTUS();
        }
    }

    public void previous() {
        Project p = project();
        if (p != null) {
            p.previousTUS();
        }
    }

    /** Moves to the next unit, from the last back to the first. */
    public void flashNext() {
        Project p = project();
        if (p != null && !p.nextTUS()) {
            p.setStatusForUnit(0);
        }
    }

    /**
     * Moves on to the next new phrase of the last input and prompts the AI for it, once the AI
     * has ended the request in progress (e.g. one just stopped); nothing while input is paused.
     */
    public void autoAINext() {
        if (nextTimer != null) {
            return;
        }
        nextTimer = new Timer(100, e -> {
            AIResource ai = topui.getResourceView().getAIResource();
            if (ai != null && ai.isChatInProgress()) {
                return;
            }
            nextTimer.stop();
            nextTimer = null;
            Workflow w = manager.getWorkflow();
            if (ai != null && w != null && !topui.isMouseSelectionPaused()) {
                w.promptNext();
            }
        });
        nextTimer.start();
    }

    public JMenu getActionMenu() {
        if (actionMenu != null) {
            return actionMenu;
        }
        ProjectView pv = topui.getProjectView();
        actionMenu = new JMenu("Action");
        actionMenu.add(new JMenuItem(pv.nextAction));
        actionMenu.add(new JMenuItem(pv.previousAction));
        actionMenu.addSeparator();
        JCheckBoxMenuItem pause = new JCheckBoxMenuItem("Pause input");
        pause.addActionListener(e -> {
            topui.pauseMouseSelection();
            pause.setSelected(topui.isMouseSelectionPaused());
        });
        actionMenu.add(pause);
        actionMenu.add(item("New chat", () -> topui.getResourceView().getAIResource().newChat()));
        actionMenu.add(item("Voice prompt", () -> topui.getResourceView().getAIResource().voicePrompt(-1)));
        actionMenu.addSeparator();
        actionMenu.add(item("Find...", this::find));
        actionMenu.add(item("Find duplicates", () -> {
            if (project() != null) {
                pv.searchCurrentDuplicates();
            }
        }));
        actionMenu.addSeparator();
        actionMenu.add(item("Export...", () -> pv.exportProjectAs(0)));
        actionMenu.add(item("Print", () -> topui.printTextComponent()));
        return actionMenu;
    }

    private static JMenuItem item(String text, Runnable r) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(e -> r.run());
        return item;
    }

    /**
     * One field: a number goes to that phrase, "a-b" views a range (phrases counted from 1, as
     * the number is), other text searches the memory and the resources; the Memory card shows
     * the phrases found with the look-up's links.
     */
    private void find() {
        Object o = JOptionPane.showInputDialog(topui, "Phrase number, range (a-b) or text:", "Find",
                JOptionPane.QUESTION_MESSAGE);
        String s = o == null ? "" : o.toString().strip();
        ProjectView pv = topui.getProjectView();
        if (s.isEmpty() || project() == null) {
            return;
        }
        if (s.matches("\\d+")) {
            topui.showCard("Memory");
            pv.goToTU(s);
        } else if (s.matches("[1-9]\\d{0,8}\\s*-\\s*[1-9]\\d{0,8}")) {
            topui.showCard("Memory");
            String[] ab = s.split("\\s*-\\s*");
            pv.viewRange((Integer.parseInt(ab[0]) - 1) + "-" + (Integer.parseInt(ab[1]) - 1));
        } else {
            pv.searchEntry(s, null, 1);
            topui.getResourceView().lookUpResource(s);
            topui.showCard("Memory");
        }
    }
}
