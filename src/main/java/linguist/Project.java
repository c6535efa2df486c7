package linguist;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import linguist.xliff.FileBody;
import linguist.xliff.FileHeader;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;
import linguist.xliff.XLIFFView;
import linguist.xliff.XliffFile;

/**
 * A learning session: one XLIFF file (or the XLIFF files of a folder or an unpacked package),
 * the current unit, the test in progress, loading and saving.
 */
public class Project {

    /** A name the user gave the session; getName() prefers it to the file name. */
    public static String userProjectName;
    private static final Map<String, String> projectMemory = new HashMap<>();
    private static final Map<String, List<String>> fieldLists = new LinkedHashMap<>();
    /** The last session opened, begun or saved (file, folder or package), for openFailed. */
    private static String lastSession;
    private static final String[] XLIFF_EXTENSIONS = {".xlf", ".xliff", ".sdlxliff", ".mxliff", ".mqxliff", ".txlf"};

    private final MainView topui;
    private String path;
    /** Why the last opening failed. */
    private String failure;
    private String packagePath;
    private XLIFF xliff;
    private List<XLIFF> projects;
    private boolean closed;
    private final List<String> tags = new ArrayList<>();
    private File skeleton;

    private List<XLIFFUnit> testUnits;
    private boolean[] testHideSource;
    private int testType;
    private int testIndex;
    private boolean revealed;
    private final Random random = new Random();

    public Project(MainView topui, String path) {
        this.topui = topui;
        this.path = path;
    }

    // ---- session files ----

    /**
     * Adds a file (languages langCode1/langCode2) to the session and names the session file
     * "session-yyyyMMdd-HHmmss.xlf" in the session folder, which becomes the current project. The
     * session folder is projectLocationDir, else sessionFolder: the folder that
     * ProjectView.loadProject named (in projectDirectory) for the first session. With save true
     * the file is written at once; otherwise it is first written when it holds something.
     */
    public void createFile(boolean save) {
        if (xliff == null) {
            return;
        }
        String dir = AppPreferences.projectLocationDir;
        if (dir == null || dir.isBlank()) {
            if (AppPreferences.sessionFolder.isEmpty()) {
                AppPreferences.sessionFolder = !AppPreferences.projectDirectory.isEmpty() ? AppPreferences.projectDirectory
                        : System.getProperty("user.home") + AppPreferences.fs + AppPreferences.appTitle;
            }
            dir = AppPreferences.sessionFolder;
        }
        new File(dir).mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File f = new File(dir, "session-" + stamp + ".xlf");
        for (int i = 2; f.exists(); i++) {
            f = new File(dir, "session-" + stamp + "-" + i + ".xlf");
        }
        XliffFile file = xliff.addFile(AppPreferences.langCode1, AppPreferences.langCode2, f.getName());
        xliff.setCurrentFile(file);
        xliff.setPath(f.getPath());
        xliff.saved = true;
        path = f.getPath();
        lastSession = path;
        AppPreferences.projectDirectory = dir;
        AppPreferences.currentProject = path;
        setTitleSession(path);
        if (save) {
            saveProject(true);
        }
        handToResourceLoader();
        topui.getWorkflowView().getWorkflowManager().start();
    }

    /**
     * Loads an XLIFF file. A file that is not XLIFF shows a message and gives false, and the
     * session open before comes back (see openFailed).
     */
    public boolean loadProject(File file) {
        XLIFF x;
        try {
            x = XLIFF.load(file);
        } catch (Exception ex) {
            failure = "Cannot open " + file.getName() + ": " + ex.getMessage();
            return openFailed();
        }
        path = file.getPath();
        projects = null;
        setXLIFF(x);
        handToResourceLoader();
        lastSession = path;
        return true;
    }

    public boolean makeZippedSDLProject(File file) {
        return loadPackage(file) || openFailed();
    }

    public boolean makeZippedCTProject(File file) {
        return loadPackage(file) || openFailed();
    }

