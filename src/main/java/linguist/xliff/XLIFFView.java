package linguist.xliff;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.HTML;

import linguist.AppPreferences;
import linguist.Messages;
import linguist.MainView;
import linguist.Project;
import linguist.ProjectView;
import linguist.WorkflowManager;
import linguist.XMLHelper;
import linguist.ui.HTMLFormat;

/**
 * The Memory view of one XLIFF: renders its units into the project pane as an HTML table, one
 * row per unit, the page that holds the current unit.
 */
public class XLIFFView {

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final String MASK = "&middot; &middot; &middot;";

    private final MainView topui;
    private final XLIFF xliff;
    private final FilesMenu menu = new FilesMenu();
    /** Units rendered on the pane now; empty while the pane shows a message. */
    private final List<XLIFFUnit> shown = new ArrayList<>();
    private boolean spaced;
    private boolean glued;
    /** The units of a search or a range; null shows all (or the spaced window). */
    private List<XLIFFUnit> selection;
    /** HTML shown under the units of a search (the resource look-up's links), or null. */
    private String searchNote;

    public XLIFFView(MainView topui, XLIFF xliff) {
        this.topui = topui;
        this.xliff = xliff;
    }

    /**
     * The units the view draws from: those of all files when glued, else of the current file.
     */
    public List<XLIFFUnit> getBaseUnits() {
        if (glued) {
            return xliff.getAllUnits();
        }
        List<XLIFFUnit> list = new ArrayList<>();
        XliffFile f = xliff.getCurrentFile();
        if (f != null && f.getBody() != null) {
            list.addAll(f.getBody().getTransUnits());
        }
        return list;
    }

    /**
     * The units in view, in order: a search or range selection, else the units due in the
     * spaced repetition window, else all.
     */
    public List<XLIFFUnit> getUnitsInView() {
        List<XLIFFUnit> base = getBaseUnits();
        if (selection != null) {
            List<XLIFFUnit> list = new ArrayList<>();
            for (XLIFFUnit u : selection) {
                if (base.contains(u)) {
                    list.add(u);
                }
            }
            return list;
        }
        if (spaced) {
            long now = System.currentTimeMillis();
            base.removeIf(u -> !isDue(u, AppPreferences.testSpaced, now));
        }
        return base;
    }

    /**
     * Whether the unit's age falls in the repetition window: 0 = 10 min to 24 h, 1 = 24 h to 1
     * week, 2 = 1 week to 1 month, 3 = older than 1 month, -1 = all. A unit without a date is
     * only in -1.
     */
    public static boolean isDue(XLIFFUnit u, int window, long now) {
        if (window == -1) {
            return true;
        }
        long date = u.getDate();
        if (date <= 0) {
            return false;
        }
        long age = now - date;
        switch (window) {
            case 0:
                return age >= 10 * MINUTE && age < DAY;
            case 1:
                return age >= DAY && age < 7 * DAY;
            case 2:
                return age >= 7 * DAY && age < 30 * DAY;
            case 3:
                return age >= 30 * DAY;
            default:
                return true;
        }
    }

    /** Shows only these units (a search result or a range), until another filter replaces it. */
    public void showUnits(List<XLIFFUnit> units) {
        selection = new ArrayList<>(units);
        searchNote = null;
    }

    /** Puts html under the units of the current search, until the next search. */
    public void setSearchNote(String html) {
        searchNote = html;
    }

    /** Shows all units: no selection, no spaced window. */
    public void showAll() {
        selection = null;
        spaced = false;
    }

    public void setGlued(boolean glued) {
        this.glued = glued;
    }

    /**
     * The units of a glued workflow (all files joined); empty when the view is not glued.
     */
    public Collection<XLIFFUnit> getGluedUnits() {
        return glued ? xliff.getAllUnits() : new ArrayList<>();
    }

