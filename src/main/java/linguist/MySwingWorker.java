package linguist;

import javax.swing.SwingUtilities;

/**
 * A one-shot background task: construct() runs on its own thread, then finished() runs on the
 * event thread.
 */
public abstract class MySwingWorker {

    /**
     * The work done off the event thread.
     */
    public abstract Object construct();

    /**
     * Runs on the event thread once construct() has returned (also when it threw); a task with
     * nothing to do there leaves it as it is.
     */
    public void finished() {
    }

    public void start() {
        Thread t = new Thread(() -> {
            try {
                construct();
            } finally {
                SwingUtilities.invokeLater(this::finished);
            }
        }, "MySwingWorker");
        t.setDaemon(true);
        t.start();
    }
}
