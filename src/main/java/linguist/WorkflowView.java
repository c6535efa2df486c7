package linguist;

import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import linguist.xliff.XLIFFUnit;

/**
 * Moves through the session's units and holds the Action menu.
 */
public class WorkflowView {

    private final MainView topui;
    private final WorkflowManager manager;
    private JMenu actionMenu;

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

    /** Moves to the next unit in view that has no target yet and prompts the AI for it. */
    public void autoAINext() {
        Project p = project();
        Workflow w = manager.getWorkflow();
        if (p == null || w == null) {
            return;
        }
        List<XLIFFUnit> units = p.getXLIFF().getView().getUnitsInView();
        for (int i = units.indexOf(w.getCheckTransUnit()) + 1; i < units.size(); i++) {
            XLIFFUnit u = units.get(i);
            if (u.getTargetText().isEmpty()) {
                p.edit("#" + u.getId(), i);
                topui.getResourceView().getAIResource().automaticPrompt(u.getSourceText(), 0);
                return;
            }
        }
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
        actionMenu.add(item("Pause input", () -> topui.pauseMouseSelection()));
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