    /**
     * Turns the spaced repetition window on or off and shows the result. The repetition timer
     * runs while it is on.
     */
    public void spacedRepetition(boolean on) {
        spaced = on;
        selection = null;
        ProjectView pv = topui.getProjectView();
        if (on) {
            pv.startRepetitionTimer(60000);
        } else {
            pv.stopRepetitionTimer();
        }
        Project p = pv.getProject();
        if (p != null && p.getXLIFF() == xliff && !AppPreferences.testMode) {
            p.refreshView();
        }
    }

    /** Returns the unit with this id among those on the pane, or null. */
    public XLIFFUnit getUnitInView(String id) {
        for (XLIFFUnit u : shown) {
            if (id.equals(u.getId())) {
                return u;
            }
        }
        return null;
    }

    /** The pane now shows a message instead of the units. */
    public void viewTypeChanged() {
        shown.clear();
    }

    public void clearContents() {
        shown.clear();
        topui.getProjectView().getProjectPane().setText("");
    }

    /** Forgets the units on the pane and any selection. */
    public void clearUnits() {
        shown.clear();
        selection = null;
    }

    public FilesMenu getMenu() {
        return menu;
    }

    /**
     * Renders the page of units that holds the current unit (the first page when it is not in
     * view) and scrolls to it.
     */
    public void render(XLIFFUnit current) {
        List<XLIFFUnit> units = getUnitsInView();
        if (units.isEmpty()) {
            show(emptyMessage());
            return;
        }
        int size = AppPreferences.pagesize > 0 ? AppPreferences.pagesize : units.size();
        int from = Math.max(units.indexOf(current), 0) / size * size;
        int to = Math.min(from + size, units.size());
        StringBuilder sb = new StringBuilder("<table width=\"100%\"");
        if (AppPreferences.gridView) {
            sb.append(" border=\"1\"");
        }
        if (ProjectView.autoflashing) {
            sb.append(" class=\"test\"");
        }
        sb.append('>');
        List<XLIFFUnit> rows = units.subList(from, to);
        for (XLIFFUnit u : rows) {
            boolean hideLeft = AppPreferences.hideColumn == 2;
            boolean hideRight = AppPreferences.hideColumn == 1;
            String cls = u == current ? " class=\"current\"" : "";
            String src = u.getSourceText();
            String trg = u.getTargetText();
            sb.append("<tr><td width=\"50%\"").append(cls).append("><a href=\"#")
                    .append(XMLHelper.escape(u.getId())).append("\">").append(hideLeft ? MASK : html(src)).append("</a></td>");
            sb.append("<td width=\"50%\"").append(cls).append('>')
                    .append(hideRight ? MASK : links(html(trg))).append("</td></tr>");
        }
        sb.append("</table>");
        if (selection != null && searchNote != null) {
            sb.append(searchNote);
        }
        show(sb.toString());
        shown.addAll(rows);
        scrollToCurrent();
    }

    /**
     * Renders one unit under test in the test text size; the hidden side is masked until
     * revealed.
     */
    public void renderTest(XLIFFUnit u, boolean hideSource, boolean revealed, int pos, int total) {
        String src = hideSource && !revealed ? MASK : html(u.getSourceText());
        String trg = !hideSource && !revealed ? MASK : html(u.getTargetText());
        show("<p>" + pos + " / " + total + "</p><table width=\"100%\" class=\"test\"><tr><td width=\"50%\">" + src
                + "</td><td width=\"50%\">" + trg + "</td></tr></table>"
                + "<p>Space: show &nbsp; Enter: correct &nbsp; Escape: wrong</p>");
        topui.getProjectView().getProjectPane().requestFocusInWindow();
    }

    /** Renders the score at the end of a test with its links. */
    public void renderScore(int correct, int total) {
        show("<p class=\"test\">" + correct + " / " + total + "</p>"
                + "<p><a href=\"test\">Test again</a> (the phrases not answered correctly)</p>"
                + "<p><a href=\"learn\">Learn</a></p>"
                + "<p><a href=\"remove_correct\">Remove correct answers</a></p>");
    }