    /**
     * Unpacks a zip package into a folder of its name beside it (unless that folder exists from
     * an earlier opening, which keeps the work saved there) and loads the folder.
     */
    private boolean loadPackage(File pkg) {
        pkg = pkg.getAbsoluteFile();
        String name = pkg.getName();
        int dot = name.lastIndexOf('.');
        File dir = new File(pkg.getParentFile(), dot > 0 ? name.substring(0, dot) : name + "-files");
        if (!dir.exists()) {
            Path root = dir.toPath().normalize();
            try (ZipInputStream zin = new ZipInputStream(new FileInputStream(pkg))) {
                ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    Path out = root.resolve(e.getName()).normalize();
                    if (!out.startsWith(root)) {
                        continue;
                    }
                    if (e.isDirectory()) {
                        Files.createDirectories(out);
                    } else {
                        Files.createDirectories(out.getParent());
                        Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } catch (IOException ex) {
                failure = "Cannot unpack " + name + ": " + ex.getMessage();
                return false;
            }
        }
        if (!loadFolder(dir)) {
            return false;
        }
        packagePath = pkg.getPath();
        lastSession = packagePath;
        return true;
    }

    /**
     * Loads each XLIFF file in the folder and its subfolders as one session; the first becomes
     * current and getProjects() lists them all. A folder without them fails as loadProject does.
     */
    public boolean loadGlueProject(File folder) {
        return loadFolder(folder) || openFailed();
    }

    private boolean loadFolder(File folder) {
        List<XLIFF> list = new ArrayList<>();
        try (Stream<Path> s = Files.walk(folder.toPath())) {
            for (Path p : s.filter(Files::isRegularFile).filter(Project::isXLIFFName).sorted().toList()) {
                try {
                    XLIFF x = XLIFF.load(p.toFile());
                    attach(x);
                    list.add(x);
                } catch (Exception ex) {
                    System.err.println("Not loaded: " + p + ": " + ex.getMessage());
                }
            }
        } catch (IOException ex) {
            failure = "Cannot read " + folder.getName() + ": " + ex.getMessage();
            return false;
        }
        if (list.isEmpty()) {
            failure = "No XLIFF files in " + folder.getPath();
            return false;
        }
        path = folder.getPath();
        projects = list;
        setXLIFF(list.get(0));
        handToResourceLoader();
        lastSession = path;
        return true;
    }

    /**
     * After a failed opening (ProjectView had already closed the session before) the user reads
     * why; then the session open before is opened again, or a new empty one begins when it has no
     * file, so that the program goes on with a session and the next start does not try the failed
     * file again. Gives false.
     */
    private boolean openFailed() {
        String previous = lastSession != null && !lastSession.equals(path) ? lastSession : null;
        String message = failure;
        SwingUtilities.invokeLater(() -> {
            JOptionPane.showMessageDialog(topui, message);
            ProjectView pv = topui.getProjectView();
            if (pv.getProject() != this) {
                return;
            }
            if (previous != null && new File(previous).exists()) {
                AppPreferences.currentProject = previous;
                pv.loadProject();
            } else {
                pv.closeProject();
                pv.newProject();
            }
        });
        return false;
    }

    private static boolean isXLIFFName(Path p) {
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        return Arrays.stream(XLIFF_EXTENSIONS).anyMatch(n::endsWith);
    }

    /** Hands the session to the ResourceLoader, so the resources it names open with it. */
    private void handToResourceLoader() {
        SwingUtilities.invokeLater(() -> {
            ResourceLoader rl = topui.getResourceLoader();
            if (rl == null || xliff == null) {
                return;
            }
            rl.loadReferencePaths(this);
            rl.loadResourcesPaths();
            rl.loadResources();
            rl.loadTranslationResources(this, false);
            String p = xliff.getPath() != null ? xliff.getPath() : path;
            if (p != null) {
                topui.getResourceView().closeProjectTerms(p);
                rl.openProjectTerms(p);
            }
        });
    }

    /**
     * Writes the session's XLIFF files that have unsaved changes (all of them with force).
     */
    public void saveProject(boolean force) {
        WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();
        manager.endTranslation();
        boolean ok = true;
        for (XLIFF x : getXLIFFs()) {
            if ((force || !x.saved) && x.getPath() != null) {
                try {
                    File f = new File(x.getPath());
                    if (f.getParentFile() != null) {
                        f.getParentFile().mkdirs();
                    }
                    x.save(f);
                    x.saved = true;
                } catch (Exception ex) {
                    ok = false;
                    JOptionPane.showMessageDialog(topui, "Session not saved: " + x.getPath() + "\n" + ex.getMessage());
                }
            }
        }
        if (ok) {
            manager.setAutoSaveStatus(0);
        }
    }

    /**
     * Writes the current XLIFF to a file chosen in a save dialog; that file becomes the session.
     */
    public void saveProjectAs() {
        if (xliff == null) {
            return;
        }
        File f = chooseSaveFile("Session (*.xlf)", ".xlf");
        if (f == null) {
            return;
        }
        if (f.exists() && JOptionPane.showConfirmDialog(topui, "Replace " + f.getName() + "?", AppPreferences.appTitle,
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        // The other files of a folder session keep their own paths, so they are saved first.
        saveProject(false);
        try {
            xliff.save(f);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(topui, "Session not saved: " + f.getPath() + "\n" + ex.getMessage());
            return;
        }
        xliff.setPath(f.getPath());
        xliff.saved = true;
        path = f.getPath();
        lastSession = path;
        projects = null;
        packagePath = null;
        AppPreferences.currentProject = path;
        AppPreferences.projectDirectory = f.getParent();
        setTitleSession(path);
    }

    /**
     * Writes "source TAB target" lines to a text file chosen in a save dialog: as 1 the units in
     * view, otherwise all units of the current XLIFF.
     */
    public void exportProject(int as) {
        if (xliff == null) {
            return;
        }
        List<XLIFFUnit> units = as == 1 ? xliff.getView().getUnitsInView() : xliff.getAllUnits();
        File f = chooseSaveFile("Text (*.txt)", ".txt");
        if (f == null) {
            return;
        }
        topui.getWorkflowView().getWorkflowManager().endTranslation();
        StringBuilder sb = new StringBuilder();
        for (XLIFFUnit u : units) {
            sb.append(exportText(u.getSourceText())).append('\t').append(exportText(u.getTargetText())).append('\n');
        }
        try {
            Files.writeString(f.toPath(), sb, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(topui, "Not exported: " + ex.getMessage());
        }
    }

    /**
     * Asks for a file to write in a save dialog opened in the session folder; a name without an
     * extension gets ext. Null when cancelled.
     */
    private File chooseSaveFile(String filter, String ext) {
        JFileChooser chooser = new JFileChooser(AppPreferences.projectDirectory);
        new FileFilters().setFileFilters(null, filter, chooser);
        if (chooser.showSaveDialog(topui) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File f = chooser.getSelectedFile();
        return f.getName().contains(".") ? f : new File(f.getPath() + ext);
    }

    private static String exportText(String s) {
        return s.strip().replaceAll("\\s*\\R\\s*", " / ").replace('\t', ' ');
    }

    public XLIFF getXLIFF() {
        return xliff;
    }

    /**
     * Makes the XLIFF the current one, giving it a Workflow and an XLIFFView when it has none.
     */
    public void setXLIFF(XLIFF x) {
        xliff = x;
        if (x != null) {
            attach(x);
        }
    }

    private void attach(XLIFF x) {
        // The session writes lc: and learn: attributes; a file from elsewhere that does not
        // declare these prefixes could not be saved, so it gets declarations of its own.
        if (x.getAttribute("xmlns:lc") == null) {
            x.setAttribute("xmlns:lc", "urn:linguist:lc");
        }
        if (x.getAttribute("xmlns:learn") == null) {
            x.setAttribute("xmlns:learn", "urn:linguist:learn");
        }
        if (x.getWorkflow() == null) {
            x.setWorkflow(new Workflow(topui, x));
        }
        if (x.getView() == null) {
            x.setView(new XLIFFView(topui, x));
        }
    }

    /** The XLIFFs of a folder session, or null for a single file. */
    public List<XLIFF> getProjects() {
        return projects;
    }

    private List<XLIFF> getXLIFFs() {
        if (projects != null) {
            return projects;
        }
        List<XLIFF> list = new ArrayList<>();
        if (xliff != null) {
            list.add(xliff);
        }
        return list;
    }

    public void showFiles() {
        if (xliff != null) {
            xliff.getView().getMenu().showFilesDialog();
        }
    }

    /** Makes the file that holds the last edited unit the current file. */
    public void chooseFile() {
        if (xliff == null || xliff.getLastID() == null) {
            return;
        }
        for (XliffFile f : xliff.getFiles()) {
            if (xliff.getLastID().equals(f.getLastID())) {
                xliff.setCurrentFile(f);
                return;
            }
        }
    }

    /** Tells the user about source files that the session's files name but that are missing. */
    public void checkSourceFilesReferences() {
        if (xliff == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (XliffFile f : xliff.getFiles()) {
            String t = f.getTranslatablePath();
            if (t != null && !new File(t).exists()) {
                missing.add(t);
            }
        }
        if (!missing.isEmpty()) {
            JOptionPane.showMessageDialog(topui, "Source files not found:\n" + String.join("\n", missing));
        }
    }

    /**
     * Finds the file's skeleton (header skl/external-file, relative to the session file) and
     * keeps it when it exists.
     */
    public void openSkeleton(XliffFile file) {
        skeleton = null;
        FileHeader h = file.getHeader();
        XMLElement skl = h != null ? h.getChild("skl") : null;
        XMLElement ext = skl != null ? skl.getChild("external-file") : null;
        String href = ext != null ? ext.getAttribute("href") : null;
        if (href != null) {
            File s = new File(href);
            if (!s.isAbsolute() && xliff.getPath() != null) {
                s = new File(new File(xliff.getPath()).getParentFile(), href);
            }
            if (s.exists()) {
                skeleton = s;
            } else {
                System.err.println("Skeleton not found: " + s);
            }
        }
    }

    /** Joins (true) or separates the files of the current XLIFF in the view. */
    public void setGluedWorkflow(boolean glued) {
        if (xliff != null) {
            xliff.getView().setGlued(glued);
        }
    }

    public void cancelGluedWorkflows() {
        for (XLIFF x : getXLIFFs()) {
            if (x.getView() != null) {
                x.getView().setGlued(false);
            }
        }
    }

    /** Detaches the workflows of the session's XLIFFs (on close). */
    public void removeWorkflow() {
        for (XLIFF x : getXLIFFs()) {
            x.setWorkflow(null);
        }
    }

    public void clearUnitsInView() {
        for (XLIFF x : getXLIFFs()) {
            if (x.getView() != null) {
                x.getView().clearUnits();
            }
        }
    }

    /**
     * Loads the field lists (name -> values) from the preferences node "fieldLists", where each
     * key holds its values joined by "|". Nothing in the program writes that node.
     */
    public static void loadFieldLists() {
        fieldLists.clear();
        try {
            Preferences prefs = AppPreferences.getPreferences();
            if (!prefs.nodeExists("fieldLists")) {
                return;
            }
            Preferences node = prefs.node("fieldLists");
            for (String key : node.keys()) {
                fieldLists.put(key, List.of(node.get(key, "").split("\\|")));
            }
        } catch (BackingStoreException ex) {
            System.err.println("Field lists not loaded: " + ex.getMessage());
        }
    }

    /** The session's translation memory (source -> target); cleared when a session closes. */
    public static Map<String, String> getProjectMemory() {
        return projectMemory;
    }

    /** The inline tags of the current unit; cleared when a session closes. */
    public List<String> getTags() {
        return tags;
    }

    /** Own files of the session (tool-id Linguist) follow langCode1/langCode2. */
    public void updateProjectLanguages() {
        if (xliff == null) {
            return;
        }
        for (XliffFile f : xliff.getFiles()) {
            if ("Linguist".equals(f.getAttribute("tool-id"))) {
                f.setAttribute("source-language", AppPreferences.langCode1);
                f.setAttribute("target-language", AppPreferences.langCode2);
            }
        }
        markChanged();
    }

    /** Marks the current XLIFF as changed; the autosave writes it. */
    void markChanged() {
        if (xliff != null) {
            xliff.saved = false;
        }
        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
    }

    public void setTitleSession(String s) {
        String name = s == null ? "" : new File(s).getName();
        topui.setTitle(name.isEmpty() ? AppPreferences.appTitle : AppPreferences.appTitle + " - " + name);
    }

    /**
     * Closing writes pending changes, stops the repetition timer and ends a test in progress.
     */
    public void setClosed(boolean closed) {
        if (closed && !this.closed) {
            // Its ticks would act on the next session before that one has loaded.
            topui.getProjectView().stopRepetitionTimer();
            boolean pending = false;
            for (XLIFF x : getXLIFFs()) {
                pending |= !x.saved;
            }
            if (pending) {
                saveProject(false);
            }
            if (AppPreferences.testMode) {
                AppPreferences.testMode = false;
                topui.getTargetView().setTextSize(AppPreferences.tfontsize);
            }
        }
        this.closed = closed;
    }

    public String getName() {
        if (userProjectName != null) {
            return userProjectName;
        }
        return path == null ? null : new File(path).getName();
    }

    public String getProjectPath() {
        return path;
    }

    /** The package file of an unpacked zip project, else null. */
    public String getPackagePath() {
        return packagePath;
    }

    /** The target language of the current file, or null. */
    public Locale getLocale() {
        XliffFile f = xliff != null ? xliff.getCurrentFile() : null;
        return f != null ? f.getTargetLocale() : null;
    }

    /** The source language of the current file, else langCode1. */
    public Locale getSrcLocale() {
        XliffFile f = xliff != null ? xliff.getCurrentFile() : null;
        Locale l = f != null ? f.getSourceLocale() : null;
        return l != null ? l : Locale.forLanguageTag(AppPreferences.langCode1);
    }

    // ---- view and navigation ----

    private XLIFFView view() {
        return xliff != null ? xliff.getView() : null;
    }

    private XLIFFUnit current() {
        Workflow w = xliff != null ? xliff.getWorkflow() : null;
        return w != null ? w.getCheckTransUnit() : null;
    }

    /**
     * Makes the unit current: the view shows its page, the target and source views show it, the
     * AI works on it, and it is kept as the last id of the root and of its file.
     */
    void setCurrentUnit(XLIFFUnit u) {
        Workflow w = xliff != null ? xliff.getWorkflow() : null;
        if (w == null) {
            return;
        }
        topui.getWorkflowView().getWorkflowManager().endTranslation();
        w.setCheckTransUnit(u);
        topui.getTargetView().showUnit(u);
        topui.getSourceView().showUnit(u);
        topui.getResourceView().getAIResource().setLanguageUnit(u);
        if (u != null && u.getId() != null && !u.getId().equals(xliff.getLastID())) {
            xliff.setLastID(u.getId());
            for (XliffFile f : xliff.getFiles()) {
                if (f.getBody() != null && f.getBody().getTransUnits().contains(u)) {
                    f.setLastID(u.getId());
                }
            }
            xliff.saved = false;
        }
        xliff.getView().render(u);
    }

    /** Edits the unit named by "#id". */
    public void edit(String s) {
        edit(s, -1);
    }

    /**
     * Edits unit number index of those in view, or else the unit named by "#id"; a unit not in
     * view brings all units into view.
     */
    public void edit(String s, int index) {
        XLIFFView v = view();
        if (v == null) {
            return;
        }
        if (AppPreferences.testMode) {
            closeTest();
        }
        List<XLIFFUnit> units = v.getUnitsInView();
        XLIFFUnit u = index >= 0 && index < units.size() ? units.get(index) : null;
        String id = s.startsWith("#") ? s.substring(1) : s;
        if (u == null) {
            u = find(units, id);
        }
        if (u == null) {
            u = find(v.getBaseUnits(), id);
            if (u == null) {
                // No such unit (any more): the view shows what it has.
                refreshView();
                return;
            }
            v.showAll();
        }
        setCurrentUnit(u);
    }

    private static XLIFFUnit find(List<XLIFFUnit> units, String id) {
        for (XLIFFUnit u : units) {
            if (id.equals(u.getId())) {
                return u;
            }
        }
        return null;
    }

    /** Moves to the next unit in view (the next test phrase in a test); false at the end. */
    public boolean nextTUS() {
        if (AppPreferences.testMode && testUnits != null) {
            testMove(1);
            return true;
        }
        XLIFFView v = view();
        if (v == null) {
            return false;
        }
        List<XLIFFUnit> units = v.getUnitsInView();
        int i = units.indexOf(current()) + 1;
        if (i >= units.size()) {
            // At the end the unit stays current, but an edit of its target is kept.
            topui.getWorkflowView().getWorkflowManager().endTranslation();
            refreshView();
            return false;
        }
        setCurrentUnit(units.get(i));
        return true;
    }

    /** Moves to the previous unit in view; false at the start. */
    public boolean previousTUS() {
        if (AppPreferences.testMode && testUnits != null) {
            testMove(-1);
            return true;
        }
        XLIFFView v = view();
        if (v == null) {
            return false;
        }
        List<XLIFFUnit> units = v.getUnitsInView();
        int i = Math.max(units.indexOf(current()) - 1, 0);
        if (i >= units.size() || units.get(i) == current()) {
            topui.getWorkflowView().getWorkflowManager().endTranslation();
            refreshView();
            return false;
        }
        setCurrentUnit(units.get(i));
        return true;
    }

    /**
     * Makes unit number i of those in view current; -1 leaves no current unit.
     */
    public void setStatusForUnit(int i) {
        if (closed) {
            topui.getTargetView().showUnit(null);
            topui.getSourceView().showUnit(null);
            return;
        }
        XLIFFView v = view();
        if (v == null) {
            return;
        }
        List<XLIFFUnit> units = v.getUnitsInView();
        setCurrentUnit(i >= 0 && i < units.size() ? units.get(i) : null);
    }

    public int getCurrentUnitsNumber() {
        XLIFFView v = view();
        return v == null ? 0 : v.getUnitsInView().size();
    }

    /** Whether the current unit is among the units in view. */
    public boolean hasLearnUnitInView() {
        XLIFFView v = view();
        XLIFFUnit u = current();
        return v != null && u != null && v.getUnitsInView().contains(u);
    }

    /**
     * Shows the units again: a target that arrived for the current unit goes to the target view
     * (and to the clipboard when asked), and the page is rendered.
     */
    public void refreshView() {
        XLIFFView v = view();
        if (v == null || closed) {
            return;
        }
        if (AppPreferences.testMode && testUnits != null) {
            showTest();
            return;
        }
        Workflow w = xliff.getWorkflow();
        if (w != null) {
            w.updateTarget();
        }
        v.render(current());
    }

    /** Sets the view mode (grid lines between the cells with true) and shows the units. */
    public void updateViewMode(boolean grid) {
        AppPreferences.gridView = grid;
        refreshView();
    }

    /**
     * Shows only the units whose source equals s (mode 0) or whose source or target contains s
     * (other modes, ignoring case); with r not null, their target must also contain r.
     */
    public void searchProjectFile(String s, String r, int mode) {
        XLIFFView v = view();
        if (v == null || s == null) {
            return;
        }
        List<XLIFFUnit> found = new ArrayList<>();
        for (XLIFFUnit u : v.getBaseUnits()) {
            boolean hit = mode == 0 ? u.getSourceText().equals(s)
                    : contains(u.getSourceText(), s) || contains(u.getTargetText(), s);
            if (hit && (r == null || contains(u.getTargetText(), r))) {
                found.add(u);
            }
        }
        if (AppPreferences.testMode) {
            closeTest();
        }
        v.showUnits(found);
        topui.showCard("Memory");
        setCurrentUnit(found.isEmpty() ? current() : found.get(0));
    }

    private static boolean contains(String text, String s) {
        return text.toLowerCase(Locale.ROOT).contains(s.toLowerCase(Locale.ROOT));
    }

    /** Shows units a to b (indexes into all units, both included). */
    public void viewRange(int a, int b) {
        XLIFFView v = view();
        if (v == null) {
            return;
        }
        List<XLIFFUnit> base = v.getBaseUnits();
        int from = Math.max(0, Math.min(a, b));
        int to = Math.min(base.size() - 1, Math.max(a, b));
        if (from > to) {
            return;
        }
        if (AppPreferences.testMode) {
            closeTest();
        }
        v.showUnits(base.subList(from, to + 1));
        setCurrentUnit(base.get(from));
    }

    /** Makes unit k of all units current, with all units in view. */
    public void setCurrentTUIndexNoFilter(int k) {
        XLIFFView v = view();
        if (v == null) {
            return;
        }
        List<XLIFFUnit> base = v.getBaseUnits();
        if (k >= 0 && k < base.size()) {
            v.showAll();
            setCurrentUnit(base.get(k));
        }
    }

    /** Removes the units from their files; the current unit moves on when it is among them. */
    void removeUnits(List<XLIFFUnit> units) {
        if (units.isEmpty()) {
            return;
        }
        XLIFFUnit cur = current();
        List<XLIFFUnit> inView = view().getUnitsInView();
        XLIFFUnit next = null;
        if (cur != null && units.contains(cur)) {
            for (int i = inView.indexOf(cur) + 1; i < inView.size() && next == null; i++) {
                if (!units.contains(inView.get(i))) {
                    next = inView.get(i);
                }
            }
            for (int i = inView.indexOf(cur) - 1; i >= 0 && next == null; i--) {
                if (!units.contains(inView.get(i))) {
                    next = inView.get(i);
                }
            }
            xliff.getWorkflow().setCheckTransUnit(null);
        } else {
            next = cur;
        }
        for (XliffFile f : xliff.getFiles()) {
            FileBody body = f.getBody();
            if (body != null) {
                for (XLIFFUnit u : units) {
                    body.removeUnit(u);
                }
            }
        }
        markChanged();
        setCurrentUnit(next);
    }

    /** Removes the units added more than a month ago. */
    public void removePermanentPhrases() {
        if (xliff == null) {
            return;
        }
        long now = System.currentTimeMillis();
        List<XLIFFUnit> old = new ArrayList<>();
        for (XLIFFUnit u : xliff.getAllUnits()) {
            if (XLIFFView.isDue(u, 3, now)) {
                old.add(u);
            }
        }
        removeUnits(old);
    }

    // ---- tests ----

    /**
     * Tests the units in view one at a time: 1 activation (target shown, source asked), 3
     * recognition (source shown), 2 evaluation (a random side per unit).
     */
    public void newTest(int type) {
        XLIFFView v = view();
        if (v == null) {
            return;
        }
        topui.getProjectView().stopAutolearning();
        List<XLIFFUnit> units = v.getUnitsInView();
        if (units.isEmpty()) {
            JOptionPane.showMessageDialog(topui, "There are no phrases to test.");
            return;
        }
        // The answers kept are those of the last test, which removeCorrectAnswers acts on.
        for (XLIFFUnit u : xliff.getAllUnits()) {
            u.setAnswer(null);
        }
        startTest(type, units);
    }

    private void startTest(int type, List<XLIFFUnit> units) {
        topui.getWorkflowView().getWorkflowManager().endTranslation();
        testType = type;
        testUnits = new ArrayList<>(units);
        testHideSource = new boolean[units.size()];
        for (int i = 0; i < units.size(); i++) {
            testHideSource[i] = type == 1 || (type == 2 && random.nextBoolean());
            units.get(i).setAnswer(null);
        }
        markChanged();
        testIndex = 0;
        revealed = false;
        AppPreferences.testMode = true;
        topui.showCard("Memory");
        topui.getTargetView().setTextSize(AppPreferences.tfontsize2);
        topui.getTargetView().showUnit(null);
        topui.getSourceView().showUnit(null);
        showTest();
    }

    private void showTest() {
        if (testIndex >= testUnits.size()) {
            int correct = 0;
            for (XLIFFUnit u : testUnits) {
                if ("correct".equals(u.getAnswer())) {
                    correct++;
                }
            }
            xliff.getView().renderScore(correct, testUnits.size());
        } else {
            xliff.getView().renderTest(testUnits.get(testIndex), testHideSource[testIndex], revealed, testIndex + 1,
                    testUnits.size());
        }
    }

    private void testMove(int step) {
        int i = Math.max(0, Math.min(testIndex + step, testUnits.size()));
        if (i != testIndex) {
            testIndex = i;
            revealed = false;
            topui.getTargetView().showUnit(null);
        }
        showTest();
    }

    private boolean testing() {
        return AppPreferences.testMode && testUnits != null && testIndex < testUnits.size();
    }

    /** Records the answer for the unit under test: 1 correct, 2 wrong, 0 none. */
    public void setAnswerStatus(int status) {
        if (!testing()) {
            return;
        }
        testUnits.get(testIndex).setAnswer(status == 1 ? "correct" : status == 2 ? "wrong" : null);
        markChanged();
    }

    /** Reveals the hidden side of the unit under test. */
    public void setAnswerStatusSpace() {
        if (!testing()) {
            return;
        }
        revealed = true;
        topui.getTargetView().showUnit(testUnits.get(testIndex));
        showTest();
    }

    /** Correct: records it and moves on. */
    public void setAnswerStatusEnter() {
        if (testing()) {
            setAnswerStatus(1);
            testMove(1);
        }
    }

    /** Wrong: records it and moves on. */
    public void setAnswerStatusEscape() {
        if (testing()) {
            setAnswerStatus(2);
            testMove(1);
        }
    }

    /** Tests again the units not answered correctly; with none left the test ends. */
    public void continueTest() {
        if (testUnits == null || xliff == null) {
            return;
        }
        List<XLIFFUnit> all = xliff.getAllUnits();
        List<XLIFFUnit> rest = new ArrayList<>();
        for (XLIFFUnit u : testUnits) {
            if (!"correct".equals(u.getAnswer()) && all.contains(u)) {
                rest.add(u);
            }
        }
        if (rest.isEmpty()) {
            closeTest();
        } else {
            startTest(testType, rest);
        }
    }

    /** Ends the test and shows the units again. */
    public void closeTest() {
        boolean was = AppPreferences.testMode;
        AppPreferences.testMode = false;
        testUnits = null;
        if (was) {
            topui.getTargetView().setTextSize(AppPreferences.tfontsize);
        }
        setCurrentUnit(current());
    }

    /** Removes the units answered correctly in the last test; a test in progress ends. */
    public void removeCorrectAnswers() {
        if (xliff == null) {
            return;
        }
        List<XLIFFUnit> correct = new ArrayList<>();
        for (XLIFFUnit u : xliff.getAllUnits()) {
            if ("correct".equals(u.getAnswer())) {
                correct.add(u);
            }
        }
        if (AppPreferences.testMode) {
            AppPreferences.testMode = false;
            testUnits = null;
            topui.getTargetView().setTextSize(AppPreferences.tfontsize);
        }
        if (correct.isEmpty()) {
            refreshView();
        } else {
            removeUnits(correct);
        }
    }
}
