/*
 * Builds and runs the main study panel: an HTML text pane that shows the loaded XLIFF document's
 * units, a tool bar, a Learn menu and a context popup, plus the code that opens, loads, creates
 * and tears down the current project. Opening goes from a file dialog through closeProject into
 * loadProject, which either calls prepareProject to load the chosen path and pick the unit to
 * start on, or builds an empty session. Two self-running study modes share the pane: auto flash
 * steps unit by unit on one timer, and auto scroll slides the viewport on another. The static
 * autoflashing and autoscrolling flags, together with AppPreferences fields, tell the mouse, key
 * and link handlers which mode is active. Many methods read the project field without a null
 * check, so they expect a project to be loaded.
 */
package linguist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;
import javax.swing.text.html.HTMLDocument;

import linguist.html.CTHTMLEditorKit;
import linguist.ui.BreathingRippleKodoButton;
import linguist.ui.GridPanel;
import linguist.ui.HighlightCaret;
import linguist.ui.UITools;
import linguist.vocabulary.CoreA1;
import linguist.vocabulary.CoreA2;
import linguist.vocabulary.VocabularyChooser;
import linguist.xliff.FileBody;
import linguist.xliff.XLIFF;
import linguist.xliff.XLIFFUnit;
import linguist.xliff.XliffFile;

/**
 * Extends GridPanel, whose grid and transparency switches the constructor turns on when a custom
 * alpha is configured; the study state lives in instance fields except for the two static mode
 * flags.
 */
public class ProjectView extends GridPanel {

    private Project project;
    private MainView topui;
    private JToolBar bar;
    private JTextPane projectTextPane;
    /**
     * Set when the mouse enters or activates a hyperlink and cleared when it leaves; the
     * single-click handler reads it so that a click on a link does not also toggle the tool bars
     * in float memory mode, and clears it after use.
     */
    private boolean linkEntered;
    private AdjustmentListener gridOneAdjustmentListener;
    /**
     * When false, the listener installed by adjustVerticalScrollBar pins the view to the bottom on
     * every scroll bar adjustment; setAdjustmentType sets it, and true leaves scrolling free.
     */
    private boolean adjustmentType = true;
    /**
     * Static, so the running mode can be read through the class; startAutoScroll and
     * stopAutoScroll are the only places here that change it, and isAutolearning checks it
     * together with autoflashing.
     */
    public static boolean autoscrolling = false;
    public static boolean autoflashing = false;
    private JPopupMenu popUpMenu;
    /**
     * Popup state: 0 idle, 1 while the popup is showing, 2 just after it closed. mouseClicked
     * ignores clicks in state 1 and swallows exactly one click in state 2, so the click that
     * dismisses the popup does not also pause learning or toggle bars; menu actions reset it to 0.
     */
    private int popUpState = 0;
    private JMenu menuLearn;
    private JCheckBoxMenuItem flashBox;
    private JCheckBoxMenuItem hideRightColumnBox;
    private JCheckBoxMenuItem hideLeftColumnBox;
    private JMenuItem autoFlashMenu;
    private JMenuItem autoScrollMenu;
    private JMenuItem newWordsItem;
    private JMenuItem newDialogueItem;
    private JMenuItem coreVocabularyA1Item;
    private JMenuItem coreVocabularyA2Item;
    private JMenuItem removePermanentPhrasesItem;
    /**
     * Created by the first startAutoFlash and reused afterwards, so setAutoFlashSpeed has no
     * effect until auto flash has run once.
     */
    private Timer flashTimer;

