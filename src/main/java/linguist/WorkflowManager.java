package linguist;

import javax.swing.Timer;

import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;

/**
 * Starts the work on a session, writes target edits back into the current unit and saves
 * unsaved changes after a short delay.
 */
public class WorkflowManager {

    /** ms from the first unsaved change to the autosave (read when the manager is made). */
    static int autosaveDelay = 20000;

    public static boolean workflowStarted = false;

    private final MainView topui;
    private final Timer autosaveTimer;
    private int autosaveStatus;

    public WorkflowManager(MainView topui) {
        this.topui = topui;
        autosaveTimer = new Timer(autosaveDelay, e -> topui.getProjectView().saveProject());
        autosaveTimer.setRepeats(false);
    }

    /** The current XLIFF's workflow, or null. */
    public Workflow getWorkflow() {
        Project p = topui.getProjectView().getProject();
        XLIFF x = p != null ? p.getXLIFF() : null;
        return x != null ? x.getWorkflow() : null;
    }

    /** Starts the work at the first unit in view (or shows the empty view). */
    public void start() {
        workflowStarted = true;
        Project p = topui.getProjectView().getProject();
        if (p != null) {
            p.setStatusForUnit(0);
        }
    }

    /** Writes the target pane back into the current unit when the user edited it. */
    public void endTranslation() {
        Workflow w = getWorkflow();
        TargetView tv = topui.getTargetView();
        XLIFFUnit u = w != null ? w.getCheckTransUnit() : null;
        if (u == null || tv == null || AppPreferences.testMode) {
            return;
        }
        String t = tv.getTargetPane().getText();
        if (!t.equals(tv.getShownTarget())) {
            u.setTargetText(t);
            tv.showUnit(u);
            topui.getProjectView().getProject().markChanged();
        }
    }

    /**
     * 1 = unsaved changes: the session is saved through ProjectView.saveProject() after a short
     * delay. 0 = nothing to save.
     */
    public void setAutoSaveStatus(int status) {
        autosaveStatus = status;
        if (status == 1) {
            if (!autosaveTimer.isRunning()) {
                autosaveTimer.start();
            }
        } else {
            autosaveTimer.stop();
        }
    }

    public int getAutosaveStatus() {
        return autosaveStatus;
    }
}