    private String emptyMessage() {
        StringBuilder sb = new StringBuilder();
        if (selection != null) {
            sb.append("<p>No phrases found.</p>").append(searchNote != null ? searchNote : "")
                    .append("<p><a href=\"reps_all\">Show all phrases</a></p>");
            return sb.toString();
        }
        if (spaced) {
            sb.append("<p>No repetitions are due now.</p><p><a href=\"reps_all\">Show all phrases</a></p>");
            long now = System.currentTimeMillis();
            for (XLIFFUnit u : getBaseUnits()) {
                if (isDue(u, 3, now)) {
                    sb.append("<p><a href=\"remove_monthly_reps\">Clear monthly repetitions</a></p>");
                    break;
                }
            }
        } else {
            sb.append("<p>").append(Messages.emptySession).append(" Or:</p>");
        }
        sb.append("<p><a href=\"learn_words\">Learn new words</a></p>");
        sb.append("<p><a href=\"learn_dialogue\">Learn a new dialogue</a></p>");
        sb.append("<p><a href=\"learn_core_a1\">Core vocabulary A1</a></p>");
        sb.append("<p><a href=\"learn_core_a2\">Core vocabulary A2</a></p>");
        return sb.toString();
    }

    private void show(String body) {
        shown.clear();
        JTextPane pane = topui.getProjectView().getProjectPane();
        pane.setText("<html><head>" + HTMLFormat.memoryStyles + "</head><body>" + body + "</body></html>");
        pane.setCaretPosition(0);
    }

    private void scrollToCurrent() {
        JTextPane pane = topui.getProjectView().getProjectPane();
        ElementIterator it = new ElementIterator(pane.getDocument());
        Element e;
        while ((e = it.next()) != null) {
            if (e.getAttributes().isDefined(HTML.Attribute.CLASS)
                    && "current".equals(e.getAttributes().getAttribute(HTML.Attribute.CLASS))) {
                topui.getProjectView().scrollToSegment(e.getStartOffset());
                return;
            }
        }
    }

    private static String html(String s) {
        if (s == null || s.isEmpty()) {
            return "&nbsp;";
        }
        return XMLHelper.escape(s).replace("\n", "<br>");
    }

    /** Makes the file: and web addresses in escaped text links (a file link opens it in a tab). */
    private static String links(String s) {
        return s.replaceAll("(?<![\\w/])((?:file:/|https?://|www\\.)[^\\s<]*[^\\s<.,;:!?)])", "<a href=\"$1\">$1</a>");
    }

    /**
     * Lists the session's files (the XLIFFs of a folder session, else the files of this XLIFF)
     * and opens the chosen one.
     */
    public class FilesMenu {

        public void showFilesDialog() {
            Project p = topui.getProjectView().getProject();
            if (p == null) {
                return;
            }
            List<XLIFF> projects = p.getProjects();
            List<XliffFile> files = xliff.getFiles();
            List<String> names = new ArrayList<>();
            int n = projects != null ? projects.size() : files.size();
            for (int i = 0; i < n; i++) {
                // Files of a folder are named from the folder, since subfolders may repeat names.
                String name = projects != null ? relative(p.getProjectPath(), projects.get(i).getPath())
                        : files.get(i).getAttribute("original");
                names.add((i + 1) + ". " + name);
            }
            if (names.isEmpty()) {
                return;
            }
            Object choice = JOptionPane.showInputDialog(topui, "Open file:", "Files", JOptionPane.PLAIN_MESSAGE, null,
                    names.toArray(), names.get(0));
            int i = names.indexOf(choice);
            WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();
            manager.endTranslation();
            // Cancelled, the current file stays.
            if (i >= 0 && projects != null) {
                XLIFF x = projects.get(i);
                p.setXLIFF(x);
                p.setTitleSession(x.getPath());
            } else if (i >= 0) {
                xliff.setCurrentFile(files.get(i));
                showAll();
            }
            manager.start();
        }

        private String relative(String folder, String file) {
            try {
                return new File(folder).toPath().relativize(new File(file).toPath()).toString();
            } catch (IllegalArgumentException e) {
                return new File(file).getName();
            }
        }
    }
}