    public ProjectView(MainView parent) {
        this.topui = parent;
        // An alpha of -1 means no translucency. Otherwise the panel is painted as a see-through
        // grid whose background keeps the pbackground RGB and takes the configured alpha, e.g.
        // pbackground 0x202020 with alpha 200 gives RGBA (32, 32, 32, 200).
        if (AppPreferences.alpha != -1) {
            setOpaque(false);
            setGrid(true);
            setTransparent(true);
            Color c = new Color(AppPreferences.pbackground);
            setBackground(new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha));
        } else {
            // Without translucency the panel is opaque and takes the main panel colour only when a
            // pbackground preference is set.
            setOpaque(true);
            if (AppPreferences.pbackground != 0) {
                setBackground(topui.getMainPanelBackgroundColor());
            }
        }
        setLayout(new BorderLayout());
        // Order matters: setMenuLearn creates the three check box items that setPopup's listener
        // moves between menus, so it has to run before setPopup. The Action fields used by the
        // menus and the tool bar already exist because field initializers run before the
        // constructor body.
        createProjectTextPane();
        setMenuLearn();
        setPopup();
        createToolBar();
    }

    private void createToolBar() {
        bar = new JToolBar();
        bar.setBorder(BorderFactory.createEmptyBorder(8, 16, 0, 16));
        bar.setFloatable(false);
        if (AppPreferences.alpha != -1) {
            bar.setOpaque(false);
        } else {
            bar.setOpaque(false);
        }
        BreathingRippleKodoButton homeButton = new BreathingRippleKodoButton("Home");
        homeButton.setBackground(new Color(108, 8, 108));
        homeButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2,
                                                             AppPreferences.borderSize, AppPreferences.borderSize * 2));
        homeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // From the focus card the home button only returns to the memory card. From any
                // other card it also ends an open test, stops both study modes and turns spaced
                // repetition display back on.
                if (topui.getCurrentCardName().equals("Focus")) {
                    topui.showCard("Memory");
                    return;
                }
                topui.showCard("Memory");
                if (AppPreferences.testMode) {
                    getProject().closeTest();
                }
                stopAutolearning();
                showRepetitions(true);
            }
        });
        BreathingRippleKodoButton removeButton = new BreathingRippleKodoButton("");
        removeButton.setBackground(new Color(8, 108, 108));
        removeButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2,
                                                            AppPreferences.borderSize, AppPreferences.borderSize * 2));
        // setAction copies the action's name into the button text, and removePhraseAction has no
        // name, so the text has to be set after the action, not before.
        removeButton.setAction(removePhraseAction);
        removeButton.setText(" X ");
        BreathingRippleKodoButton buttonNext = new BreathingRippleKodoButton(ResourceBundle.getBundle("linguist/Bundle",
                                                                                                      AppPreferences.getUserLocale()).getString("NEXT"));
        buttonNext.setBackground(new Color(8, 108, 108));
        buttonNext.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2,
                                                             AppPreferences.borderSize, AppPreferences.borderSize * 2));

        // The bundle text given to the constructor is replaced here by nextAction's own name,
        // which is read from the same bundle key.
        buttonNext.setAction(nextAction);
        buttonNext.setName("NextSegment");
        BreathingRippleKodoButton buttonPrevious = new BreathingRippleKodoButton(ResourceBundle.getBundle("linguist/Bundle",
                                                                                                          AppPreferences.getUserLocale()).getString("PREVIOUS"));
        buttonPrevious.setBackground(new Color(8, 108, 108));
        buttonPrevious.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2,
                                                                 AppPreferences.borderSize, AppPreferences.borderSize * 2));

        buttonPrevious.setAction(previousAction);
        buttonPrevious.setName("PreviousSegment");

        BreathingRippleKodoButton buttonFocus = new BreathingRippleKodoButton(ResourceBundle.getBundle("linguist/Bundle",
                                                                                                      AppPreferences.getUserLocale()).getString("FOCUS"));
        buttonFocus.setBackground(new Color(8, 108, 108));
        buttonFocus.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2,
                                                              AppPreferences.borderSize, AppPreferences.borderSize * 2));

        buttonFocus.setAction(focusAction);
        buttonFocus.setName("NextSegment");

        // Glue on both sides centres the buttons, and the struts set the gaps, with a wider gap
        // between the focus button and the editing buttons.
        bar.add(Box.createHorizontalGlue());
        bar.add(homeButton);
        bar.add(Box.createHorizontalStrut(2));
        bar.add(buttonFocus);
        bar.add(Box.createHorizontalStrut(8));
        bar.add(removeButton);
        bar.add(Box.createHorizontalStrut(2));
        bar.add(buttonPrevious);
        bar.add(Box.createHorizontalStrut(2));
        bar.add(buttonNext);
        bar.add(Box.createHorizontalGlue());
    }

    public JToolBar getToolBar() {
        return bar;
    }

    public JMenu getMenuLearn() {
        return menuLearn;
    }

    private void setMenuLearn() {
        // Items are built from the shared Action fields, so the popup menu, which adds
        // autoFlashAction and autoScrollAction as well, shows the same names and enabled state as
        // this menu.
        newWordsItem = new JMenuItem(newWordsAction);
        newDialogueItem = new JMenuItem(newDialogueAction);
        coreVocabularyA1Item = new JMenuItem(coreVocabularyActionA1);
        coreVocabularyA2Item = new JMenuItem(coreVocabularyActionA2);
        removePermanentPhrasesItem = new JMenuItem(removePermanentPhrasesAction);
        autoFlashMenu = new JMenuItem(autoFlashAction);
        autoScrollMenu = new JMenuItem(autoScrollAction);
        flashBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle",
                                                                  AppPreferences.getUserLocale()).getString("ONE BY ONE"));
        flashBox.setSelected(AppPreferences.flash);
        flashBox.addItemListener(flashItemListener);
        hideRightColumnBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle",
                                                                            AppPreferences.getUserLocale()).getString("HIDE ADDITIONAL LANGUAGES"));
        // hideColumn records which column is masked: 1 hides the additional languages, 2 masks the
        // new language and 0 hides neither, so at most one of the two boxes starts selected.
        if (AppPreferences.hideColumn == 1) {
            hideRightColumnBox.setSelected(true);
        }
        hideRightColumnBox.addItemListener(rightColumnItemListener);
        hideLeftColumnBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle",
                                                                           AppPreferences.getUserLocale()).getString("MASK NEW LANGUAGE"));
        if (AppPreferences.hideColumn == 2) {
            hideLeftColumnBox.setSelected(true);
        }
        hideLeftColumnBox.addItemListener(leftColumnItemListener);

        menuLearn = new JMenu(ResourceBundle.getBundle("linguist/Bundle",
                                                       AppPreferences.getUserLocale()).getString("LEARN"));
        menuLearn.add(newWordsItem);
        menuLearn.add(newDialogueItem);
        menuLearn.add(coreVocabularyA1Item);
        menuLearn.add(coreVocabularyA2Item);
        menuLearn.addSeparator();
        menuLearn.add(removePermanentPhrasesItem);
        menuLearn.addSeparator();
        menuLearn.add(autoFlashMenu);
        menuLearn.add(autoScrollMenu);
        menuLearn.addSeparator();
        menuLearn.add(flashBox);
        menuLearn.add(hideLeftColumnBox);
        menuLearn.add(hideRightColumnBox);
    }

    private void setPopup() {
        popUpMenu = new JPopupMenu();
        popUpMenu.add(autoFlashAction);
        popUpMenu.add(autoScrollAction);
        popUpMenu.add(floatMemoryAction);
        popUpMenu.addSeparator();
        // A Swing component can have only one parent, so adding the three check box items to the
        // popup takes them out of the Learn menu. The listener moves them into the popup, after
        // the fixed items added above, when it opens, and back into the Learn menu when it closes.
        popUpMenu.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                popUpState = 1;
                popUpMenu.add(flashBox);
                popUpMenu.add(hideLeftColumnBox);
                popUpMenu.add(hideRightColumnBox);
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                popUpState = 2;
                menuLearn.add(flashBox);
                menuLearn.add(hideLeftColumnBox);
                menuLearn.add(hideRightColumnBox);
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                // Cancelling only records the closed state; it does not move the check box items.
                popUpState = 2;
            }

        });
    }

    private void showPopUp(Component comp, int x, int y) {
        popUpMenu.show(comp, x, y);
    }

    public void setAdjustmentType(boolean multiple) {
        adjustmentType = multiple;
    }

    /**
     * Adds or removes the pin-to-bottom listener on the pane's vertical scroll bar. The pane sits
     * in a viewport inside a scroll pane, hence the double getParent. The listener object is made
     * once and kept, so a later removal passes the same instance that was added; it acts only
     * while adjustmentType is false.
     */
    private void adjustVerticalScrollBar(boolean adjust) {
        JScrollPane projectScroll = (JScrollPane) projectTextPane.getParent().getParent();
        if (adjust) {
            if (gridOneAdjustmentListener == null) {
                gridOneAdjustmentListener = new AdjustmentListener() {
                    @Override
                    public void adjustmentValueChanged(AdjustmentEvent e) {
                        if (!adjustmentType) {
                            e.getAdjustable().setValue(e.getAdjustable().getMaximum());
                        }
                    }

                };
            }
            projectScroll.getVerticalScrollBar().addAdjustmentListener(gridOneAdjustmentListener);
        } else {
            if (gridOneAdjustmentListener != null) {
                projectScroll.getVerticalScrollBar().removeAdjustmentListener(gridOneAdjustmentListener);
            }
        }
    }

    /**
     * Sets up an empty in-memory project, then loads services and makes the resource view react to
     * the clipboard. With the prompter preference on, it refreshes the prompter and loads text
     * shortcuts, but only when a shortcuts file path is configured and the resource view has a
     * shortcuts object.
     */
    public void startProject() {
        createProject();
        topui.getResourceLoader().loadServices();

        topui.getResourceView().setClipboardSensitive(true);
        if (AppPreferences.prompter) {
            topui.getSourceView().updatePrompter();
            if (AppPreferences.textShortcutsFile != null && AppPreferences.textShortcutsFile.length() > 0) {
                TextShortcuts ts = topui.getResourceView().getTextShortcuts();
                if (ts != null) {
                    ts.loadShortcuts();
                }
            }
        }
    }

    /**
     * Opens AppPreferences.currentProject if it names an existing file or directory, first
     * recording its folder (a file's parent, or the directory itself) as projectDirectory.
     * Otherwise it picks a location for a new session and asks the existing project to create its
     * file, so a project has to be set already for that branch.
     */
    public void loadProject() {
        boolean createFile = true;
        if (AppPreferences.currentProject != null && AppPreferences.currentProject.length() > 0) {
            File file = new File(AppPreferences.currentProject);
            if (file.exists()) {
                if (!file.isDirectory()) {
                    AppPreferences.projectDirectory = file.getParent();
                } else {
                    AppPreferences.projectDirectory = file.getPath();
                }
                System.out.println("Loading session: " + AppPreferences.currentProject);
                prepareProject(AppPreferences.currentProject);
                createFile = false;
            }
        }
        if (createFile) {
            String loc;
            // Location order: an explicit projectLocationDir, else an application folder in the
            // home directory. On operatingSystem 0 that folder moves into a Documents directory
            // when one exists, e.g. home/Documents/<folder> instead of home/<folder>.
            if (AppPreferences.projectLocationDir.length() > 0) {
                loc = AppPreferences.projectLocationDir;
            } else {
                loc = System.getProperty("user.home") + AppPreferences.fs + "LanguageCracker";
                if (AppPreferences.operatingSystem == 0) {
                    String wloc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
                    File f = new File(wloc);
                    if (f.exists()) {
                        loc = wloc + AppPreferences.fs + "LanguageCracker";
                    }
                }
            }
            AppPreferences.projectDirectory = loc;
            project.createFile(false);
            // The spaced repetition pass runs only when the new document exists and the preference
            // is on; showLanguages runs in either case.
            if (AppPreferences.repetitionSpaced) {
                XLIFF xliff = project.getXLIFF();
                if (xliff != null) {
                    xliff.spacedRepetition(true);
                }
            }
            topui.showLanguages();
        }
    }

    /**
     * Teardown order matters: the project is marked closed and its workflows are cancelled before
     * its files are emptied, and the field is set to null only at the end because every step
     * before reads it. With no project, nothing happens.
     */
    public void closeProject() {
        if (project != null) {
            project.setClosed(true);
            topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(0);
            topui.setTitle(AppPreferences.appTitle);

            project.removeWorkflow();
            project.cancelGluedWorkflows();
            XLIFF xliff = project.getXLIFF();
            if (xliff != null) {
                // Two shapes: a multi-document project keeps its XLIFF documents in getProjects,
                // so each document's files are handled in turn and the list is then cleared, while
                // a single-document project handles only its own files. For each file the units
                // are cleared, the file is detached, and any translatable resource registered
                // under the file's translatable path is removed from the resource view.
                List projects = project.getProjects();
                if (projects != null) {
                    Iterator it = projects.iterator();
                    while (it.hasNext()) {
                        Object object = it.next();
                        if (object instanceof XLIFF) {
                            XLIFF x = (XLIFF) object;
                            List files = x.getFiles();
                            Iterator itt = files.iterator();
                            while (itt.hasNext()) {
                                XliffFile file = (XliffFile) itt.next();
                                FileBody body = file.getBody();
                                if (body != null) {
                                    body.getTransUnits().clear();
                                }
                                x.removeChild(file);
                                String opath = file.getTranslatablePath();
                                if (opath != null) {
                                    Translatable tr = topui.getResourceView().getTranslatable(opath);
                                    if (tr != null) {
                                        topui.getResourceView().removeTranslatable(tr);
                                    }
                                }
                            }
                        }
                    }
                    projects.clear();
                } else {
                    List files = xliff.getFiles();
                    Iterator it = files.iterator();
                    while (it.hasNext()) {
                        XliffFile file = (XliffFile) it.next();
                        FileBody body = file.getBody();
                        if (body != null) {
                            body.getTransUnits().clear();
                        }
                        xliff.removeChild(file);
                        String opath = file.getTranslatablePath();
                        if (opath != null) {
                            Translatable tr = topui.getResourceView().getTranslatable(opath);
                            if (tr != null) {
                                topui.getResourceView().removeTranslatable(tr);
                            }
                        }
                    }
                }
            }
            project.clearUnitsInView();
            topui.getResourceLoader().getResourceLoaderList().clear();
            topui.getResourceLoader().getDocumentLoaderList().clear();
            topui.getResourceView().closeOOResource();
            topui.getResourceView().clearMTCache();
            // Static state is reset here as well, so the next session starts with zero unit, file
            // and first-pass counters, an empty project memory and no user project name, and the
            // glossary entry count and its message flag start over.
            Project.userProjectName = null;
            Project.getProjectMemory().clear();
            project.getTags().clear();
            resetProjectTextPane();
            project.setStatusForUnit(-1);
            WorkflowManager.workflowStarted = false;
            Segmentation segmentation = topui.getSegmentation();
            if (segmentation != null) {
                segmentation.setFilterSegmentation(null);
            }
            project = null;
            XLIFF.unitCounter = 0;
            XLIFF.fileCounter = 0;
            XLIFF.firstPassCounter = 0;
            GlossaryResource.totalEntriesLoaded = 0;
            GlossaryResource.trialMessageDisplayed = false;

        }
    }

    /**
     * Unlike startProject, this first records the last session's resources and then creates the
     * project file at once. The prompter is refreshed only when its preference is on.
     */
    public void newProject() {
        topui.getResourceLoader().createLastSessionResourcesList();
        createProject();
        project.createFile(false);
        if (AppPreferences.prompter) {
            topui.getSourceView().updatePrompter();
        }
    }

    /**
     * Opens a file selection dialog for a project file.
     *
     * @param i dialog type; 2 opens in the memory directory
     * @param folder true to choose a directory
     */
    public void openProject(final int i, final boolean folder) {
        // While the dialog is open, the main window is taken off always-on-top and clickToHide is
        // switched off. Both are put back after the choice: click-to-hide only if it was on
        // before, and always-on-top only if that preference is set.
        topui.setAlwaysOnTop(false);
        final String dir;
        // Start directory priority: the memory directory for dialog type 2, then
        // projectLocationDir, then projectDirectory, then the home directory; null or empty values
        // are skipped.
        if (i == 2 && AppPreferences.memoryDirectory != null && AppPreferences.memoryDirectory.length() > 0) {
            dir = AppPreferences.memoryDirectory;
        } else if (AppPreferences.projectLocationDir != null && AppPreferences.projectLocationDir.length() > 0) {
            dir = AppPreferences.projectLocationDir;
        } else if (AppPreferences.projectDirectory != null && AppPreferences.projectDirectory.length() > 0) {
            dir = AppPreferences.projectDirectory;
        } else {
            dir = System.getProperty("user.home");
        }

        final boolean cth = AppPreferences.clickToHide;
        if (cth) {
            AppPreferences.clickToHide = false;
        }
        // Except on operatingSystem 2, JavaFX choosers are used. They must run on the JavaFX
        // thread, so the dialog goes through Platform.runLater, and the result is handed back to
        // the Swing event thread with invokeLater, where the window and preference changes happen.
        // The file chooser offers a single .xlf filter, and the directory chooser is used when
        // folder is true.
        if (AppPreferences.operatingSystem != 2) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        File file;
                        if (!folder) {
                            FileChooser fileChooser = new FileChooser();
                            //Set extension filter
                            FileChooser.ExtensionFilter extFilter2 = new FileChooser.ExtensionFilter("XLIFF Files", "*.xlf");
                            fileChooser.getExtensionFilters().add(extFilter2);
                            if (dir.length() > 0) {
                                File f = new File(dir);
                                if (f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }
                            file = fileChooser.showOpenDialog(null);
                        } else {
                            DirectoryChooser fileChooser = new DirectoryChooser();
                            if (dir.length() > 0) {
                                File f = new File(dir);
                                if (f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }
                            file = fileChooser.showDialog(null);
                        }
                        // Runs even when the user cancels, so the window settings are restored in
                        // that case too; a null file ends it there.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                if (cth) {
                                    AppPreferences.clickToHide = true;
                                }
                                if (AppPreferences.alwaysOnTop) {
                                    topui.setAlwaysOnTop(true);
                                }
                                if (file != null) {
                                    String name = file.getName().toLowerCase();
                                    // Accepted choices are any directory or a file whose
                                    // lower-cased name ends with one of the listed extensions, so
                                    // "Lesson.XLF" passes. Dialog type 2 stores the parent folder
                                    // as memoryDirectory; otherwise projectDirectory becomes the
                                    // file's folder or the chosen directory. The running
                                    // translation is ended and the old project closed before
                                    // loadProject opens the new path.
                                    if (file.isDirectory() || name.endsWith(".xlf") || name.endsWith(".ttx") || name.endsWith(".tmx") || name.endsWith(".xliff") || name.endsWith(".sdlxliff") || name.endsWith(".ctp") || name.endsWith(".sdlppx") || name.endsWith(".mqxlz")
                                            || name.endsWith(".mxliff") || name.endsWith(".mqxliff") || name.endsWith(".txml") || name.endsWith(".txlf")) {
                                        String path = file.getPath();
                                        if (i == 2) {
                                            AppPreferences.memoryDirectory = file.getParent();
                                        } else if (!file.isDirectory()) {
                                            AppPreferences.projectDirectory = file.getParent();
                                        } else {
                                            AppPreferences.projectDirectory = file.getPath();
                                        }
                                        topui.getWorkflowView().getWorkflowManager().endTranslation();
                                        topui.getProjectView().closeProject();
                                        AppPreferences.currentProject = path;
                                        loadProject();
                                    }
                                }
                            }
                        });
                    } catch (Exception ex) {
                        // An exception from the dialog code is reported with its message in a
                        // dialog on the Swing thread.
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });
                    }
                }
            });
        } else {

            // On operatingSystem 2, a Swing chooser runs modally on the current thread and accepts
            // files and directories. Its filter description is picked from i (0, 1 or 2), and the
            // same extension check and directory bookkeeping as in the JavaFX branch follow.
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            String[] pro = {"LC Session (*.xlf)"};
            final FileFilters filters = new FileFilters();

            if (i == 0) {
                filters.setFileFilters(pro, "LC Session (*.xlf)", jFileChooser);
            } else if (i == 1) {
                filters.setFileFilters(pro, "SDLPPX Projects (*.sdlppx)", jFileChooser);
            } else if (i == 2) {
                filters.setFileFilters(pro, "TMX Projects (*.tmx)", jFileChooser);
            }
            File file = new File(dir);
            jFileChooser.setSelectedFile(new File(""));
            jFileChooser.setCurrentDirectory(file);
            jFileChooser.repaint();
            int ret = jFileChooser.showOpenDialog(topui);
            if (JFileChooser.APPROVE_OPTION == ret) {
                file = jFileChooser.getSelectedFile();
                String name = file.getName().toLowerCase();
                if (file.isDirectory() || name.endsWith(".xlf") || name.endsWith(".ttx") || name.endsWith(".tmx") || name.endsWith(".xliff") || name.endsWith(".sdlxliff") || name.endsWith(".ctp") || name.endsWith(".sdlppx") || name.endsWith(".mqxlz")
                        || name.endsWith(".mxliff") || name.endsWith(".mqxliff") || name.endsWith(".txml") || name.endsWith(".txlf")) {
                    String path = file.getPath();
                    if (i == 2) {
                        AppPreferences.memoryDirectory = file.getParent();
                    } else if (!file.isDirectory()) {
                        AppPreferences.projectDirectory = file.getParent();
                    } else {
                        AppPreferences.projectDirectory = file.getPath();
                    }
                    topui.getWorkflowView().getWorkflowManager().endTranslation();
                    topui.getProjectView().closeProject();
                    AppPreferences.currentProject = path;
                    loadProject();
                }
            }
            if (cth) {
                AppPreferences.clickToHide = true;
            }
            if (AppPreferences.alwaysOnTop) {
                topui.setAlwaysOnTop(true);
            }

        }
    }

    /**
     * Returns true without asking when there is no project or the autosave status is above zero.
     * Otherwise it asks whether to save, using the project name as the title or a fixed default.
     * Yes schedules the save on the event thread and returns true at once, No returns true, and
     * Cancel or closing the dialog returns false.
     */
    private boolean okToAbandon() {
        if (project == null) {
            return true;
        }
        String title = project.getName();
        if (title == null || title.length() == 0) {
            title = "CafeTran Espresso";
        }
        int i = topui.getWorkflowView().getWorkflowManager().getAutosaveStatus();
        if (i > 0) {
            return true;
        }
        int value = JOptionPane.showConfirmDialog(topui, ResourceBundle.getBundle("linguist/Bundle",
                                                                                  AppPreferences.getUserLocale()).getString("SAVE CHANGES IN THE PROJECT?"), title, JOptionPane.YES_NO_CANCEL_OPTION);
        switch (value) {
            case JOptionPane.YES_OPTION:
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        project.saveProject(false);
                    }
                });
                return true;
            case JOptionPane.NO_OPTION: {
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Makes a project with no path and gives it a root XLIFF element marked as this application's
     * own format. The element declares version 1.2, the standard XLIFF 1.2 namespace and three
     * application namespace prefixes: lc, text and learn.
     */
    private void createProject() {
        project = new Project(topui, null);
        String type = "version";
        String value = "1.2";
        XLIFF xliff = new XLIFF();
        xliff.isCrackerXLIFF = true;
        xliff.setName("xliff");
        xliff.setAttribute(type, value);
        xliff.setAttribute("xmlns", "urn:oasis:names:tc:xliff:document:1.2");
        xliff.setAttribute("xmlns:lc", "urn:languagecracker:lc");
        xliff.setAttribute("xmlns:text", "urn:languagecracker:text");
        xliff.setAttribute("xmlns:learn", "urn:languagecracker:learn");
        project.setXLIFF(xliff);
    }

    public Project getProject() {
        return project;
    }

    /**
     * Loads the project at the given path in the background.
     *
     * @param path file path or URI of the project
     */
    public void prepareProject(final String path) {
        project = new Project(topui, path);
        resetProjectTextPane();
        final String lcpath = path.toLowerCase();
        // construct does the loading and stores the outcome in success; finished reads that flag
        // and does nothing unless the load succeeded.
        MySwingWorker worker = new MySwingWorker() {
            boolean success = false;

            // Placeables are loaded first. Paths starting with http: or file: in any case, since
            // lcpath is lower-cased, are parsed as a URI, and a bad URI shows a message and
            // returns with success still false. A directory loads as a glued project, .sdlppx goes
            // to one zipped loader and .ctp or .mqxlz to another, and any other path loads as a
            // single file.
            @Override
            public Object construct() {
                Placeables.loadPlaceables();
                File file;
                if (lcpath.startsWith("http:") || lcpath.startsWith("file:")) {
                    URI uri;
                    try {
                        uri = new URI(path);
                    } catch (URISyntaxException ex) {
                        Logger.getLogger(ProjectView.class.getName()).log(Level.SEVERE, null, ex);
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(topui, "Bad URI syntax");
                            }
                        });
                        return null;
                    }
                    file = new File(uri);
                } else {
                    file = new File(path);
                }
                if (file.isDirectory()) {
                    success = project.loadGlueProject(file);
                } else if (lcpath.endsWith(".sdlppx")) {
                    success = project.makeZippedSDLProject(file);
                } else if (lcpath.endsWith(".ctp") || lcpath.endsWith(".mqxlz")) {
                    success = project.makeZippedCTProject(file);
                } else {
                    success = project.loadProject(file);
                }
                return null;
            }

            @Override
            public void finished() {
                // A multi-document project gets the document's path, or the project path when that
                // is null, as its session title, and its file list is shown. Otherwise, when there
                // is a current file, the title, source file references and skeleton are set up,
                // and then the glue mode decides where to start.
                if (success) {
                    project.chooseFile();
                    XLIFF xliff = project.getXLIFF();
                    if (xliff != null) {
                        List projects = project.getProjects();
                        if (projects != null) {
                            String p = xliff.getPath();
                            if (p == null) {
                                p = project.getProjectPath();
                            }
                            project.setTitleSession(p);
                            project.showFiles();
                        } else {
                            XliffFile xfile = xliff.getCurrentFile();
                            if (xfile != null) {
                                project.setTitleSession(project.getName());
                                project.checkSourceFilesReferences();
                                project.openSkeleton(xfile);
                            }
                            // Glue mode "true" works on glued units: when there are none, a
                            // message and the files dialog are shown; a stored last ID reopens
                            // that unit; otherwise the view mode is refreshed. Mode "false" with a
                            // current file resumes at the file's last ID or moves to the next
                            // unit. Any other value, or none, starts spaced repetition when it is
                            // enabled, or else resumes at the document's last ID or starts the
                            // workflow. An ID such as 42 is edited as "#42".
                            String gmode = xliff.getGlueMode();
                            if (gmode != null && gmode.equals("true")) {
                                project.setGluedWorkflow(true);
                                String id = xliff.getLastID();
                                if (xliff.getView().getGluedUnits().isEmpty()) {
                                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("linguist/Bundle",
                                                                                                  AppPreferences.getUserLocale()).getString("FOUND NO SEGMENTS"));
                                    xliff.getView().getMenu().showFilesDialog();
                                } else if (id != null) {
                                    project.edit("#" + id);
                                } else {
                                    project.updateViewMode(AppPreferences.gridView);
                                }
                            } else if (gmode != null && gmode.equals("false") && xfile != null) {
                                String id = xfile.getLastID();
                                if (id != null) {
                                    project.edit("#" + id);
                                } else {
                                    topui.getWorkflowView().next();
                                }
                            } else {
                                if (AppPreferences.repetitionSpaced) {
                                    topui.getWorkflowView().getWorkflowManager().start();
                                    xliff.spacedRepetition(true);
                                } else {
                                    String lastID = xliff.getLastID();
                                    if (lastID != null) {
                                        project.edit("#" + lastID);
                                    } else {
                                        topui.getWorkflowView().getWorkflowManager().start();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        worker.start();
    }

    /**
     * Returns project pane.
     *
     * @return projectTextPane
     */
    public JTextPane getProjectPane() {
        return projectTextPane;
    }

    /**
     * Stores a glossary resource in the first project file.
     *
     * @param rhref resource reference
     * @param ruid resource UID
     */
    void setGlossary(String rhref, String ruid) {
        // The setters and removers below share these guards and write only into the first file of
        // a document made by this application. They need a project, a document not marked as from
        // an external tool, a file at index 0 and a tool-id attribute starting with the fixed
        // prefix checked here; in any other case they do nothing. A change marks the document
        // unsaved and sets the autosave status to 1.
        if (project != null) {
            XLIFF xliff = project.getXLIFF();
            if (xliff != null && !xliff.isExternalToolXLIFF) {
                XliffFile pfile = xliff.getFile(0);
                if (pfile != null) {
                    String val = pfile.getAttribute("tool-id");
                    if (val != null && val.startsWith("CafeTran")) {
                        pfile.addGlossary(rhref, ruid);
                        xliff.saved = false;
                        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                    }
                }
            }
        }
    }

    /**
     * Removes the glossary resource from the first project file.
     *
     * @param rhref resource reference
     */
    public void removeGlossary(String rhref) {
        if (project != null) {
            XLIFF xliff = project.getXLIFF();
            if (xliff != null && !xliff.isExternalToolXLIFF) {
                XliffFile pfile = xliff.getFile(0);
                if (pfile != null) {
                    String val = pfile.getAttribute("tool-id");
                    if (val != null && val.startsWith("CafeTran")) {
                        pfile.removeGlossary(rhref);
                        xliff.saved = false;
                        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                    }
                }
            }
        }
    }

    /**
     * Stores a reference resource in the first project file.
     *
     * @param rhref resource reference
     * @param ruid resource UID
     */
    public void setReference(String rhref, String ruid) {
        if (project != null) {
            XLIFF xliff = project.getXLIFF();
            if (xliff != null && !xliff.isExternalToolXLIFF) {
                XliffFile pfile = xliff.getFile(0);
                if (pfile != null) {
                    String val = pfile.getAttribute("tool-id");
                    if (val != null && val.startsWith("CafeTran")) {
                        pfile.addReference(rhref, ruid);
                        xliff.saved = false;
                        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                    }
                }
            }
        }
    }

    /**
     * Returns a reference resource from the first project file.
     *
     * @param ruid resource UID
     */
    public String getReference(String ruid) {
        // ref stays null when any of the same guards as in the setters fails.
        String ref = null;
        if (project != null) {
            XLIFF xliff = project.getXLIFF();
            if (xliff != null && !xliff.isExternalToolXLIFF) {
                XliffFile pfile = xliff.getFile(0);
                if (pfile != null) {
                    String val = pfile.getAttribute("tool-id");
                    if (val != null && val.startsWith("CafeTran")) {
                        ref = pfile.getReference(ruid);
                    }
                }
            }
        }
        return ref;

    }

    /**
     * Removes a reference resource from the first project file.
     *
     * @param rhref resource reference
     */
    public void removeReference(String rhref) {
        if (project != null) {
            XLIFF xliff = project.getXLIFF();
            if (xliff != null && !xliff.isExternalToolXLIFF) {
                XliffFile pfile = xliff.getFile(0);
                if (pfile != null) {
                    String val = pfile.getAttribute("tool-id");
                    if (val != null && val.startsWith("CafeTran")) {
                        pfile.removeReference(rhref);
                        xliff.saved = false;
                        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                    }
                }
            }
        }
    }

    public void removeLibreOfficeReference() {
        if (project != null) {
            XLIFF xliff = project.getXLIFF();
            if (xliff != null && !xliff.isExternalToolXLIFF) {
                XliffFile pfile = xliff.getFile(0);
                if (pfile != null) {
                    String val = pfile.getAttribute("tool-id");
                    if (val != null && val.startsWith("CafeTran")) {
                        pfile.removeLibreOfficeReference();
                        xliff.saved = false;
                        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                    }
                }
            }
        }
    }

    /**
     * Clears text in project pane.
     */
    public void resetProjectTextPane() {
        // Requires project to be set whenever the pane exists, as both callers here ensure; only
        // the document view's contents are cleared.
        if (projectTextPane != null) {
            XLIFF xliff = project.getXLIFF();
            if (xliff != null) {
                xliff.getView().clearContents();
            }
        }
    }

    private void createProjectTextPane() {
        projectTextPane = new JTextPane();
        // The custom kit is registered for text/html before setContentType, because setContentType
        // installs the kit registered for that type; in the other order the default HTML kit would
        // be used.
        projectTextPane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
        projectTextPane.setDragEnabled(false);
        projectTextPane.setContentType("text/html");
        projectTextPane.putClientProperty("type", "project");
        Graphics g = projectTextPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }
        Color pbackground = null;
        // Custom colours apply when a background colour is set or a background image path is
        // given. The caret takes the background colour, and selected text is drawn in white on a
        // fixed purple.
        if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {
            pbackground = new Color(AppPreferences.background);
            Color pforeground = new Color(AppPreferences.foreground);
            Color selection = new Color(130, 67, 111);
            projectTextPane.setCaretColor(pbackground);
            projectTextPane.setBackground(pbackground);
            projectTextPane.setForeground(pforeground);
            projectTextPane.setSelectedTextColor(Color.WHITE);
            projectTextPane.setSelectionColor(selection);

        }
        // For this one look and feel, a HighlightCaret replaces the default caret.
        if (AppPreferences.laf != null && AppPreferences.laf.equals("Mac OS")) {
            projectTextPane.setCaret(new HighlightCaret());
        }

        projectTextPane.setFont(new Font(AppPreferences.tfontname, AppPreferences.tfontstyle, AppPreferences.tfontsize));
        projectTextPane.addHyperlinkListener(new ProjectHyperactive());
        projectTextPane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });
        projectTextPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                } else {
                    // A finished selection is used for look-up. Smart selection widens it to whole
                    // words when Alt is up, the click was a single left click, the preference is
                    // on and the source language separates words. For "hello world" with "ello wo"
                    // selected (offsets 1 to 8), getWordStart(1) gives 0 and getWordEnd(7) gives
                    // 11, so the whole phrase is selected; using end minus one keeps a selection
                    // that ends right at a word boundary from taking the following word.
                    boolean ctrl = UITools.isShortcutDown(evt);
                    JTextPane pane = (JTextPane) evt.getSource();
                    String sel = pane.getSelectedText();
                    if (sel != null) {
                        int mod = evt.getModifiersEx();
                        int cc = evt.getClickCount();
                        if ((mod & InputEvent.ALT_DOWN_MASK) != InputEvent.ALT_DOWN_MASK && cc < 2 && AppPreferences.smartSelection && evt.getButton() == MouseEvent.BUTTON1 && !AppPreferences.noWordSeparatorSourceLanguage) {
                            try {
                                int spos = Utilities.getWordStart(pane, pane.getSelectionStart());
                                int epos = Utilities.getWordEnd(pane, pane.getSelectionEnd()-1);
                                pane.setSelectionStart(spos);
                                pane.setSelectionEnd(epos);
                                sel = pane.getSelectedText();
                            } catch (BadLocationException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Without the shortcut key and with multiple selection off, the text goes
                        // straight to AI translation and to speech when their preferences equal 2.
                        // With the shortcut key or multiple selection on, it is added to the AI
                        // resource's multiple selection instead.
                        sel = XMLHelper.parseTags(sel);
                        ResourceView rview = topui.getResourceView();
                        if (!ctrl && !AppPreferences.multipleSelection) {
                            if (AppPreferences.chatGPTAction == 2) {
                                rview.translateAI(sel);
                            }
                            if (AppPreferences.speakTTS == 2) {
                                rview.speak(sel);
                            }
                        } else {
                            rview.getAIResource().addMultipleSelection(sel);
                        }
                    }
                }
            }

            @Override
            public void mouseClicked(MouseEvent evt) {
                // See popUpState: this swallows clicks while the popup is open and the one click
                // right after it closes.
                if (popUpState == 1) {
                    return;
                } else if (popUpState == 2) {
                    popUpState = 0;
                    return;
                }
                // Only single clicks act. In float memory mode, outside the study modes, a click
                // toggles the main tool bars and this view's tool bar together, unless it followed
                // a link. Then a pending multiple selection, fetched with
                // getMultipleSelection(true), is translated or spoken under the same value-2
                // preferences; without one, the tooltip is hidden and, outside test mode, a
                // running study mode is paused or resumed.
                int c = evt.getClickCount();
                ResourceView rview = topui.getResourceView();
                if (c == 1) {
                    if (AppPreferences.floatMemory && !isAutolearning()) {
                        if (linkEntered) {
                            linkEntered = false;
                            return;
                        }
                        if (!topui.getToolBarsPanel().isVisible()) {
                            topui.getToolBarsPanel().setVisible(true);
                            getToolBar().setVisible(true);
                        } else {
                            topui.getToolBarsPanel().setVisible(false);
                            getToolBar().setVisible(false);
                        }
                    }
                    String sel = rview.getAIResource().getMultipleSelection(true);
                    if (sel != null) {
                        if (AppPreferences.chatGPTAction == 2) {
                            rview.translateAI(sel);
                        }
                        if (AppPreferences.speakTTS == 2) {
                            rview.speak(sel);
                        }
                    } else {
                        hideTooltip();
                        if (AppPreferences.testMode) {
                            return;
                        }
                        pauseAutoLearning();
                    }
                }
            }

        }
        );
        projectTextPane.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Outside test mode, Space and Enter are consumed: they pause or resume a running
                // study mode, or else move to the next unit. In test mode, Space, Enter and Escape
                // are consumed and each records a different answer status through the project.
                int keycode = e.getKeyCode();
                if (!AppPreferences.testMode) {
                    if (keycode == KeyEvent.VK_SPACE || keycode == KeyEvent.VK_ENTER) {
                        e.consume();
                        if (isAutolearning()) {
                            pauseAutoLearning();
                        } else {
                            topui.getWorkflowView().next();
                        }
                    }
                } else {
                    if (keycode == KeyEvent.VK_SPACE) {
                        e.consume();
                        getProject().setAnswerStatusSpace();
                    } else if (keycode == KeyEvent.VK_ENTER) {
                        e.consume();
                        getProject().setAnswerStatusEnter();
                    } else if (keycode == KeyEvent.VK_ESCAPE) {
                        e.consume();
                        getProject().setAnswerStatusEscape();
                    }
                }
            }
        }
        );

        projectTextPane.setEditable(false);
        // From here on the pane sits in the scroll pane's viewport, which is why later code can
        // reach the viewport and the scroll pane through getParent.
        JScrollPane projectScroll = new JScrollPane(projectTextPane);
        projectScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        if (pbackground != null) {
            projectScroll.setBackground(pbackground);
        }
        projectScroll.setOpaque(false);
        projectScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        projectScroll.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
        // Without translucency and with an existing image file, the default viewport is replaced
        // by a ScrollPaneWatermark holding the same pane, and the main view receives the image URL
        // together with that viewport.
        if (AppPreferences.alpha == -1) {
            if (AppPreferences.pBackgroundIm.length() > 0) {
                File file = new File(AppPreferences.pBackgroundIm);
                if (file.exists()) {
                    JViewport vp = (JViewport) projectTextPane.getParent();
                    JScrollPane scroll = (JScrollPane) vp.getParent();
                    ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                    try {
                        URL url = file.toURI().toURL();
                        viewport.setView(projectTextPane);
                        viewport.setOpaque(false);
                        scroll.setViewport(viewport);
                        topui.setBackgroundImage(url, viewport);
                    } catch (MalformedURLException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        add(projectScroll, BorderLayout.CENTER);
    }

    /**
     * Returns target translation locale.
     *
     * @return locale
     */
    public Locale getProjectTargetLocale() {
        // Falls back to the JVM default locale when there is no project or the project has no
        // target locale.
        Locale loc;
        if (project != null) {
            loc = project.getLocale();
            if (loc == null) {
                loc = Locale.getDefault();
            }
        } else {
            loc = Locale.getDefault();
        }
        return loc;
    }

    /**
     * Returns source translation locale.
     *
     * @return locale
     */
    public Locale getProjectLocale() {
        // Unlike the target variant, this falls back to the default only when there is no project;
        // a null source locale from the project is returned as it is.
        Locale loc;
        if (project != null) {
            loc = project.getSrcLocale();
        } else {
            loc = Locale.getDefault();
        }
        return loc;
    }

    /**
     * Saves project to a file.
     */
    public void saveProject() {
        // Deferred to the event thread and checked again there, so a project closed in the
        // meantime is not saved.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (project != null) {
                    project.saveProject(false);
                }
            }
        });
    }

    /**
     * Saves project to a file selected by user.
     */
    public void saveAsProject() {
        if (project != null) {
            project.saveProjectAs();
        }
    }

    /**
     * Exports project to a format selected by user.
     *
     * @param as - to be used in Project.exportProject as format identifier
     */
    public void exportProjectAs(final int as) {
        // The null check runs twice: once to warn the user right away, and again inside the
        // deferred task because the project can be closed before it runs. The format identifier is
        // passed on unchanged.
        if (project == null) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NO PROJECT!"));
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (project != null) {
                    project.exportProject(as);
                }
            }
        });
    }

    /**
     * Moves to the next translation unit.
     */
    public void next() {
        // Needs a loaded project; there is no null check here or in previous.
        project.nextTUS();
    }

    /**
     * Moves to the previous translation unit.
     */
    public void previous() {
        project.previousTUS();
    }

    /**
     * Searches for duplicate units.
     */
    public void searchCurrentDuplicates() {
        // Takes the unit the workflow is currently checking and searches the resource view for
        // units with the same source text; with no document or no such unit, nothing happens.
        ResourceView rv = topui.getResourceView();
        XLIFF xliff = project.getXLIFF();
        if (xliff != null) {
            XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
            if (tu != null) {
                rv.searchForDuplicateUnits(tu.getSourceText());
            }
        }
    }

    /**
     * Looks up a string in the project file.
     *
     * @param s string
     * @param mode search mode
     */
    public void searchEntry(String s, String r, int mode) {
        // Passes both strings and the mode on unchanged; with no project there is no search.
        if (project != null) {
            project.searchProjectFile(s, r, mode);
        }
    }

    /**
     * Goes to a translation unit.
     *
     * @param s string
     * @return true or false
     */
    boolean goToTU(String s) {
        // Takes a 1-based segment number and edits the unit at the 0-based index. For "12", no
        // becomes 11, and "#11" is edited when the project has more than 11 units; a larger number
        // shows a not-found message. Non-numbers, zero, negative numbers or a missing project
        // return false.
        int no = -1;
        try {
            no = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return false;
        }
        if (no > 0) {
            --no;
        } else {
            return false;
        }
        String s2 = "#" + Integer.toString(no);
        if (project != null) {
            int number = project.getCurrentUnitsNumber();
            if (no < number) {
                project.edit(s2, no);
                return true;
            } else {
                JOptionPane.showMessageDialog(this, "Segment number " + s + " not found");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * View a range of translation unit.
     *
     * @param s range
     * @return true or false
     */
    boolean viewRange(String s) {
        // Splits at the first hyphen, so "3-7" gives 3 and 7, which go to project.viewRange
        // without checks on order or bounds. A leading minus, as in "-3-7", leaves an empty first
        // part that fails to parse, so false is returned.
        int i = s.indexOf('-');
        if (i == -1) {
            return false;
        }
        String s1 = s.substring(0, i);
        String s2 = s.substring(i + 1);
        int no1 = -1;
        int no2;
        try {
            no1 = Integer.parseInt(s1);
        } catch (NumberFormatException ex) {
            return false;
        }
        try {
            no2 = Integer.parseInt(s2);
        } catch (NumberFormatException ex) {
            return false;
        }
        if (project != null) {
            project.viewRange(no1, no2);
            return true;
        }
        return false;
    }

    /**
     * Views message in Html format.
     *
     * @param mes message string
     */
    public void showProjectMessage(String mes) {
        // Replaces the whole document body with mes and moves the caret to the top. If
        // setInnerHTML throws, the method still goes on to tell the document view that the view
        // type changed.
        HTMLDocument doc = (HTMLDocument) projectTextPane.getDocument();
        try {
            doc.setInnerHTML(doc.getDefaultRootElement(), mes);
            projectTextPane.setCaretPosition(0);
        } catch (Exception e) {
        }
        XLIFF xlf = project.getXLIFF();
        if (xlf != null) {
            xlf.getView().viewTypeChanged();
        }
    }

    /**
     * Scrolls to a segment preserving the margin of 1/3 of the visible area.
     *
     * @param dot offset of the segment
     */
    public void scrollToSegment(final int dot) {
        // Deferred to the event thread. A rectangle as tall as the visible area is placed a third
        // of that height above the segment's top and scrolled into view. With a visible height of
        // 600 px and a segment at y 1200, the rectangle starts at 1000, leaving the segment 200 px
        // below the top edge when enough text follows.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    Rectangle2D r0 = projectTextPane.modelToView2D(dot);
                    Rectangle r = projectTextPane.getVisibleRect();
                    int w = (int) r.getWidth();
                    int h = (int) r.getHeight();
                    int x = (int) r.getX();
                    int y0 = (int) r0.getY();
                    r = new Rectangle(x, y0 - h / 3, w, h);
                    projectTextPane.scrollRectToVisible(r);
                } catch (BadLocationException ex) {
                    Logger.getLogger(ProjectView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    /**
     * Changes only the repeat delay; the initial delay stays 0.
     */
    public void setAutoFlashSpeed(int delay) {
        if (flashTimer != null) {
            flashTimer.setDelay(delay);
        }
    }

    /**
     * Outside test mode, this turns spaced repetition off, needs at least two units, and hides the
     * focus UI, or in float memory mode only the tool bars. It records auto flash as the preferred
     * mode, which startAutolearning reads later, and shows one unit per page. Each timer tick
     * calls flashNext, first at once and then every autoFlashDuration milliseconds; a later start
     * reuses the timer and keeps any speed set since.
     */
    public void startAutoFlash() {
        if (AppPreferences.testMode) {
            return;
        }
        if (AppPreferences.repetitionSpaced) {
            showRepetitions(false);
        }
        int size = getProject().getCurrentUnitsNumber();
        if (size < 2) {
            return;
        }
        projectTextPane.requestFocusInWindow();
        if (!AppPreferences.floatMemory) {
            topui.hideFocusUI(true);
        } else {
            topui.getToolBarsPanel().setVisible(false);
            getToolBar().setVisible(false);
        }
        topui.getTargetView().setButtonLearnState(true);
        AppPreferences.autoFlash = true;
        AppPreferences.autoScroll = false;
        autoflashing = true;
        AppPreferences.pagesize = 1;
        if (flashTimer == null) {
            flashTimer = new Timer(AppPreferences.autoFlashDuration, e -> {
                topui.getWorkflowView().flashNext();
            });
            flashTimer.setInitialDelay(0);
            flashTimer.start();
        } else {
            flashTimer.start();
        }
    }

    /**
     * Pause and resume act only while auto flash runs. They show or hide the tool bars panel and
     * stop or restart the same timer, which fires at once on resume because its initial delay is
     * 0.
     */
    public void pauseAutoFlash() {
        if (!autoflashing) {
            return;
        }
        topui.getToolBarsPanel().setVisible(true);
        if (flashTimer != null) {
            flashTimer.stop();
        }
    }

    public void resumeAutoFlash() {
        if (!autoflashing) {
            return;
        }
        topui.getToolBarsPanel().setVisible(false);
        if (flashTimer != null) {
            flashTimer.start();
        }
    }

    /**
     * The autoFlash preference stays set, so the mode is still remembered. The page size goes back
     * to the default unless one-by-one display is on, in which case it stays 1.
     */
    public void stopAutoFlash() {
        if (!autoflashing) {
            return;
        }
        autoflashing = false;
        if (!AppPreferences.flash) {
            AppPreferences.pagesize = AppPreferences.pagesizeDefault;
        }
        if (flashTimer != null) {
            flashTimer.stop();
        }
        topui.getTargetView().setButtonLearnState(false);
        topui.hideFocusUI(false);
    }

    /**
     * Auto scroll state shared by the timer callback and resumeAutoScroll: start is the nanoTime
     * of the current run, -1 until its first tick; startY is the view offset the run began at;
     * delay is the next initial delay; repeat marks that the bottom was reached.
     */
    private int delay = 0;
    private long start = -1;
    private int startY = 0;
    private boolean repeat = false;
    private Timer scrollTimer;

    /**
     * Outside test mode, this needs at least five units, puts all units on one page, opens unit #0
     * and then moves the viewport with a timer. The position comes from elapsed time, y = startY +
     * pixelsPerSecond × seconds, so the speed does not depend on how often the zero-delay timer
     * ticks: at 40 px/s, 2.5 s after the start the view is at y 100. Scrolling begins after a 3 s
     * hold.
     */
    public void startAutoScroll() {
        if (AppPreferences.testMode) {
            return;
        }
        if (AppPreferences.repetitionSpaced) {
            showRepetitions(false);
        }
        int size = getProject().getCurrentUnitsNumber();
        if (size < 5) {
            return;
        }
        if (!AppPreferences.floatMemory) {
            topui.hideFocusUI(true);
        } else {
            topui.getToolBarsPanel().setVisible(false);
            getToolBar().setVisible(false);
        }
        AppPreferences.pagesize = size;
        topui.getTargetView().setButtonLearnState(true);
        AppPreferences.autoScroll = true;
        AppPreferences.autoFlash = false;
        autoscrolling = true;
        start = -1;
        getProject().edit("#0");
        projectTextPane.requestFocusInWindow();
        project.setStatusForUnit(-1);

        JViewport vp = (JViewport) projectTextPane.getParent();
        startY = 0;
        delay = 3000;
        repeat = false;

        if (scrollTimer == null) {
            scrollTimer = new Timer(0, e -> {
                if (start == -1) {
                    start = System.nanoTime();
                }
                float elapsedSeconds = (System.nanoTime() - start) / 1000000000.0f;
                // maxY is the text height minus the viewport height; if the text is no taller than
                // the viewport, it is zero or less, and every tick takes the wrap branch.
                int maxY = projectTextPane.getHeight() - vp.getHeight();
                int y = startY + (int) (AppPreferences.pixelsPerSecond * elapsedSeconds);
                // Wrap sequence: on reaching maxY, the timer restarts with a 3 s initial delay and
                // repeat set, holding the bottom. The next tick finds repeat set, so its y is just
                // startY 0; the view jumps to the top and the timer restarts with the same 3 s
                // delay, holding the top before scrolling resumes.
                if (repeat) {
                    repeat = false;
                    start = -1;
                    ((Timer) e.getSource()).stop();
                    ((Timer) e.getSource()).start();
                }
                if (y >= maxY) {
                    ((Timer) e.getSource()).stop();
                    start = -1;
                    startY = 0;
                    repeat = true;
                    ((Timer) e.getSource()).setInitialDelay(3000);
                    ((Timer) e.getSource()).start();
                }
                vp.setViewPosition(new Point(0, y));
            });
            scrollTimer.setInitialDelay(delay);
            scrollTimer.start();
        } else {
            scrollTimer.setInitialDelay(delay);
            scrollTimer.start();
        }

    }

    /**
     * Stopping the timer keeps start, but resumeAutoScroll resets it, so time spent paused does
     * not move the view.
     */
    public void pauseAutoScroll() {
        if (!autoscrolling) {
            return;
        }
        if (scrollTimer != null) {
            scrollTimer.stop();
        }
        topui.getToolBarsPanel().setVisible(true);
    }

    public void resumeAutoScroll() {
        if (!autoscrolling) {
            return;
        }
        if (scrollTimer != null) {
            topui.getToolBarsPanel().setVisible(false);
            // Restart from wherever the view now is, since the user may have scrolled while
            // paused. A zero initial delay resumes at once; the next wrap at the bottom sets the
            // 3 s hold again.
            JViewport vp = (JViewport) projectTextPane.getParent();
            startY = vp.getViewPosition().y;
            start = -1;
            delay = 0;
            scrollTimer.setInitialDelay(delay);
            scrollTimer.start();
        }
    }

    /**
     * The page size goes back to the default, or to 1 when one-by-one display is on. The
     * autoScroll preference stays set, so startAutolearning can restart this mode.
     */
    public void stopAutoScroll() {
        if (!autoscrolling) {
            return;
        }
        autoscrolling = false;
        if (!AppPreferences.flash) {
            AppPreferences.pagesize = AppPreferences.pagesizeDefault;
        } else {
            AppPreferences.pagesize = 1;
        }
        topui.getTargetView().setButtonLearnState(false);
        if (scrollTimer != null) {
            scrollTimer.stop();
        }
        topui.hideFocusUI(false);
    }

    /**
     * True while either static mode flag is set; the mouse, key and link handlers use this to
     * choose between controlling a study mode and normal behaviour.
     */
    public boolean isAutolearning() {
        if (!autoscrolling && !autoflashing) {
            return false;
        }
        return true;
    }

    public void stopAutolearning() {
        stopAutoFlash();
        stopAutoScroll();
    }

    /**
     * Starts whichever mode is recorded in the preferences, with auto flash taking precedence;
     * when neither is recorded, it only switches to the memory card.
     */
    public void startAutolearning() {
        topui.showCard("Memory");
        if (AppPreferences.autoFlash) {
            startAutoFlash();
        } else if (AppPreferences.autoScroll) {
            startAutoScroll();
        }
    }

    /**
     * Stops or resumes auto flash or autoscroll.
     *
     * @return true if autolearning is active
     */
    public boolean pauseAutoLearning() {
        // Toggles the active mode. Pausing auto flash also shows the checked unit in a tooltip at
        // a third of the pane's width and half its height, e.g. (200, 300) for a 600×600 pane;
        // resuming hides it and repaints. Returns true when a mode is active and its timer exists.
        // It returns false otherwise, including when auto flash is flagged but has no timer,
        // because that case does not go on to the scroll branch.
        if (autoflashing) {
            if (flashTimer != null) {
                if (flashTimer.isRunning()) {
                    pauseAutoFlash();
                    XLIFF xliff = project.getXLIFF();
                    if (xliff != null) {
                        XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
                        if (tu != null) {
                            setTUTooltip(tu);
                            showTUTooltip(projectTextPane.getWidth() / 3, projectTextPane.getHeight() / 2);
                        }
                    }
                } else {
                    hideTooltip();
                    projectTextPane.repaint();
                    resumeAutoFlash();
                }
                return true;
            }
        } else if (autoscrolling) {
            if (scrollTimer != null) {
                if (scrollTimer.isRunning()) {
                    pauseAutoScroll();
                } else {
                    resumeAutoScroll();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Goes to the first segment in view.
     */
    public void scrollToTop() {
        // The scroll bar is set through invokeLater, after the events already queued on the event
        // thread; scrollToBottom works the same way with the maximum value.
        JViewport vp = (JViewport) projectTextPane.getParent();
        JScrollPane scroll = (JScrollPane) vp.getParent();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JScrollBar bar = scroll.getVerticalScrollBar();
                bar.setValue(bar.getMinimum());
            }
        });
    }

    /**
     * Goes to the last segment in view.
     */
    public void scrollToBottom() {
        JViewport vp = (JViewport) projectTextPane.getParent();
        JScrollPane scroll = (JScrollPane) vp.getParent();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JScrollBar bar = scroll.getVerticalScrollBar();
                bar.setValue(bar.getMaximum());
            }
        });
    }

    /**
     * Shows the hidden side: with the additional languages hidden (1), the target text; with the
     * new language masked (2), the source text. Each is wrapped as HTML, with line breaks as <br>,
     * at two points below the flash or regular text size, so a flash size of 16 gives 14 pt. In
     * test mode, or with nothing hidden, the unit's context is used. An empty result leaves the
     * current tooltip in place.
     */
    private void setTUTooltip(XLIFFUnit tu) {
        int fsize;
        if (autoflashing) {
            fsize = AppPreferences.tfontsize2 - 2;
        } else {
            fsize = AppPreferences.tfontsize - 2;
        }
        String t;
        if (AppPreferences.hideColumn == 1 && !AppPreferences.testMode) {
            t = tu.getTargetText();
            t = t.replace("\n", "<br>");
            t = "<html><body style='font-size:" + fsize + "pt; font-weight: normal'>" + t + "</body></html>";
        } else if (AppPreferences.hideColumn == 2 && !AppPreferences.testMode) {
            t = tu.getSourceText();
            t = t.replace("\n", "<br>");
            t = "<html><body style='font-size:" + fsize + "pt; font-weight: normal'>" + t + "</body></html>";
        } else {
            t = tu.getContext();
        }
        if (!t.isEmpty()) {
            projectTextPane.setToolTipText(t);
        }
    }

    /**
     * ToolTipManager reacts to mouse events, so a synthetic mouse-moved event at (x, y) on the
     * pane makes the tip appear without the pointer moving; hideTooltip clears the text and sends
     * a synthetic exit event the same way.
     */
    private void showTUTooltip(int x, int y) {
        ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(projectTextPane, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false));
    }

    private void hideTooltip() {
        projectTextPane.setToolTipText(null);
        ToolTipManager.sharedInstance().mouseExited(new MouseEvent(projectTextPane, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 0, 0, 0, false));
    }

    /**
     * The X button also works as an exit: in test mode it ends the test, and during a study mode
     * it stops it. Otherwise it removes the current unit through the workflow and returns to the
     * memory card. With spaced repetition on and no units left, a new repetition pass runs;
     * otherwise, when no learn unit is left in view, the unit status is reset with -1.
     */
    Action removePhraseAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (AppPreferences.testMode) {
                getProject().closeTest();
                return;
            }
            if (topui.getProjectView().isAutolearning()) {
                stopAutolearning();
                return;
            }
            Project project = getProject();
            XLIFF xliff = project.getXLIFF();
            if (xliff != null) {
                xliff.getWorkflow().removeTU();
                topui.showCard("Memory");
                int i = project.getCurrentUnitsNumber();
                if (AppPreferences.repetitionSpaced && i == 0) {
                    xliff.spacedRepetition(true);
                } else if (!project.hasLearnUnitInView()) {
                    project.setStatusForUnit(-1);
                }
            }
        }
    };
    /**
     * Toggles between the focus and memory cards.
     */
    Action focusAction = new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FOCUS")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (topui.getCurrentCardName().equals("Focus")) {
                topui.showCard("Memory");
            } else {

                topui.showCard("Focus");
            }
        }
    };
    /**
     * Both navigation actions first leave the focus card for the memory card, and in test mode
     * they set answer status 0 before moving.
     */
    Action nextAction = new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NEXT")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (topui.getCurrentCardName().equals("Focus")) {
                topui.showCard("Memory");
            }
            if (AppPreferences.testMode) {
                topui.getProjectView().getProject().setAnswerStatus(0);
            }
            topui.getWorkflowView().next();
        }
    };
    Action previousAction = new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PREVIOUS")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (topui.getCurrentCardName().equals("Focus")) {
                topui.showCard("Memory");
            }
            if (AppPreferences.testMode) {
                topui.getProjectView().getProject().setAnswerStatus(0);
            }
            topui.getWorkflowView().previous();
        }
    };
    /**
     * Has the same two exits as removePhraseAction; otherwise it runs AI translation again on the
     * source text of the AI resource's current language unit, when that text is not empty.
     */
    Action refreshPhraseAction = new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("REFRESH")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (AppPreferences.testMode) {
                getProject().closeTest();
                return;
            }
            if (topui.getProjectView().isAutolearning()) {
                stopAutolearning();
                return;
            }
            XLIFFUnit lu = topui.getResourceView().getAIResource().getLanguageUnit();
            if (lu != null) {
                String s = lu.getSourceText();
                if (s.length() > 0) {
                    topui.getResourceView().translateAI(s);
                }
            }
        }
    };
    /**
     * Toggles auto scroll. Coming from auto flash, detected through the autoFlash preference
     * rather than the running flag, it stops flash and waits two seconds on the calling thread
     * before scrolling starts. Stopping turns spaced repetition display back on. popUpState is
     * reset so the next click in the pane is not swallowed.
     */
    Action autoScrollAction = new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("AUTO SCROLL")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            popUpState = 0;
            topui.showCard("Memory");
            if (!autoscrolling) {
                if (AppPreferences.autoFlash) {
                    stopAutoFlash();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        System.getLogger(ProjectView.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
                    }
                }
                startAutoScroll();
            } else {
                stopAutoScroll();
                showRepetitions(true);
            }
        }
    };
    /**
     * Mirror of autoScrollAction with the two modes swapped; it does not switch to the memory
     * card.
     */
    Action autoFlashAction = new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("AUTO FLASH")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            popUpState = 0;
            if (!autoflashing) {
                if (AppPreferences.autoScroll) {
                    stopAutoScroll();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        System.getLogger(ProjectView.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
                    }
                }
                startAutoFlash();
            } else {
                stopAutoFlash();
                showRepetitions(true);
            }
        }
    };
    Action removePermanentPhrasesAction = new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CLEAR MONTHLY REPETITIONS")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            getProject().removePermanentPhrases();
        }
    };
    Action newWordsAction = new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("WORDS")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            topui.getPromptGenerator().showPromptGenerator(0);
        }
    };

    Action newDialogueAction = new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DIALOGUE")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            topui.getPromptGenerator().showPromptGenerator(1);
        }
    };
    Action coreVocabularyActionA1 = new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CORE VOCABULARY") + " - A1") {
        @Override
        public void actionPerformed(ActionEvent e) {
            showVocabularyA1();
        }
    };

    Action coreVocabularyActionA2 = new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CORE VOCABULARY") + " - A2") {
        @Override
        public void actionPerformed(ActionEvent e) {
            showVocabularyA2();
        }
    };

    /**
     * Toggles the focus UI only outside study modes and test mode, then gives the pane keyboard
     * focus so that Space and Enter keep reaching its key listener.
     */
    Action floatMemoryAction = new AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FLOAT MEMORY")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            popUpState = 0;
            if (!isAutolearning() && !AppPreferences.testMode) {
                if (!topui.isFocusHidden()) {
                    topui.hideFocusUI(true);
                } else {
                    topui.hideFocusUI(false);
                }
                projectTextPane.requestFocusInWindow();
            }
        }

    };

    /**
     * One-by-one display sets the page size to 1, and turning it off restores the default size;
     * the view is then refreshed to apply it.
     */
    ItemListener flashItemListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            popUpState = 0;
            topui.showCard("Memory");
            if (e.getStateChange() == ItemEvent.SELECTED) {
                AppPreferences.flash = true;
                AppPreferences.pagesize = 1;
            } else {
                AppPreferences.flash = false;
                AppPreferences.pagesize = AppPreferences.pagesizeDefault;
            }
            getProject().refreshView();
        }
    };

    /**
     * The two hide boxes exclude each other through hideColumn. Selecting this box sets 1 and
     * deselects the other box if it is on. That fires the other listener, which leaves 1 alone
     * because it clears to 0 only when hideColumn is not 1, and which does the refresh, so the
     * view refreshes once. Deselecting sets 0 unless the other box has already taken the value 2.
     */
    ItemListener rightColumnItemListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            popUpState = 0;
            if (e.getStateChange() == ItemEvent.SELECTED) {
                AppPreferences.hideColumn = 1;
            } else {
                if (AppPreferences.hideColumn != 2) {
                    AppPreferences.hideColumn = 0;
                }
            }
            if (AppPreferences.hideColumn == 1 && hideLeftColumnBox.isSelected()) {
                hideLeftColumnBox.setSelected(false);
            } else {
                getProject().refreshView();
            }
        }
    };

    /**
     * Mirror of the right-column listener with values 2 and 1 swapped; it also switches to the
     * memory card first.
     */
    ItemListener leftColumnItemListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            popUpState = 0;
            topui.showCard("Memory");
            if (e.getStateChange() == ItemEvent.SELECTED) {
                AppPreferences.hideColumn = 2;
            } else {
                if (AppPreferences.hideColumn != 1) {
                    AppPreferences.hideColumn = 0;
                }
            }
            if (AppPreferences.hideColumn == 2 && hideRightColumnBox.isSelected()) {
                hideRightColumnBox.setSelected(false);
            } else {
                getProject().refreshView();
            }
        }
    };

    private Timer repetitionTimer;

    /**
     * The first call creates and starts a repeating timer with the given delay in milliseconds.
     * Later calls change both the initial and the repeat delay and start the timer only if it is
     * stopped. Each tick runs a spaced repetition pass only while the preference is still on, so
     * turning the preference off quiets the ticks without stopping the timer.
     */
    public void startRepetitionTimer(int delay) {
        if (repetitionTimer == null) {
            repetitionTimer = new Timer(delay, e -> {
                if (AppPreferences.repetitionSpaced) {
                    project.getXLIFF().spacedRepetition(true);
                }
            });
            repetitionTimer.start();
        } else {
            repetitionTimer.setInitialDelay(delay);
            repetitionTimer.setDelay(delay);
            if (!repetitionTimer.isRunning()) {
                repetitionTimer.start();
            }
        }
    }

    public void stopRepetitionTimer() {
        if (repetitionTimer != null) {
            repetitionTimer.stop();
        }
    }

    /**
     * Needs a project with a document; sets the preference and applies it to the document at once.
     */
    public void showRepetitions(boolean set) {
        AppPreferences.repetitionSpaced = set;
        getProject().getXLIFF().spacedRepetition(set);
    }

    /**
     * Each call builds a fresh A1 vocabulary set and a new chooser dialog; showVocabularyA2 does
     * the same with its own set.
     */
    public void showVocabularyA1() {
        CoreA1 core = new CoreA1();
        VocabularyChooser vchooser = new VocabularyChooser(topui);
        vchooser.setVocabularyMap(core.getVocabularyMap());
        vchooser.showCoreVocabularyDialog();
    }

    public void showVocabularyA2() {
        CoreA2 core = new CoreA2();
        VocabularyChooser vchooser = new VocabularyChooser(topui);
        vchooser.setVocabularyMap(core.getVocabularyMap());
        vchooser.showCoreVocabularyDialog();
    }

    /**
     * Link descriptions work as commands. Fixed names map to tooltips and study actions, and other
     * values are unit references, file or web addresses, or look-up modes.
     */
    class ProjectHyperactive implements HyperlinkListener {
        /*
         * Handle hyperlinks in project.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
                linkEntered = false;
                projectTextPane.setToolTipText(null);
            } else if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                linkEntered = true;
                String s = e.getDescription();
                if (s.equals("reps_all")) {
                    projectTextPane.setToolTipText("Show all repetitions");

                } else if (s.equals("remove_monthly_reps")) {
                    projectTextPane.setToolTipText("Clear monthly repetitions");
                } else if (s.equals("remove_correct")) {
                    projectTextPane.setToolTipText("Remove correct answers");
                } else if (s.equals("learn")) {
                    projectTextPane.setToolTipText("Keep learning the phrases");
                } else if (s.equals("test")) {
                    projectTextPane.setToolTipText("Keep testing the phrases");
                } else if (s.equals("learn_words")) {
                    projectTextPane.setToolTipText("Learn new words");
                } else if (s.equals("learn_core_a1")) {
                    projectTextPane.setToolTipText("Learn new words by category at A1 level");
                } else if (s.equals("learn_core_a2")) {
                    projectTextPane.setToolTipText("Learn new words by category at A2 level");
                } else if (s.equals("learn_dialogue")) {
                    projectTextPane.setToolTipText("Learn new dialogue");
                } else {
                    // A description that is not a command name has its first character dropped and
                    // the rest looked up as a unit in view, so "#12" looks up "12" and shows that
                    // unit's tooltip.
                    XLIFFUnit tu = getProject().getXLIFF().getView().getUnitInView(s.substring(1));
                    if (tu != null) {
                        setTUTooltip(tu);
                    }
                }
            } else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // linkEntered is set here as well, so the mouse click that follows does not toggle
                // the tool bars; during a study mode, nothing else runs.
                linkEntered = true;
                if (isAutolearning()) {
                    return;
                }
                String s = e.getDescription();
                // Showing all repetitions stops the repetition timer, turns spaced repetition off
                // and opens the first unit.
                if (s.equals("reps_all")) {
                    stopRepetitionTimer();
                    showRepetitions(false);
                    getProject().edit("#0");
                } else if (s.equals("remove_monthly_reps")) {
                    getProject().removePermanentPhrases();
                } else if (s.equals("remove_correct")) {
                    getProject().removeCorrectAnswers();
                } else if (s.equals("test")) {

                    getProject().continueTest();
                } else if (s.equals("learn")) {

                    getProject().closeTest();
                } else if (s.equals("learn_words")) {
                    topui.getPromptGenerator().showPromptGenerator(0);
                } else if (s.equals("learn_dialogue")) {
                    topui.getPromptGenerator().showPromptGenerator(1);
                } else if (s.equals("learn_core_a1")) {
                    showVocabularyA1();
                } else if (s.equals("learn_core_a2")) {
                    showVocabularyA2();
                } else if (s.startsWith("filter_mode")) {
                    // The mode is the text after the last underscore, e.g. "filter_mode_3" gives
                    // 3. When there is look-up text, the find mode is switched to it for a single
                    // look-up and then put back, so the user's chosen mode stays unchanged.
                    String mode = s.substring(s.lastIndexOf('_') + 1);
                    int i = Integer.valueOf(mode);
                    String string = topui.getResourceView().getLookUpText();
                    if (string.length() > 0) {
                        int m = topui.getResourceView().getFindMode();
                        topui.getResourceView().setFindMode(i);
                        topui.getResourceView().lookUpResource(string, null, null);
                        topui.getResourceView().setFindMode(m);
                    }
                } else if (s.startsWith("#")) {
                    // "#" references are edited later on the event thread, with the project
                    // checked there.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (project != null) {
                                project.edit(s);
                            }
                        }
                    });
                } else if (s.startsWith("$")) {
                    // "$" references set the current unit index directly from the number after the
                    // sign, without the filter.
                    project.setCurrentTUIndexNoFilter(Integer.parseInt(s.substring(1)));
                } else if (s.startsWith("file")) {
                    // A file URI opens in the resource view only if the file exists; a URI syntax
                    // error is logged.
                    try {
                        File file = new File(new URI(s));
                        if (file.exists()) {
                            topui.getResourceView().viewFile(file);
                        }
                    } catch (URISyntaxException ex) {
                        Logger.getLogger(PromptEditor.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else if (s.startsWith("http")) {
                    try {
                        URI uri = new URI(s);
                        topui.getResourceView();
                        ResourceView.browse(uri);
                    } catch (URISyntaxException ex) {
                        Logger.getLogger(PromptEditor.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else if (s.startsWith("www")) {
                    String s2 = "http://" + s;
                    try {
                        URI uri = new URI(s2);
                        topui.getResourceView();
                        ResourceView.browse(uri);
                    } catch (URISyntaxException ex) {
                        Logger.getLogger(PromptEditor.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }

    }

}
