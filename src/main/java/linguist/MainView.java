/*
 * Builds the application's main Swing window and holds the views that make it up. It creates the
 * project, source, target, resource, tab, workflow, prompt-generator and reviewer views, puts a
 * card panel above the target view in a split pane, and builds the menus plus an options dialog
 * and a languages dialog. Nearly every control writes straight into static AppPreferences fields,
 * and other views read those fields later, so most settings take effect on the next read, and
 * theme or transparency changes take effect only after a restart. The constructor runs
 * initComponents, which builds the views before the menus because the View menu takes an action
 * from the project view. Closing goes through exitApplication, which saves the project,
 * glossaries, geometry and preferences before JavaFX and the JVM stop.
 */
package linguist;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import linguist.ai.AIResource;
import linguist.browser.Browser;
import linguist.javafx.FX;
import linguist.license.LicenseActivation;
import linguist.license.LicenseActivationUI;
import linguist.ui.BreathingRippleKodoButton;
import linguist.ui.GridPanel;
import linguist.ui.HTMLFormat;
import linguist.ui.KodoSplitPaneUI;
import linguist.ui.UITools;
import linguist.vocabulary.PhraseReviewer;
import linguist.vocabulary.PromptGenerator;

/**
 * MainView is the application's main frame.
 */
public class MainView extends javax.swing.JFrame {

    /**
     * Created at the end of setMainMenuBar and filled with menus by initComponents. In transparent
     * mode it is also one of the surfaces that can be dragged to move the undecorated frame.
     */
    private javax.swing.JMenuBar menuBar;
    /**
     * Content pane of the frame: the project toolbar sits at NORTH, the split pane at CENTER (or
     * the bare card panel while the focus UI is hidden) and the toolbars box at SOUTH. When alpha
     * is set it paints either an image file or a capture of the desktop.
     */
    private GridPanel mainPanel;
    /**
     * Vertical box of toolbars placed at the bottom of the main panel; it starts with the target
     * view's toolbar and also serves as a drag handle in transparent mode.
     */
    private GridPanel toolbars;
    /**
     * Created on first use by getPretranslateBar and attached to the tab view only while it holds
     * at least one progress bar.
     */
    private javax.swing.JPanel pretranslatePanel;
    /**
     * Set by setFocusedTextComponent; while it is null, getFocusedTextComponent falls back to the
     * target pane.
     */
    private JTextComponent focusedTextComp;

    /**
     * Vertical split with the card panel on top and the target view below. Several methods cast
     * its UI to KodoSplitPaneUI, so it must be built by createJSplitPane.
     */
    private javax.swing.JSplitPane mainSplitPane;
    private javax.swing.JSplitPane editorsSplitPane;

    private TargetView targetview;
    private SourceView sourceview;
    private TabView tview;
    private ResourceView rview;       // General Resources panel and clipboard listener

    private ProjectView prview; // Learning Mode Panel
    private PromptGenerator promptGenerator; // Generator Mode Panel
    private PhraseReviewer phraseReviewer; // Reviewer Mode Panel
    private WorkflowView workflowView;
    private Segmentation segmentation;
    /**
     * When non-null, undockAllTabs expects its "split" client property to hold a JSplitPane and
     * then clicks the button.
     */
    private javax.swing.JButton dockingButton5;

    /**
     * Set to true as the first step of exitApplication and never reset in this class.
     */
    public boolean exit = false;

    /**
     * Computed once in initComponents, from AppPreferences.background or, under GTK, from the
     * content pane. It paints the toolbars and the main panel, and it also gives the transparent
     * frame an opaque background while an edge is being dragged.
     */
    private Color panelBackgroundColor;
    /**
     * Derived in initComponents and copied as an RGB int into AppPreferences.toolBarsForeground,
     * which in turn supplies the default icon color.
     */
    private Color panelForegroundColor;
    private JCheckBoxMenuItem clipboardTargetSegment;

    private JMenu menuSession;
    private JMenu menuView;
    private JMenu menuHelp;
    private JMenu menuTest;
    JMenuItem newSessionItem;
    JMenuItem openSessionItem;
    JMenuItem saveSessionItem;
    JMenuItem menuExitItem;

    /**
     * Holds the six language rows. It is shared by the options dialog and the languages dialog, so
     * whichever dialog added it last is its parent.
     */
    private GridPanel southPanel;
    /**
     * Holds the option combos, sliders and buttons in a ten-row, two-column grid shown at the
     * bottom of the options dialog.
     */
    private GridPanel southPanel2;

    /**
     * Each of the six combos lists the display names from LanguageCodes. Its item listener
     * converts the chosen name back to a code and stores it in the matching langCode preference.
     */
    private javax.swing.JComboBox comboLang1;
    private javax.swing.JComboBox comboLang2;
    private javax.swing.JComboBox comboLang3;
    private javax.swing.JComboBox comboLang4;
    private javax.swing.JComboBox comboLang5;
    private javax.swing.JComboBox comboLang6;

    /**
     * comboSpeak, comboInput, comboBreak and comboAction each store their selected index, or a
     * segmentation constant derived from it, in a preference.
     */
    private javax.swing.JComboBox comboSpeak;
    private javax.swing.JComboBox comboInput;
    private javax.swing.JComboBox comboBreak;
    private javax.swing.JComboBox comboAction;

    private JButton memoryLimitButton;

    private JCheckBox editPromptsBox;

    private ResourceLoader resourceLoader;

    /**
     * Press point, in the pressed component's coordinates, of a drag that moves the window; it is
     * non-null only between press and release. While set, the opacity timer does not fade the
     * window.
     */
    private Point initialClick;

    /**
     * Polls the pointer every 250 ms to drive the window opacity. It exists only in transparent
     * mode and is stopped and cleared in exitApplication.
     */
    private Timer timer;
    /**
     * Written by the application-wide AWT listener in initComponents; it holds whatever the latest
     * enter or exit crossing left.
     */
    private boolean mouseLeft = false;

    /**
     * True while hideFocusUI has taken the split pane out of the main panel; both branches of
     * hideFocusUI check it so repeated calls do nothing.
     */
    private boolean focusHidden = false;

    /**
     * Swaps the panels shown above the target view. The card names passed to addCard and showCard
     * must match; this class itself adds only "Memory".
     */
    private CardLayout cards;
    private JPanel cardsPanel;
    
    /**
     * Kept in step by showCard, because CardLayout offers no way to ask which card is showing.
     */
    private String currentCard = "Memory";

    /**
     * Built on the first showOptions call and reused, so the controls keep their state between
     * openings.
     */
    private JDialog optionsDialog;

    /**
     * MainView Constructor
     */
    public MainView() {
        // Messages are set up before any view is built; they are set up again whenever the input
        // method changes.
        Messages.setMessages();
        // The JavaFX runtime is started only when the preferences say it is available.
        if (AppPreferences.isJavaFXReady()) {
            FX.initJavaFX();
        }
        // Builds every view and menu, sizes and positions the frame and makes it visible, so the
        // getters below return null until this returns.
        this.initComponents();
        //Set the Learning and Testing styles for Html
        HTMLFormat.setStyles();
        // With DO_NOTHING_ON_CLOSE the frame stays open until the listener below has saved state;
        // the listener then ends the process itself.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent we) {
                // Saving comes first, then the JavaFX platform is shut down and the JVM exits;
                // exiting first would lose the project and the preferences.
                exitApplication();
                Platform.exit(); // JavaFX
                System.exit(0);
            }
            
            public void windowIconified(WindowEvent e) {
                // Minimising and restoring both toggle auto-learning: a running mode pauses, a paused one resumes.
                getProjectView().pauseAutoLearning();
            }
            
            // Restoring calls the same toggle as minimising, so a pause made on minimise is undone
            // here.
            public void windowDeiconified(WindowEvent e) {
                getProjectView().pauseAutoLearning();
            }
        });
        // The check is on the lower-cased os.name prefix, so any macOS version string beginning
        // with "mac os" registers the platform handlers.
        if (System.getProperty("os.name").toLowerCase().startsWith("mac os")) {
            registerForMacOSXEvents();
        }
    }

    public void startSession() {
        this.prview.startProject();
    }
    
    /**
     * Prompts only when either stored part of the key is empty, and then blocks the calling thread
     * on a modal input dialog that shows a 64-pixel icon.
     */
    public void checkAPIKey() {
    	if (AppPreferences.chatGPTAPIKey.length() == 0 || AppPreferences.chatGPTAPIKeyTrail.length() == 0) {
            ImageIcon icon = getIcon(AppPreferences.packagePath + AppPreferences.fs + "Cracker.png", 64);
            Object o = JOptionPane.showInputDialog(null, "Please paste your API key here. Visit OpenAI.com website to receive the API key.", "API Key", JOptionPane.INFORMATION_MESSAGE, icon, null, null);
            // Cancelling the dialog gives null and ends the application, so the program never
            // continues without a key.
            if (o == null)
                System.exit(0);	
            String s = o.toString();
            // Input shorter than 25 characters also ends the application, with nothing saved.
            if (s.length() < 25)
                System.exit(0);
            // The key is stored in two preferences: everything except the last four characters,
            // and then those last four. A 51-character input puts 47 characters in chatGPTAPIKey
            // and 4 in chatGPTAPIKeyTrail, and both are then saved.
            AppPreferences.chatGPTAPIKey = s.substring(0, s.length() - 4);
            AppPreferences.chatGPTAPIKeyTrail = s.substring(s.length() - 4);
            AppPreferences.savePreferences();
    	}        
    }

    public void openSession() {
        this.getProjectView().openProject(0, false);
    }

    /**
     * Any running translation in the workflow is ended before the current project closes, and only
     * after that is a new project created; closing while a translation runs would leave the
     * workflow pointing at the old project.
     */
    public void newSession() {
        this.getWorkflowView().getWorkflowManager().endTranslation();
        this.getProjectView().closeProject();
        this.getProjectView().newProject();
    }

    public void saveSession() {
       this.getProjectView().saveAsProject();
    }
    
    /**
     * Toggles the clipboard handler between paused and running. Pausing also stops the resource
     * view's AI connection, while resuming reopens nothing.
     */
    public void pauseMouseSelection() {
        ClipboardHandler ch = this.getResourceView().getClipboardHandler();
        this.getResourceView().getAIResource();
        if (!ch.isPaused()) {
            ch.pause(true); // mouse pasteboard selection is disabled
            this.getResourceView().stopAIConnection();
        } else {
            ch.pause(false); // unpause
        }
        // After either toggle, and outside test mode while auto-learning is off, the repetitions
        // are shown and the Memory tab is selected.
        if (!AppPreferences.testMode && !prview.isAutolearning()) {
            prview.showRepetitions(true);
            tview.selectTab("Memory");
        }
    }

    public boolean isMouseSelectionPaused() {
        return this.getResourceView().getClipboardHandler().isPaused();
    }

    /**
     * The first call builds a non-modal, always-on-top dialog holding both south panels; every
     * later call flips its visibility, so the same menu item opens and closes it.
     */
    public void showOptions() {
        if (optionsDialog == null) {
            optionsDialog = new JDialog(this);
            optionsDialog.setTitle("Options");
            optionsDialog.setAlwaysOnTop(true);
            optionsDialog.setResizable(false);
            optionsDialog.setLayout(new java.awt.BorderLayout());
            optionsDialog.getContentPane().add(southPanel, java.awt.BorderLayout.NORTH);
            optionsDialog.getContentPane().add(southPanel2, java.awt.BorderLayout.SOUTH);
            optionsDialog.addWindowListener(new java.awt.event.WindowAdapter() {

                // Unticking Edit prompts on close fires that box's item listener, which puts the
                // AI prompt buttons back into work view.
                public void windowClosing(java.awt.event.WindowEvent evt) {
                    if (editPromptsBox.isSelected()) {
                        editPromptsBox.setSelected(false);
                    }
                }
            });
            // Packed once when built, so the dialog keeps that size on every later opening.
            optionsDialog.pack();
        }
        if (!optionsDialog.isVisible()) {
            optionsDialog.setVisible(true);
        } else {
            optionsDialog.setVisible(false);
        }
    }

    /**
     * Builds a new modal dialog on every call. Because a Swing component has only one parent,
     * adding southPanel here takes it out of the options dialog if that dialog had it.
     */
    public void showLanguages() {
        JDialog langsDialog = new JDialog(this);
        langsDialog.setModal(true);
        langsDialog.setTitle("Languages");
        langsDialog.setResizable(false);
        langsDialog.setLayout(new java.awt.BorderLayout());
        langsDialog.getContentPane().add(southPanel, java.awt.BorderLayout.NORTH);
        langsDialog.pack();
        langsDialog.setLocationRelativeTo(this);
        // Blocks until the user closes the dialog, since it is modal.
        langsDialog.setVisible(true);
    }

    public void setResourceLoader(ResourceLoader rl) {
        resourceLoader = rl;
    }

    public ResourceLoader getResourceLoader() {
        return resourceLoader;
    }

    /**
     * Calculate the dashbord's size and reposition it
     */
    void setDefaultDashboardSizePosition() {

        java.awt.Toolkit kit = java.awt.Toolkit.getDefaultToolkit();
        java.awt.Dimension screenSize = kit.getScreenSize();

        java.awt.Dimension frameSize = new java.awt.Dimension(screenSize.width - 200, screenSize.height - 100);

        this.setSize(frameSize);
        
        if (kit.isFrameStateSupported(JFrame.MAXIMIZED_BOTH) && 
                AppPreferences.frameExtendedState == JFrame.MAXIMIZED_BOTH) {
            this.setExtendedState(JFrame.MAXIMIZED_BOTH);
        } else {
            this.setLocation(100, 0);
        }
    }

    /**
     * Calculate the dashbord's size and reposition it
     */
    void setDashboardSize() {

        java.awt.Toolkit kit = java.awt.Toolkit.getDefaultToolkit();
        java.awt.Dimension screenSize = kit.getScreenSize();

        if (AppPreferences.dashwidth == -1) {
            AppPreferences.dashwidth = screenSize.width - 400;
        }
        if (AppPreferences.dashheigth == -1) {
            AppPreferences.dashheigth = screenSize.height / 6;
        }

        java.awt.Dimension frameSize = new java.awt.Dimension(AppPreferences.dashwidth, AppPreferences.dashheigth);

        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }

        this.setSize(frameSize);

        // The saved position is used only when both coordinates lie on the screen; otherwise it is
        // reset to the origin and written back to the preferences.
        if (AppPreferences.dashposX < screenSize.width && AppPreferences.dashposY < screenSize.height) {
            this.setLocation(AppPreferences.dashposX, AppPreferences.dashposY);
        } else {
            AppPreferences.dashposX = 0;
            AppPreferences.dashposY = 0;
            this.setLocation(AppPreferences.dashposX, AppPreferences.dashposY);
        }
    }

    /**
     * Calculate the user's interface size and position
     */
    void setUISizePositions(int posX, int posY, int width, int heigth) {

        java.awt.Toolkit kit = java.awt.Toolkit.getDefaultToolkit();
        java.awt.Dimension screenSize = kit.getScreenSize();

        if (width == -1) {
            width = (screenSize.width / 3) + 50;
        }
        if (heigth == -1) {
            heigth = (screenSize.height / 2);
        }
        java.awt.Dimension frameSize = new java.awt.Dimension(width, heigth);
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        this.setSize(frameSize);

        // A saved maximized state wins. Without one, a position with both coordinates negative
        // also maximizes when the toolkit supports it; any other position is applied as it stands.
        if (kit.isFrameStateSupported(JFrame.MAXIMIZED_BOTH) && 
                AppPreferences.frameExtendedState == JFrame.MAXIMIZED_BOTH) {
            this.setExtendedState(JFrame.MAXIMIZED_BOTH);
        } else {
            if (posX < 0 && posY < 0 && kit.isFrameStateSupported(JFrame.MAXIMIZED_BOTH)) {
                this.setExtendedState(JFrame.MAXIMIZED_BOTH);
            } else {
                this.setLocation(posX, posY);
            }
        }
        // Runs after all the above: a position at or past the right or bottom edge of the screen
        // is moved to the origin, even when the frame was just maximized.
        if (posX >= screenSize.width || posY >= screenSize.height) {
            posX = 0;
            posY = 0;
            this.setLocation(posX, posY);
        }
    }

    /**
     * Must run before the frame is first shown, because setUndecorated throws once a frame is
     * displayable; initComponents calls it before setVisible. The fully transparent frame color
     * lets the main panel's painting show through.
     */
    private void setTransparent() {
        this.setUndecorated(true);
        this.mainPanel.setTransparent(true);
        this.mainPanel.setOpaque(false);
        this.mainPanel.setBorder(new EmptyBorder(8, 8, 4, 8));
        this.setBackground(new Color(0, 0, 0, 0));
        if (AppPreferences.operatingSystem != 1) {
            this.menuBar.setBackground(new Color(0, 0, 0, 0));
            this.menuBar.setForeground(Color.LIGHT_GRAY);
        }
        addResizingCapability(this);
        // The undecorated window is moved by dragging its menu bar or toolbars
        JPanel tbar = getToolBarsPanel();
        JToolBar pbar = prview.getToolBar();
        menuBar.addMouseListener(new MouseAdapter() {

            // Records where the press happened inside the menu bar; the drag handler below
            // measures movement from this point.
            public void mousePressed(MouseEvent e) {
                initialClick = e.getPoint();
            }

            public void mouseReleased(MouseEvent e) {
                initialClick = null;
            }
        });

        menuBar.addMouseMotionListener(new MouseMotionAdapter() {

            // The frame moves by the pointer's offset from the press point. Because the menu bar
            // moves with the frame, the press point stays under the pointer: a press at (30,5)
            // followed by a drag event at (42,9) moves the frame by (12,4).
            public void mouseDragged(MouseEvent e) {

                if (initialClick != null) {
                    int thisX = getLocation().x;
                    int thisY = getLocation().y;
                    int xMoved = e.getX() - initialClick.x;
                    int yMoved = e.getY() - initialClick.y;
                    setLocation(thisX + xMoved, thisY + yMoved);
                }
            }
        });
        // The toolbars box gets the same press, release and drag handling as the menu bar, and all
        // three share initialClick.
        tbar.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                initialClick = e.getPoint();
            }

            public void mouseReleased(MouseEvent e) {
                initialClick = null;
            }
        });

        tbar.addMouseMotionListener(new MouseMotionAdapter() {

            public void mouseDragged(MouseEvent e) {

                if (initialClick != null) {
                    int thisX = getLocation().x;
                    int thisY = getLocation().y;
                    int xMoved = e.getX() - initialClick.x;
                    int yMoved = e.getY() - initialClick.y;
                    setLocation(thisX + xMoved, thisY + yMoved);
                }
            }
        });
        // The project toolbar is the third drag handle and follows the same rules.
        pbar.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                initialClick = e.getPoint();
            }

            public void mouseReleased(MouseEvent e) {
                initialClick = null;
            }
        });

        pbar.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                if (initialClick != null) {
                    int thisX = getLocation().x;
                    int thisY = getLocation().y;
                    int xMoved = e.getX() - initialClick.x;
                    int yMoved = e.getY() - initialClick.y;
                    setLocation(thisX + xMoved, thisY + yMoved);
                }
            }
        });
        // Full opacity while the mouse is over the window, preference opacity otherwise
        timer = new Timer(250, new ActionListener() {
            // Starts true so the first poll with the pointer over the window raises the opacity to
            // full.
            boolean outside = true;

            public void actionPerformed(ActionEvent e) {
                // The screen pointer position is converted into frame coordinates so it can be
                // compared with the frame's width and height.
                Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
                SwingUtilities.convertPointFromScreen(mouseLocation, MainView.this);
                int offset = -15;
                // With the offset of -15 the hover area extends 15 pixels beyond each edge: for an
                // 800-pixel-wide frame, x counts as inside from -15 to 815.
                if (mouseLocation.x >= offset && mouseLocation.x + offset <= MainView.this.getWidth() && mouseLocation.y >= offset && mouseLocation.y + offset <= MainView.this.getHeight()) {
                    if (outside) {
                        if (getOpacity() != 1.0f) {
                            MainView.this.setOpacity(1.0f);
                        }
                        outside = false;
                    }
                } else {
                    // Fading waits until no resize (dragStart) and no move (initialClick) is in
                    // progress, so a drag whose pointer runs ahead of the frame does not fade it
                    // mid-drag.
                    if (!outside && dragStart == null && initialClick == null) {
                        MainView.this.setOpacity(AppPreferences.opacity);
                        outside = true;
                    }
                }
            }
        });
        timer.start();
    }

    private Point dragStart;
    private String resizeDirection;

    /**
     * Pressing the root pane within 10 pixels of an edge starts a resize in that direction.
     * Presses elsewhere record an empty direction and no drag start, so the drag handler ignores
     * them.
     */
    private void addResizingCapability(JFrame frame) {
        // Set the border thickness for triggering resize
        int BORDER_THICKNESS = 10;
        // Add mouse listener for pressing on the window edges
        frame.getRootPane().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                resizeDirection = getResizeDirection(frame, e.getPoint(), BORDER_THICKNESS);
                if (!resizeDirection.isEmpty()) {
                    dragStart = e.getPoint();
                    // While an edge is being dragged the frame gets the opaque panel color so its
                    // outline is visible; release sets it back to fully transparent.
                    setBackground(getMainPanelBackgroundColor());
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (resizeDirection != null)
                    setBackground(new Color(0, 0, 0, 0));
                dragStart = null;
                resizeDirection = null;
            }
        });

        // Add mouse motion listener for dragging to resize
        frame.getRootPane().addMouseMotionListener(new MouseAdapter() {
            // The new bounds come from the pointer's screen position and the current frame bounds,
            // so each event is measured against the bounds set by the previous event.
            public void mouseDragged(MouseEvent e) {
                if (dragStart != null && resizeDirection != null) {
                    Rectangle bounds = frame.getBounds();
                    Point dragEnd = e.getLocationOnScreen();

                    int newX = bounds.x;
                    int newY = bounds.y;
                    int newWidth = bounds.width;
                    int newHeight = bounds.height;

                    // A left drag moves the left edge to the pointer and shrinks the width by the
                    // same amount: bounds x=100, width=800 with the pointer at x=130 give x=130,
                    // width=770. TOP works the same way on y and height.
                    if (resizeDirection.contains("LEFT")) {
                        newWidth = bounds.width - (dragEnd.x - bounds.x);
                        newX = bounds.x + (dragEnd.x - bounds.x);
                    }
                    // Right and bottom drags keep the origin and set the size to the distance from
                    // the origin to the pointer; a corner direction contains two of these words
                    // and applies both.
                    if (resizeDirection.contains("RIGHT")) {
                        newWidth = dragEnd.x - bounds.x;
                    }
                    if (resizeDirection.contains("TOP")) {
                        newHeight = bounds.height - (dragEnd.y - bounds.y);
                        newY = bounds.y + (dragEnd.y - bounds.y);
                    }
                    if (resizeDirection.contains("BOTTOM")) {
                        newHeight = dragEnd.y - bounds.y;
                    }

                    // Set minimum size constraints to prevent the window from shrinking too much
                    newWidth = Math.max(newWidth, frame.getMinimumSize().width);
                    newHeight = Math.max(newHeight, frame.getMinimumSize().height);

                    frame.setBounds(newX, newY, newWidth, newHeight);
                }
            }
        });
    }

    /**
     * Corners are tested before single edges so a point inside two bands gets a combined name: on
     * an 800x600 frame with a 10-pixel band, (795,3) gives TOP_RIGHT and (400,595) gives BOTTOM.
     */
    private String getResizeDirection(JFrame frame, Point point, int borderThickness) {
        int width = frame.getWidth();
        int height = frame.getHeight();

        boolean left = point.x <= borderThickness;
        boolean right = point.x >= width - borderThickness;
        boolean top = point.y <= borderThickness;
        boolean bottom = point.y >= height - borderThickness;

        if (left && top) return "TOP_LEFT";
        if (left && bottom) return "BOTTOM_LEFT";
        if (right && top) return "TOP_RIGHT";
        if (right && bottom) return "BOTTOM_RIGHT";

        if (left) return "LEFT";
        if (right) return "RIGHT";
        if (top) return "TOP";
        if (bottom) return "BOTTOM";

        return ""; // No resizing direction if not near any edge
    }

    /**
     * Walks the component tree depth-first and makes every JTextPane opaque, without descending
     * into the panes themselves; other containers are searched recursively.
     */
    private void setLinuxGTKOpacity(java.awt.Container cont) {
        java.awt.Component[] comps = cont.getComponents();
        if (comps != null && comps.length > 0) {
            for (int i = 0; i < comps.length; i++) {
                java.awt.Component comp = comps[i];
                if (comp instanceof javax.swing.JTextPane) {
                    javax.swing.JTextPane tc = (javax.swing.JTextPane) comp;
                    tc.setOpaque(true);
                } else if (comp instanceof java.awt.Container) {
                    java.awt.Container cont2 = (java.awt.Container) comp;
                    setLinuxGTKOpacity(cont2);
                }
            }
        }
    }

    /**
     * The opacity walk runs only under GTK when the background grid is off.
     */
    public void setUIState() {
        if (AppPreferences.linuxGTK && !AppPreferences.backGrid) {
            setLinuxGTKOpacity(this);
        }
    }

    public boolean mouseLeft() {
        return mouseLeft;
    }

    public void initComponents() {
        
        // Track whether the mouse has left the application's windows
        Toolkit.getDefaultToolkit().addAWTEventListener((java.awt.AWTEvent event) -> {
        // The listener sees mouse events from every component in the application; components with
        // no window ancestor are skipped.
        if(event instanceof java.awt.event.MouseEvent) {
          java.awt.event.MouseEvent me=(java.awt.event.MouseEvent)event;
          java.awt.Window w1=javax.swing.SwingUtilities.getWindowAncestor(me.getComponent());
            if(w1!=null) {
                // Enter and exit events also fire when the pointer crosses between child
                // components, so the flag follows the latest crossing, wherever it was. The motion
                // events included by the mask are ignored because only ENTERED and EXITED IDs
                // change the flag.
                if (me.getID() == java.awt.event.MouseEvent.MOUSE_ENTERED) {
                    mouseLeft = false;
                }
                if (me.getID() == java.awt.event.MouseEvent.MOUSE_EXITED) {
                    mouseLeft = true;
                }
            }
        }
        }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

        this.setTitle(AppPreferences.appTitle);

        this.setAutoRequestFocus(true);

        // Tooltips stay up for 30000 ms, that is 30 seconds, before they close on their own.
        javax.swing.ToolTipManager.sharedInstance().setDismissDelay(30000);

        java.awt.Toolkit kit = java.awt.Toolkit.getDefaultToolkit();
        java.awt.Dimension screenSize = kit.getScreenSize();
        // An icon size index of -1 means unchosen; screens at least 1600 pixels wide get index 1
        // and narrower ones index 0.
        if (AppPreferences.iconsSizeInt == -1) {
            if (screenSize.width >= 1600) {
                AppPreferences.iconsSizeInt = 1; // 32
            } else {
                AppPreferences.iconsSizeInt = 0; // 16
            }
        }
        // Monochromatic mode gives the dashboard and dialog icon sets a suffix, such as
        // "32-monochromatic".
        if (AppPreferences.iconsMonochromatic) {
            AppPreferences.iconsSizeDashboard = "32" + "-monochromatic";
            AppPreferences.iconsSizeDialogs = "16" + "-monochromatic";
        }
        // The icon set name is the size for the index plus the optional suffix; index 1 with
        // monochromatic icons gives "32-monochromatic".
        if (AppPreferences.iconsSizeInt == 0) {
            if (!AppPreferences.iconsMonochromatic) {
                AppPreferences.iconsSize = "16";
            } else {
                AppPreferences.iconsSize = "16" + "-monochromatic";
            }
            AppPreferences.borderSize = 6;
        } else {
            if (!AppPreferences.iconsMonochromatic) {
                AppPreferences.iconsSize = "32";
            } else {
                AppPreferences.iconsSize = "32" + "-monochromatic";
            }
            AppPreferences.borderSize = 6;
        }
        
        if (AppPreferences.theme.equals("Dark")) {
            panelBackgroundColor = new Color(AppPreferences.background);
        } else {
            panelBackgroundColor = new Color(AppPreferences.background);
        }
        
        // Under GTK both colors come from the look and feel via the content pane, so the theme
        // preferences are ignored.
        if (AppPreferences.linuxGTK) {
            panelForegroundColor = this.getContentPane().getForeground();
            panelBackgroundColor = this.getContentPane().getBackground();
        } else if (AppPreferences.alpha == -1 && AppPreferences.tbackground2 != 0) {
            int grey = (int) (0.299 * panelBackgroundColor.getRed() + 0.587
                    * panelBackgroundColor.getGreen() + 0.114 * panelBackgroundColor.getBlue());
            panelForegroundColor = grey < 186 ? new Color(0, 0, 0) : new Color(180, 180, 180);
        } else {
            panelForegroundColor = new Color(AppPreferences.tforeground2);
        }

        // Later consumers read the foreground from this preference, as do the icon color default
        // below.
        AppPreferences.toolBarsForeground = panelForegroundColor.getRGB();

        // An icon color of -1 follows the toolbar foreground; the dark theme handler sets -1 so
        // the next start recomputes it here.
        if (AppPreferences.iconsColor == -1) {
            AppPreferences.iconsColor = AppPreferences.toolBarsForeground;
        }

        toolbars = new GridPanel();
        toolbars.setBorder(BorderFactory.createEmptyBorder());
        // With alpha set, the toolbars use tbackground2 with alpha as its transparency, so an
        // alpha of 128 blends the color about half into what lies behind.
        if (AppPreferences.alpha != -1 && !AppPreferences.linuxGTK) {
            toolbars.setGrid(true);
            toolbars.setTransparent(true);
            Color c = new Color(AppPreferences.tbackground2);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
            toolbars.setBackground(color);
            toolbars.setOpaque(false);
        } else {
            if (AppPreferences.tbackground2 != 0 && !AppPreferences.linuxGTK) {
                toolbars.setBackground(getMainPanelBackgroundColor());
                toolbars.setOpaque(false);
            }
        }
        toolbars.setLayout(new javax.swing.BoxLayout(toolbars, javax.swing.BoxLayout.Y_AXIS));

        // All the cards
        cards = new CardLayout();
        cardsPanel = new JPanel(cards);
        // Set up Learning Panel
        prview = new ProjectView(this);
        sourceview = new SourceView(this);
        targetview = new TargetView(this);
        rview = new ResourceView(this);
        tview = new TabView(this);
        workflowView = new WorkflowView(this);
        promptGenerator = new PromptGenerator(this);
        phraseReviewer = new PhraseReviewer(this);
        setMainMenuBar();

        mainPanel = new GridPanel();
        // With alpha set, the main panel paints the configured image file when it exists; with no
        // image configured it paints a capture of the desktop. A missing file leaves it without an
        // image, and load errors are only logged.
        if (AppPreferences.alpha != -1) {
            mainPanel.setTransparent(true);
            if (AppPreferences.tBackgroundIm != null && AppPreferences.tBackgroundIm.length() > 0) {
                try {
                    File imFile = new File(AppPreferences.tBackgroundIm);
                    if (imFile.exists()) {
                        mainPanel.setImage(imFile.toURI().toURL());
                    }
                } catch (java.net.MalformedURLException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                setDesktopBackground(false);
            }
        }
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        mainPanel.setBackground(getMainPanelBackgroundColor());
        mainPanel.setLayout(new java.awt.BorderLayout());
        this.setContentPane(mainPanel);

        southPanel2 = new GridPanel();
        if (AppPreferences.alpha != -1 && !AppPreferences.linuxGTK) {
            southPanel2.setOpaque(false);
            southPanel2.setGrid(true);
            southPanel2.setTransparent(true);
            Color c = new Color(AppPreferences.tbackground2);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
            southPanel2.setBackground(color);
        } else {
            if (!AppPreferences.linuxGTK) {
                southPanel2.setOpaque(true);
            }
        }
        southPanel2.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 10));
        // SpringLayout is what the compact grid call at the end of this method arranges into rows.
        southPanel2.setLayout(new SpringLayout());
        
        southPanel = new GridPanel();
        if (AppPreferences.alpha != -1 && !AppPreferences.linuxGTK) {
            southPanel.setOpaque(false);
            southPanel.setGrid(true);
            southPanel.setTransparent(true);
            Color c = new Color(AppPreferences.tbackground2);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
            southPanel.setBackground(color);
        } else {
            if (!AppPreferences.linuxGTK) {
                southPanel.setOpaque(true);
            }
        }
        southPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 10));
        southPanel.setLayout(new SpringLayout());

        // Added here because setMainMenuBar creates the menus and the bar but leaves the bar
        // empty; this order is the left-to-right order on screen.
        menuBar.add(menuSession);
        menuBar.add(menuView);
        menuBar.add(workflowView.getActionMenu());
        menuBar.add(prview.getMenuLearn());
        menuBar.add(menuTest);
        menuBar.add(menuHelp);

        // The project view becomes the "Memory" card, and the card panel goes above the target
        // view in a split built by createJSplitPane, whose UI other methods cast.
        toolbars.add(targetview.getToolBar());
        addCard(prview, "Memory");
        mainSplitPane = createJSplitPane(cardsPanel, targetview, JSplitPane.VERTICAL_SPLIT);
        mainPanel.add(mainSplitPane, BorderLayout.CENTER);

        // Runs here, before setVisible, because the undecorated state can only be changed while
        // the frame is not displayable.
        if (AppPreferences.transparent) {
            setTransparent();
        }
        if (AppPreferences.editorAPI == 1) {
            rview.setTranslatable(AppPreferences.editorAPI);
        }

        // The runnable runs at once on the calling thread. Segmentation reads the segmentation
        // preference only here, and the Break combo later updates only the preference.
        Runnable segRun = new Runnable() {
            public void run() {
                segmentation = new Segmentation(MainView.this, AppPreferences.segmentation);
            }
        };
        segRun.run();


        if (AppPreferences.webServiceProz != null && AppPreferences.webServiceProz.equals("Proz")) {
            rview.setProzService(AppPreferences.webServiceProz);
        }
        this.setJMenuBar(menuBar);

        getMainPanel().add(prview.getToolBar(), BorderLayout.NORTH);
        getMainPanel().add(toolbars, BorderLayout.SOUTH);

        String[] langs = LanguageCodes.getNames();

        // The saved language is selected before the listener is attached, so restoring it does not
        // fire the listener or touch the project; a code without a name leaves the first entry
        // selected.
        comboLang1 = new javax.swing.JComboBox(langs);
        if (AppPreferences.langCode1 != null && AppPreferences.langCode1.length() > 0) {
            String s = LanguageCodes.getName(AppPreferences.langCode1);
            if (s != null) {
                comboLang1.setSelectedItem(s);
            }
        }
        // A selection change fires DESELECTED for the old item and SELECTED for the new one; only
        // SELECTED is handled. The first two slots also tell an open project to update its
        // languages, while slots three to six only store the code.
        comboLang1.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String s = e.getItem().toString();
                    AppPreferences.langCode1 = LanguageCodes.getCode(s);
                    Project p = getProjectView().getProject();
                    if (p != null) {
                        p.updateProjectLanguages();
                    }
                }
            }
        });
        comboLang2 = new javax.swing.JComboBox(langs);
        if (AppPreferences.langCode2 != null && AppPreferences.langCode2.length() > 0) {
            String s = LanguageCodes.getName(AppPreferences.langCode2);
            if (s != null) {
                comboLang2.setSelectedItem(s);
            }
        }
        comboLang2.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String s = e.getItem().toString();
                    AppPreferences.langCode2 = LanguageCodes.getCode(s);
                    Project p = getProjectView().getProject();
                    if (p != null) {
                        p.updateProjectLanguages();
                    }
                }
            }
        });
        comboLang3 = new javax.swing.JComboBox(langs);
        if (AppPreferences.langCode3 != null && AppPreferences.langCode3.length() > 0) {
            String s = LanguageCodes.getName(AppPreferences.langCode3);
            if (s != null) {
                comboLang3.setSelectedItem(s);
            }
        }
        comboLang3.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String s = e.getItem().toString();
                    AppPreferences.langCode3 = LanguageCodes.getCode(s);
                }
            }
        });
        comboLang4 = new javax.swing.JComboBox(langs);
        if (AppPreferences.langCode4 != null && AppPreferences.langCode4.length() > 0) {
            String s = LanguageCodes.getName(AppPreferences.langCode4);
            if (s != null) {
                comboLang4.setSelectedItem(s);
            }
        }
        comboLang4.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String s = e.getItem().toString();
                    AppPreferences.langCode4 = LanguageCodes.getCode(s);
                }
            }
        });
        comboLang5 = new javax.swing.JComboBox(langs);
        if (AppPreferences.langCode5 != null && AppPreferences.langCode5.length() > 0) {
            String s = LanguageCodes.getName(AppPreferences.langCode5);
            if (s != null) {
                comboLang5.setSelectedItem(s);
            }
        }
        comboLang5.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String s = e.getItem().toString();
                    AppPreferences.langCode5 = LanguageCodes.getCode(s);
                }
            }
        });
        comboLang6 = new javax.swing.JComboBox(langs);
        if (AppPreferences.langCode6 != null && AppPreferences.langCode6.length() > 0) {
            String s = LanguageCodes.getName(AppPreferences.langCode6);
            if (s != null) {
                comboLang6.setSelectedItem(s);
            }
        }
        comboLang6.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String s = e.getItem().toString();
                    AppPreferences.langCode6 = LanguageCodes.getCode(s);
                }
            }
        });

        // Each arrow button swaps its combo with the next one. Both combos fire their listeners,
        // so both preferences change: with Spanish in slot 1 and English in slot 2, a click leaves
        // English in slot 1 and Spanish in slot 2.
        BreathingRippleKodoButton langPairButton = new BreathingRippleKodoButton("\u21c5 New Language {1}");
        langPairButton.setForeground(Color.WHITE);
        langPairButton.setBackground(new Color(8,68,158));
        langPairButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String src = (String) comboLang1.getSelectedItem();
                String trg = (String) comboLang2.getSelectedItem();
                if (src != null && trg != null) {
                    comboLang1.setSelectedItem(trg);
                    comboLang2.setSelectedItem(src);
                }
            }
        });
        BreathingRippleKodoButton langPairButton2 = new BreathingRippleKodoButton("\u21c5 My Language {2}");
        langPairButton2.setForeground(Color.WHITE);
        langPairButton2.setBackground(new Color(8,108, 108));
        langPairButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String src = (String) comboLang2.getSelectedItem();
                String trg = (String) comboLang3.getSelectedItem();
                if (src != null && trg != null) {
                    comboLang2.setSelectedItem(trg);
                    comboLang3.setSelectedItem(src);
                }
            }
        });
        BreathingRippleKodoButton langPairButton3 = new BreathingRippleKodoButton("\u21c5 Additional Language {3}");
        langPairButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String src = (String) comboLang3.getSelectedItem();
                String trg = (String) comboLang4.getSelectedItem();
                if (src != null && trg != null) {
                    comboLang3.setSelectedItem(trg);
                    comboLang4.setSelectedItem(src);
                }
            }
        });
        BreathingRippleKodoButton langPairButton4 = new BreathingRippleKodoButton("\u21c5 Additional Language {4}");
        langPairButton4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String src = (String) comboLang4.getSelectedItem();
                String trg = (String) comboLang5.getSelectedItem();
                if (src != null && trg != null) {
                    comboLang4.setSelectedItem(trg);
                    comboLang5.setSelectedItem(src);
                }
            }
        });
        BreathingRippleKodoButton langPairButton5 = new BreathingRippleKodoButton("\u21c5 Additional Language {5}");
        langPairButton5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String src = (String) comboLang5.getSelectedItem();
                String trg = (String) comboLang6.getSelectedItem();
                if (src != null && trg != null) {
                    comboLang5.setSelectedItem(trg);
                    comboLang6.setSelectedItem(src);
                }
            }
        });
        BreathingRippleKodoButton langPairButton6 = new BreathingRippleKodoButton("\u21c5 Additional Language {6}");
        langPairButton6.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String src = (String) comboLang5.getSelectedItem();
                String trg = (String) comboLang6.getSelectedItem();
                if (src != null && trg != null) {
                    comboLang5.setSelectedItem(trg);
                    comboLang6.setSelectedItem(src);
                }
            }
        });

        // The slider works in steps of 500 ms, from 0 to 20, and starts at the stored duration
        // divided by 500, so 3000 ms starts at 6.
        JSlider sliderFlashSpeed = new JSlider(JSlider.HORIZONTAL, 0, 20, AppPreferences.autoFlashDuration / 500);
        sliderFlashSpeed.setMinorTickSpacing(1);
        sliderFlashSpeed.setMajorTickSpacing(5);
        sliderFlashSpeed.setOpaque(false);
        sliderFlashSpeed.setPaintTicks(true);
        // Width is fixed at 75 pixels while the height stays the slider's natural height; the same
        // sizing is used for the other sliders.
        sliderFlashSpeed.setPreferredSize(new Dimension(75, (int) sliderFlashSpeed.getPreferredSize().getHeight()));
        sliderFlashSpeed.setMaximumSize(new Dimension(75, (int) sliderFlashSpeed.getPreferredSize().getHeight()));

        sliderFlashSpeed.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();
                // Applied only after the knob is released. A value of 0 becomes 250 ms and any
                // other value becomes value × 500, so 7 gives 3500 ms, which is then passed to the
                // project view.
                if (!slider.getValueIsAdjusting()) {
                    int v = slider.getValue();
                    if (v == 0) {
                        AppPreferences.autoFlashDuration = 250;
                    } else {
                        AppPreferences.autoFlashDuration = v * 500;
                    }
                    getProjectView().setAutoFlashSpeed(AppPreferences.autoFlashDuration);
                }
            }
        });
        
        // The scroll speed runs from 24 to 192 pixels per second, with minor ticks every 8 and
        // major ticks every 24; the value is stored only on release.
        JSlider sliderScrollSpeed = new JSlider(JSlider.HORIZONTAL, 24, 192, AppPreferences.pixelsPerSecond);
        sliderScrollSpeed.setMinorTickSpacing(8);
        sliderScrollSpeed.setMajorTickSpacing(24);
        sliderScrollSpeed.setOpaque(false);
        sliderScrollSpeed.setPaintTicks(true);
        sliderScrollSpeed.setPreferredSize(new Dimension(75, (int) sliderScrollSpeed.getPreferredSize().getHeight()));
        sliderScrollSpeed.setMaximumSize(new Dimension(75, (int) sliderScrollSpeed.getPreferredSize().getHeight()));

        sliderScrollSpeed.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();
                if (!slider.getValueIsAdjusting()) {
                    AppPreferences.pixelsPerSecond = slider.getValue();
                }
            }
        });

        // Font size for learning text, from 12 to 48 points. The preference and, outside test
        // mode, the target view follow the knob live while it is dragged.
        JSlider slider = new JSlider(JSlider.HORIZONTAL, 12, 48, AppPreferences.tfontsize);
        slider.setMinorTickSpacing(2);
        slider.setMajorTickSpacing(6);
        slider.setOpaque(false);
        slider.setPaintTicks(true);
        slider.setPreferredSize(new Dimension(75, (int) slider.getPreferredSize().getHeight()));
        slider.setMaximumSize(new Dimension(75, (int) slider.getPreferredSize().getHeight()));

        slider.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();

                int v = slider.getValue();
                
                AppPreferences.tfontsize = v;
                
                if (!AppPreferences.testMode)
                    getTargetView().setTextSize(v);
                
                // The heavier work waits for release: HTML styles are rebuilt, the AI resource is
                // restyled if present, and the project view is refreshed unless test mode or
                // auto-flashing is on.
                if (!slider.getValueIsAdjusting()) {
                    
                    HTMLFormat.setStyles();
                    
                    AIResource gpt = getResourceView().getAIResource();
                    if (gpt != null)
                    	gpt.setStyle();
                    
                    if (!AppPreferences.testMode && !ProjectView.autoflashing) {
                        getProjectView().getProject().refreshView();
                    }
                }
            }
        });

        // Font size for test text. It is applied live only in test mode, and on release the
        // project view is refreshed only in test mode or while auto-flashing.
        JSlider slider2 = new JSlider(JSlider.HORIZONTAL, 12, 48, AppPreferences.tfontsize2);
        slider2.setMinorTickSpacing(2);
        slider2.setMajorTickSpacing(6);
        slider2.setOpaque(false);
        slider2.setPaintTicks(true);
        slider2.setPreferredSize(new Dimension(75, (int) slider2.getPreferredSize().getHeight()));
        slider2.setMaximumSize(new Dimension(75, (int) slider2.getPreferredSize().getHeight()));

        slider2.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();

                int v = slider.getValue();
                
                AppPreferences.tfontsize2 = v;
                
                if (AppPreferences.testMode)
                    getTargetView().setTextSize(v);
                
                if (!slider.getValueIsAdjusting()) {
                    
                    HTMLFormat.setStyles();

                    if (AppPreferences.testMode || ProjectView.autoflashing) {
                        getProjectView().getProject().refreshView();
                    }
                }
            }
        });

        // Each color slider starts from one channel of the stored background. Its listener takes
        // the other two channels from the target pane's current background, so that pane holds the
        // color between slider moves.
        JSlider sliderRed = new JSlider(JSlider.HORIZONTAL, 0, 255, (new Color(AppPreferences.background)).getRed());
        sliderRed.setOpaque(false);
        // The color sliders take their height from the font slider so all rows line up.
        sliderRed.setPreferredSize(new Dimension(50, (int) slider.getPreferredSize().getHeight()));
        sliderRed.setMaximumSize(new Dimension(50, (int) slider.getPreferredSize().getHeight()));

        sliderRed.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();

                // With the pane at (40,40,40), moving red to 100 gives (100,40,40). The new color
                // goes to the main panel, target pane, project pane and split divider, is saved as
                // RGB and restyles the HTML and the AI resource, on every tick of the drag.
                int nv = slider.getValue();
                Color c = getTargetPane().getBackground();
                int g = c.getGreen();
                int b = c.getBlue();
                int r = nv;
                Color nc = new Color(r, g, b);
                mainPanel.setBackground(nc);
                getTargetPane().setBackground(nc);
                getProjectView().getProjectPane().setBackground(nc);
                KodoSplitPaneUI ui = (KodoSplitPaneUI) mainSplitPane.getUI();
                ui.setDividerColor(nc);
                AppPreferences.background = nc.getRGB();
                HTMLFormat.setStyles();
                getResourceView().getAIResource().setStyle();
            }
        });
        JSlider sliderGreen = new JSlider(JSlider.HORIZONTAL, 0, 255, (new Color(AppPreferences.background)).getGreen());
        sliderGreen.setOpaque(false);
        sliderGreen.setPreferredSize(new Dimension(50, (int) slider.getPreferredSize().getHeight()));
        sliderGreen.setMaximumSize(new Dimension(50, (int) slider.getPreferredSize().getHeight()));

        sliderGreen.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();

                int nv = slider.getValue();
                Color c = getTargetPane().getBackground();
                int r = c.getRed();
                int b = c.getBlue();
                int g = nv;
                Color nc = new Color(r, g, b);
                mainPanel.setBackground(nc);
                getTargetPane().setBackground(nc);
                getProjectView().getProjectPane().setBackground(nc);
                KodoSplitPaneUI ui = (KodoSplitPaneUI) mainSplitPane.getUI();
                ui.setDividerColor(nc);
                AppPreferences.background = nc.getRGB();
                HTMLFormat.setStyles();
                getResourceView().getAIResource().setStyle();
            }
        });

        JSlider sliderBlue = new JSlider(JSlider.HORIZONTAL, 0, 255, (new Color(AppPreferences.background)).getBlue());
        sliderBlue.setOpaque(false);
        sliderBlue.setPreferredSize(new Dimension(50, (int) slider.getPreferredSize().getHeight()));
        sliderBlue.setMaximumSize(new Dimension(50, (int) slider.getPreferredSize().getHeight()));

        sliderBlue.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();

                int nv = slider.getValue();
                Color c = getTargetPane().getBackground();
                int r = c.getRed();
                int g = c.getGreen();
                int b = nv;
                Color nc = new Color(r, g, b);
                mainPanel.setBackground(nc);
                getTargetPane().setBackground(nc);
                getProjectView().getProjectPane().setBackground(nc);
                KodoSplitPaneUI ui = (KodoSplitPaneUI) mainSplitPane.getUI();
                ui.setDividerColor(nc);
                AppPreferences.background = nc.getRGB();
                HTMLFormat.setStyles();
                getResourceView().getAIResource().setStyle();
            }
        });

        // The three localized labels must stay in the order sentences, paragraphs, no break,
        // because the listener below maps indexes 0 to 2 onto segmentation constants.
        String[] type = {ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SENTENCES"),
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PARAGRAPHS"),
            ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DON'T BREAK TEXT")};
        comboBreak = new javax.swing.JComboBox(type);
        // A stored value matching none of the three constants leaves the combo at its default
        // first entry.
        if (AppPreferences.segmentation.equals(Options.sentenceSeg)) {
            comboBreak.setSelectedIndex(0);
        } else if (AppPreferences.segmentation.equals(Options.paragraphSeg)) {
            comboBreak.setSelectedIndex(1);
        } else if (AppPreferences.segmentation.equals(Options.noSegmentation)) {
            comboBreak.setSelectedIndex(2);
        }
        comboBreak.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.segmentation = (String) e.getItem();
                    // The stored value is decided by the selected index, so the localized label
                    // written just before is replaced by a segmentation constant.
                    int ts = comboBreak.getSelectedIndex();
                    if (ts == 0) {
                        AppPreferences.segmentation = Options.sentenceSeg;
                    } else if (ts == 1) {
                        AppPreferences.segmentation = Options.paragraphSeg;
                    } else if (ts == 2) {
                        AppPreferences.segmentation = Options.noSegmentation;
                    }
                }
            }
        });

        String[] actions = new String[3];
        actions[0] = "Manual prompt";
        actions[1] = "Automatic prompt";
        actions[2] = "Automatic on selection";

        comboAction = new javax.swing.JComboBox(actions);
        // The stored index picks one of the three prompt modes, so the preference holds 0 to 2 in
        // the order of the labels.
        if (AppPreferences.chatGPTAction < actions.length) {
            comboAction.setSelectedIndex(AppPreferences.chatGPTAction);
        }
        comboAction.setSelectedIndex(AppPreferences.chatGPTAction);

        comboAction.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.chatGPTAction = comboAction.getSelectedIndex();
                }
            }
        });

        // Input method
        String[] input = new String[2];
        input[0] = "Input by copy";
        input[1] = "Input by selection";
        comboInput = new javax.swing.JComboBox(input);
        // An out-of-range stored index leaves the combo on its first entry.
        if (AppPreferences.inputMethod < input.length) {
            comboInput.setSelectedIndex(AppPreferences.inputMethod);
        }

        comboInput.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.inputMethod = comboInput.getSelectedIndex();
                    // Index 1, input by selection, installs the native mouse listeners that
                    // capture selections; index 0 removes them. Messages are then rebuilt, as at
                    // startup.
                    if (AppPreferences.inputMethod == 1) {
                        getResourceView().getClipboardHandler().addNativeMouseListeners();
                    } else {
                        getResourceView().getClipboardHandler().removeNativeMouseListeners();
                    }
                    Messages.setMessages();
                }
            }
        });
        
        // Speak feedback in TTS
        String[] sp = {"Speak input", "Speak output", "Speak selection", "Don't speak"};
        comboSpeak = new javax.swing.JComboBox(sp);
        // The stored index follows the label order, so 3 means do not speak.
        if (AppPreferences.speakTTS < sp.length) {
            comboSpeak.setSelectedIndex(AppPreferences.speakTTS);
        }

        comboSpeak.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.speakTTS = comboSpeak.getSelectedIndex();
                }
            }
        });
        editPromptsBox = new JCheckBox("Edit prompts");
        editPromptsBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        // Ticking puts the AI prompt buttons into edit view and shows their languages; unticking
        // resets them and returns them to work view. The options dialog's close handler unticks
        // it.
        editPromptsBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    getResourceView().getAIResource().setPromptButtonsEditView();
                    getResourceView().getAIResource().showLanguages();
                } else {
                    getResourceView().getAIResource().resetPromptButtons();
                    getResourceView().getAIResource().setPromptButtonsWorkView();
                }
            }
        });

        // Twenty components in add order fill the ten rows by two columns given at the compact
        // grid call: two combo rows, four labeled sliders, three color sliders, then the memory
        // button beside Edit prompts. Adding a control means changing that row count.
        southPanel2.add(comboAction);
        southPanel2.add(comboBreak);
        southPanel2.add(comboInput);
        southPanel2.add(comboSpeak);
        
        JLabel scrollLabel = new JLabel("Auto scroll:");
        scrollLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        southPanel2.add(scrollLabel);
        southPanel2.add(sliderScrollSpeed);
        
        JLabel flashLabel = new JLabel("Auto flash:");
        flashLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        southPanel2.add(flashLabel);
        southPanel2.add(sliderFlashSpeed);

        JLabel tsl = new JLabel("Learn text:");
        tsl.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        southPanel2.add(tsl);
        southPanel2.add(slider);

        JLabel tsl2 = new JLabel("Test text:");
        tsl2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        southPanel2.add(tsl2);
        southPanel2.add(slider2);

        JLabel bl = new JLabel("Red:");
        bl.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        southPanel2.add(bl);
        southPanel2.add(sliderRed);
        bl = new JLabel("Green:");
        bl.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        southPanel2.add(bl);
        southPanel2.add(sliderGreen);
        bl = new JLabel("Blue:");
        bl.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        southPanel2.add(bl);
        southPanel2.add(sliderBlue);
        
        // The button is built only once; its listener accepts only positive integers.
        if (memoryLimitButton == null) {
            memoryLimitButton = new JButton("Memory limit: " + AppPreferences.memoryLimit);
            memoryLimitButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
            		String s = JOptionPane.showInputDialog(optionsDialog, "Memory limit for new phrases:", Integer.toString(AppPreferences.memoryLimit));
            		// A null result means the dialog was cancelled. "200" sets the limit and the
            		// label to 200, while "0", "-5" or "abc" leave both unchanged.
            		if (s != null) {
            			try {
            				int i = Integer.parseInt(s);
            				if (i > 0) {
            					AppPreferences.memoryLimit = i;
            					memoryLimitButton.setText("Memory limit: " + s);
            				}
            			} catch (NumberFormatException ex) {
            				// input that is not a number leaves the limit unchanged
            			}
            		}
                }
            });
        }
        southPanel2.add(memoryLimitButton);
        
        southPanel2.add(editPromptsBox);
        
        // Six rows of swap button plus combo, matching the 6-by-2 grid below.
        southPanel.add(langPairButton);
        southPanel.add(comboLang1);
        southPanel.add(langPairButton2);
        southPanel.add(comboLang2);
        southPanel.add(langPairButton3);
        southPanel.add(comboLang3);
        southPanel.add(langPairButton4);
        southPanel.add(comboLang4);
        southPanel.add(langPairButton5);
        southPanel.add(comboLang5);
        southPanel.add(langPairButton6);
        southPanel.add(comboLang6);

        // The last two arguments are the gaps between cells: 10 pixels for the languages panel and
        // 5 for the options panel.
        UITools.makeCompactGrid(southPanel, 6, 2, 0, 0, 10, 10);
        UITools.makeCompactGrid(southPanel2, 10, 2, 0, 0, 5, 5);

        this.setAlwaysOnTop(AppPreferences.alwaysOnTop);

        // Stored geometry is applied here, where -1 values get the defaults described in
        // setUISizePositions.
        setUISizePositions(AppPreferences.posX, AppPreferences.posY, AppPreferences.width, AppPreferences.heigth);

        this.setVisible(true);

        // The divider is set on a later event-queue turn, once the frame has been shown and laid
        // out. A stored value of -1 passes -1, which makes the split pane size itself from the top
        // component's preferred size.
        SwingUtilities.invokeLater(() -> {
            if (mainSplitPane != null) {
                if (AppPreferences.divider != -1) {
                    mainSplitPane.setDividerLocation(AppPreferences.divider);
                } else {
                    mainSplitPane.setDividerLocation(-1);
                }
            }
        });
    }

    // Getters, Setters and Utilities
    
    public boolean isFocusHidden() {
        return focusHidden;
    }

    /**
     * Hide top menu, quick acess bar and project bar
     */
    public void hideFocusUI(boolean hide) {
        if (hide) {
            if (focusHidden)
                return;
            if (AppPreferences.operatingSystem != 1){
                this.getMainMenubar().setVisible(false);
            }
            getToolBarsPanel().setVisible(false);
            prview.getToolBar().setVisible(false);
            mainPanel.remove(getMainSplitPane());
            mainPanel.add(cardsPanel, BorderLayout.CENTER);
            focusHidden = true;
            // The floatMemory preference mirrors the hidden state, and either branch ends by
            // showing the Memory card and relaying out the frame.
            AppPreferences.floatMemory = true;
        } else {
            if (!focusHidden) {
                return;
            }
            if (AppPreferences.operatingSystem != 1)
                this.getMainMenubar().setVisible(true);
            getToolBarsPanel().setVisible(true);
            prview.getToolBar().setVisible(true);
            mainPanel.remove(cardsPanel);
            getMainSplitPane().setTopComponent(cardsPanel);
            mainPanel.add(getMainSplitPane(), BorderLayout.CENTER);
            focusHidden = false;
            AppPreferences.floatMemory = false;
        }
        showCard("Memory");
        this.revalidate();
        this.repaint();
    }
    
    /**
     * The name given here is the one showCard must later use.
     */
    public void addCard(JPanel panel, String name) {
        cardsPanel.add(panel, name);
    }
   
    /**
     * Records the name too, so getCurrentCardName reflects the last card shown through this
     * method.
     */
    public void showCard(String name) {
        cards.show(cardsPanel, name);
        currentCard = name;
    }
    
    public String getCurrentCardName() {
        return currentCard;
    }

    /**
     * These return display names, not language codes; the codes live in the langCode preferences.
     */
    public String getFirstLanguage() {
        return (String) comboLang1.getSelectedItem();
    }

    public String getSecondLanguage() {
        return (String) comboLang2.getSelectedItem();
    }

    public String getThirdLanguage() {
        return (String) comboLang3.getSelectedItem();
    }

    public String getFourthLanguage() {
        return (String) comboLang4.getSelectedItem();
    }

    public String getFifthLanguage() {
        return (String) comboLang5.getSelectedItem();
    }

    public String getSixthLanguage() {
        return (String) comboLang6.getSelectedItem();
    }

    public boolean promptsInEditMode() {
        return editPromptsBox.isSelected();
    }

    private void setDividerInvisible(java.awt.Component[] comp) {
        for (int i = 0; i < comp.length; i++) {
            java.awt.Component component = comp[i];
            if (component instanceof javax.swing.JSplitPane) {
                javax.swing.JSplitPane split = (javax.swing.JSplitPane) component;
                split.setDividerSize(0);
            }
            if (component instanceof java.awt.Container) {
                java.awt.Container cont = (java.awt.Container) component;
                java.awt.Component[] compp = cont.getComponents();
                setDividerInvisible(compp);
            }
        }
    }

    /**
     * Builds the menus and their listeners, but creates the menu bar only at the very end and
     * leaves it empty; initComponents adds the menus to it. The project view must already exist
     * for the float item.
     */
    private void setMainMenuBar() {
        ButtonGroup themesbuttonGroup = new ButtonGroup();
        JRadioButtonMenuItem menuItemDarkTheme = new JRadioButtonMenuItem();
        // The theme radio item matching the stored theme starts selected; the handlers only
        // rewrite preferences, and the new theme shows after a restart.
        if (AppPreferences.theme.equals("Dark")) {
            menuItemDarkTheme.setSelected(true);
        }
        menuItemDarkTheme.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("DARK"));
        menuItemDarkTheme.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemDarkThemeColor_actionPerformed(e);
            }
        });
        JRadioButtonMenuItem menuItemBrightTheme = new JRadioButtonMenuItem();
        if (AppPreferences.theme.equals("Bright")) {
            menuItemBrightTheme.setSelected(true);
        }
        menuItemBrightTheme.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("BRIGHT"));
        menuItemBrightTheme.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemBrightThemeColor_actionPerformed(e);
            }
        });
        
        themesbuttonGroup.add(menuItemDarkTheme);
        themesbuttonGroup.add(menuItemBrightTheme);
        JMenuItem fontMenu;
      
        fontMenu = new JMenuItem();
        fontMenu.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FONT"));
        fontMenu.setName("MenuViewFontCurrentTargetSegment");
        fontMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The value -1 is the target argument passed to the font dialog.
                menuItemFont_actionPerformed(e, -1);
            }
        });
        
        JCheckBoxMenuItem transparentBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TRANSPARENT"));
        transparentBox.setSelected(AppPreferences.transparent);
        // The undecorated state cannot change on a displayed frame, so any change to transparency
        // is saved and applied by restarting through MainClass.restart.
        transparentBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.transparent = true;
                } else {
                    AppPreferences.transparent = false;
                }
                MainClass.restart();
            }
        });

        JCheckBoxMenuItem clickToHideItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("CLICK TO HIDE"));
        clickToHideItem.setSelected(AppPreferences.clickToHide);
        clickToHideItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.clickToHide = true;
                } else {
                    AppPreferences.clickToHide = false;
                }
            }
        });

        JCheckBoxMenuItem alwaysOnTopBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("STAY ALWAYS ON TOP"));
        alwaysOnTopBox.setSelected(AppPreferences.alwaysOnTop);
        // Always-on-top is saved and also applied to the frame at once.
        alwaysOnTopBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.alwaysOnTop = true;
                } else {
                    AppPreferences.alwaysOnTop = false;
                }
                setAlwaysOnTop(AppPreferences.alwaysOnTop);
            }
        });

        // Float Memory View
        JMenuItem floatItem = new JMenuItem(getProjectView().floatMemoryAction);

        menuView = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("VIEW"));
        menuView.add(clickToHideItem);
        menuView.add(transparentBox);
        menuView.add(alwaysOnTopBox);
        menuView.add(floatItem);
        menuView.addSeparator();
        menuView.add(menuItemDarkTheme);      
        menuView.add(menuItemBrightTheme);
        menuView.add(fontMenu);
        
        menuSession = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SESSION"));
        newSessionItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("NEW SESSION"));
        // The accelerator is taken from the key preferences under "k46" and is set only when one
        // is defined.
        KeyStroke ks = KeyPreferences.getKeyStroke("k46");
        if (ks != null)
            newSessionItem.setAccelerator(ks);
        newSessionItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                newSession();
            }
        });
        openSessionItem = new JMenuItem((ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OPEN SESSION" ) + "..."));
        openSessionItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                openSession();
            }
        });
        saveSessionItem = new JMenuItem((ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SAVE SESSION") + "..."));
        saveSessionItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                saveSession();
            }
        });

        // Tests
        JMenuItem activationTestItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ACTIVATION TEST"));
        activationTestItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
            	// Each test item passes its own number to the project's newTest: activation 1,
            	// evaluation 2, recognition 3.
            	getProjectView().getProject().newTest(1);
            }
        });
        JMenuItem evalTestItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EVALUATION TEST"));
        evalTestItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
            	getProjectView().getProject().newTest(2);
            }
        });
        JMenuItem recognitionTestItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RECOGNITION TEST"));
        recognitionTestItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
            	getProjectView().getProject().newTest(3);
            }
        });
        JMenuItem removeCorrectAnswersItem = new JMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("REMOVE CORRECT ANSWERS"));
        removeCorrectAnswersItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
            	getProjectView().getProject().removeCorrectAnswers();
            }
        });
        // End Tests
        
        // Spaced Repetitions
        
        JRadioButtonMenuItem minutesAfterItem = new JRadioButtonMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("AFTER 10 MINUTES"));
        // The testSpaced preference uses 0 for ten minutes, 1 for a day, 2 for a week, 3 for a
        // month and -1 for any time. The item matching it starts selected, and each listener
        // stores its value only on SELECTED.
        if (AppPreferences.testSpaced == 0)
        	minutesAfterItem.setSelected(true);
        minutesAfterItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.testSpaced = 0;
                }
            }
        });

        JRadioButtonMenuItem dayAfterItem = new JRadioButtonMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("AFTER 24 HOURS"));
        if (AppPreferences.testSpaced == 1)
        	dayAfterItem.setSelected(true);
        dayAfterItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.testSpaced = 1;
                }
            }
        });
        JRadioButtonMenuItem weekAfterItem = new JRadioButtonMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("AFTER 1 WEEK"));
        if (AppPreferences.testSpaced == 2)
        	weekAfterItem.setSelected(true);
        weekAfterItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.testSpaced = 2;
                }
            }
        });
        JRadioButtonMenuItem monthAfterItem = new JRadioButtonMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("AFTER 1 MONTH"));
        if (AppPreferences.testSpaced == 3)
        	monthAfterItem.setSelected(true);
        monthAfterItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.testSpaced = 3;
                }
            }
        });

        JRadioButtonMenuItem anytimeItem = new JRadioButtonMenuItem(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ANYTIME"));
        if (AppPreferences.testSpaced == -1)
        	anytimeItem.setSelected(true);
        anytimeItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.testSpaced = -1;
                }
            }
        });

        JMenu menuRepetitions = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("REPETITIONS"));
        menuRepetitions.add(minutesAfterItem);
        menuRepetitions.add(dayAfterItem);
        menuRepetitions.add(weekAfterItem);
        menuRepetitions.add(monthAfterItem);
        menuRepetitions.addSeparator();
        menuRepetitions.add(anytimeItem);

        // The group makes the five timing items mutually exclusive, so exactly one value is active
        // after each click.
        ButtonGroup itemsReps = new ButtonGroup();
        itemsReps.add(minutesAfterItem);
        itemsReps.add(dayAfterItem);
        itemsReps.add(weekAfterItem);
        itemsReps.add(monthAfterItem);
        itemsReps.add(anytimeItem);

        // End Spaced Repetitions

        menuTest = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TEST"));
        menuTest.add(menuRepetitions);
        menuTest.addSeparator();
        menuTest.add(activationTestItem);
        menuTest.add(evalTestItem);
        menuTest.add(recognitionTestItem);
        menuTest.addSeparator();
        menuTest.add(removeCorrectAnswersItem);

        // Mirrors its ticked state straight into the clipboardTargetSegment preference on every
        // change.
        clipboardTargetSegment = new JCheckBoxMenuItem();
        clipboardTargetSegment.setSelected(AppPreferences.clipboardTargetSegment);
        clipboardTargetSegment.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("COPY TARGET SEGMENTS TO CLIPBOARD"));
        clipboardTargetSegment.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                boolean selected;
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    selected = true;
                } else {
                    selected = false;
                }
                AppPreferences.clipboardTargetSegment = selected;
            }
        });

        menuSession.add(newSessionItem);
        menuSession.add(openSessionItem);
        menuSession.add(saveSessionItem);
        menuSession.add(clipboardTargetSegment);
        javax.swing.JMenuItem menuOptions = new javax.swing.JMenuItem(new javax.swing.AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("OPTIONS") + "...") {

            public void actionPerformed(ActionEvent a) {
                showOptions();
            }
        });
        menuSession.add(menuOptions);
        // When operatingSystem is 1 the Settings, Exit and About items are not created.
        if (AppPreferences.operatingSystem != 1) {
            javax.swing.JMenuItem menuSettings = new javax.swing.JMenuItem(new javax.swing.AbstractAction(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SETTINGS") + "...") {

                public void actionPerformed(ActionEvent a) {
                    showOptions(null, 0);
                }
            });
            menuSettings.setName("MenuEditOptions");
            menuSession.add(menuSettings);
            menuSession.addSeparator();
            menuExitItem = new JMenuItem();
            menuExitItem.setName("MenuProjectExit");
            menuExitItem.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("EXIT"));
            menuExitItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Exit sends a WINDOW_CLOSING event to the frame, so it runs the same
                    // save-and-exit listener as the window's close button.
                    dispatchEvent(new WindowEvent(MainView.this, WindowEvent.WINDOW_CLOSING));
                }
            });
            menuSession.add(menuExitItem);
        }
        menuHelp = new JMenu(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("HELP"));
        JMenuItem menuItemContent = new JMenuItem();
        menuItemContent.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("GETTING STARTED"));
        menuItemContent.setName("MenuHelpContents");
        menuItemContent.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    // The link is opened through the resource view's browse method; a malformed
                    // URI is only logged.
                    URI uri = new URI("https://help.example/getting-started");
                    getResourceView().browse(uri);
                } catch (URISyntaxException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        JMenuItem menuItemPurchase = new JMenuItem();
        String purchaseLabel = ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("PURCHASE LICENSE");
        // The purchase item is shown in bold whenever the last license check did not return
        // "full".
        if (!AppPreferences.lastLicenseCheckResult.equals("full")) {
                menuItemPurchase.setFont(menuHelp.getFont().deriveFont(Font.BOLD));
        }
        menuItemPurchase.setText(purchaseLabel);
        menuItemPurchase.setName("MenuHelpPurchaseLicense");
        menuItemPurchase.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    URI uri = new URI(AppPreferences.purchase_url);
                    getResourceView().browse(uri);
                } catch (URISyntaxException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        JMenuItem menuItemActivate = new JMenuItem("Activate License");
        menuItemActivate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog is centred on the frame: (frame width − dialog width) / 2 + frame x,
                // so a 1000-pixel frame at x=200 and a 400-pixel dialog give x=500; the same is
                // done vertically.
                LicenseActivationUI dlg = new LicenseActivationUI(MainView.this, "Activate License");
                java.awt.Dimension dlgSize = dlg.getPreferredSize();
                java.awt.Dimension frmSize = MainView.this.getSize();
                java.awt.Point loc = MainView.this.getLocationOnScreen();
                dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                dlg.setVisible(true);
            }
        });

        menuHelp.add(menuItemContent);
        menuHelp.addSeparator();
        menuHelp.add(menuItemPurchase);
        menuHelp.add(menuItemActivate);
        if (AppPreferences.operatingSystem != 1) {
            JMenuItem menuItemAbout = new JMenuItem();
            menuItemAbout.setText(ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ABOUT"));
            menuItemAbout.setName("MenuHelpAbout");
            menuItemAbout.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    showAbout();
                }
            });
            menuHelp.addSeparator();
            menuHelp.add(menuItemAbout);
        }
        // Under the Windows look and feel the bar uses a left-aligned flow layout with 5-pixel
        // horizontal gaps and none vertically.
        menuBar = new JMenuBar();
        if (AppPreferences.laf.equals("Windows")) {
            menuBar.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        }

        menuBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }

    /**
     * The view is made fully transparent first, and the image is then loaded on a new thread by
     * BackgroundLoader so the caller is not blocked.
     */
    public void setBackgroundImage(URL url, ScrollPaneWatermark vp) {
        vp.getView().setBackground(new Color(0, 0, 0, 0));
        (new Thread(new BackgroundLoader(vp, url))).start();
    }

    public void changeColorForResource(int resource) {
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("TAG COLOR"),
                new Color(0));

        if (color != null) {
            color.getRGB();
        }
        repaint();
    }

    /**
     * Clears every background image path and sets the dark color set. alpha is set to -1 to turn
     * off translucency, and iconsColor to -1 so the next start derives it from the toolbar
     * foreground. The user is told to restart because existing components keep their current
     * colors.
     */
    private void menuItemDarkThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = "";
        AppPreferences.tBackgroundIm = "";
        AppPreferences.tBackgroundIm2 = "";
        AppPreferences.pbackground = -15198184;
        AppPreferences.background = -13421773;
        AppPreferences.tbackground = -14143183;
        AppPreferences.tbackground2 = -15198184;
        AppPreferences.foreground = -3092272;
        AppPreferences.pforeground = -3092272;
        AppPreferences.tforeground = -3092272;
        AppPreferences.tforeground2 = -3092272;
        AppPreferences.selection = -16177008;
        AppPreferences.linkColor = -256;
        AppPreferences.reviewColor = -15198184;
        AppPreferences.matchColor = -16759940;
        AppPreferences.matchColor2 = -8892160;
        AppPreferences.matchColorFont = -3355444;
        AppPreferences.matchColorFont2 = -3355444;
        AppPreferences.noMatchColorFont = -26729;
        AppPreferences.placeablesColor = -3913276;
        AppPreferences.toolBarsBackground = -14671840;
        AppPreferences.searchBarBackground = -12632257;
        AppPreferences.alpha = -1;
        AppPreferences.theme = "Dark";
        AppPreferences.dashboardBackgroundPanels = -13422030;
        AppPreferences.iconsColor = -1;
        JOptionPane.showMessageDialog(this,
                ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    /**
     * The bright color set is written the same way, but with a fixed icon color instead of -1;
     * under operatingSystem 1 the look and feel is also changed.
     */
    private void menuItemBrightThemeColor_actionPerformed(ActionEvent e) {
        if (AppPreferences.operatingSystem == 1) {
            AppPreferences.laf = "Mac OS";
        }
        AppPreferences.pBackgroundIm = "";
        AppPreferences.tBackgroundIm = "";
        AppPreferences.tBackgroundIm2 = "";
        AppPreferences.background = -1972002;
        AppPreferences.pbackground = -1;
        AppPreferences.tbackground2 = -1;
        AppPreferences.tbackground = -1;
        AppPreferences.foreground = -16777216;
        AppPreferences.pforeground = -16777216;
        AppPreferences.tforeground = -16777216;
        AppPreferences.tforeground2 = -16777216;
        AppPreferences.selection = -10040065;
        AppPreferences.linkColor = -16777063;
        AppPreferences.reviewColor = -1;
        AppPreferences.matchColor = -5177397;
        AppPreferences.matchColor2 = -8551;
        AppPreferences.matchColorFont = -16777216;
        AppPreferences.matchColorFont2 = -16777216;
        AppPreferences.noMatchColorFont = -3407872;
        AppPreferences.placeablesColor = -32769;
        AppPreferences.toolBarsBackground = AppPreferences.toolBarsBackgroundDefault;
        AppPreferences.searchBarBackground = -16747316;
        AppPreferences.alpha = -1;
        AppPreferences.theme = "Bright";
        AppPreferences.dashboardBackgroundPanels = -3159872;
        AppPreferences.iconsColor = -16750900;
        JOptionPane.showMessageDialog(this,
                ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    /**
     * Keeps the red, green and blue of the color and takes op as alpha: (10,20,30) with op 128
     * gives (10,20,30,128).
     */
    public java.awt.Color toAlphaColor(java.awt.Color color, int op) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();

        return new java.awt.Color(r, g, b, op);
    }

    private void menuItemFont_actionPerformed(ActionEvent e, int target) {
        FontSelector dlg = new FontSelector(this, ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("FONT"), target);
        java.awt.Dimension dlgSize = dlg.getPreferredSize();
        java.awt.Dimension frmSize = getSize();
        java.awt.Point loc = getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);

    }

    /**
     * A resize weight of 1 gives all extra space to the left or top component when the split
     * grows. The 28-pixel divider is colored with the stored background and pulses, and callers
     * later cast the UI to KodoSplitPaneUI to change that.
     */
    public JSplitPane createJSplitPane(java.awt.Component left, java.awt.Component right, int orientation) {

        javax.swing.JSplitPane jsplit = new javax.swing.JSplitPane();
        KodoSplitPaneUI kui = new KodoSplitPaneUI(true);
        kui.setDividerColor(new Color(AppPreferences.background));
        jsplit.setUI(kui);
        jsplit.setDividerSize(28);
        jsplit.setContinuousLayout(true);
        jsplit.setBorder(null);
        jsplit.setOpaque(true);
        jsplit.setOrientation(orientation);
        jsplit.setResizeWeight(1);
        // Either side may be null and is then left unset, so a caller can fill it later.
        if (left != null) {
            jsplit.setLeftComponent(left);
        }
        if (right != null) {
            jsplit.setRightComponent(right);
        }
        kui.setPulsing(true); // Set the pulsing effect enabled

        return jsplit;
    }

    /**
     * Both setters cast the main split's UI, so they rely on mainSplitPane having been built by
     * createJSplitPane.
     */
    public void setPulsingSplit(boolean pulse) {
        KodoSplitPaneUI kui = (KodoSplitPaneUI) mainSplitPane.getUI();
        kui.setPulsing(pulse); // True for pulsing effect enabled
    }
    
    public void setWavingSplit(boolean wave) {
        KodoSplitPaneUI kui = (KodoSplitPaneUI) mainSplitPane.getUI();
        kui.setWaving(wave);
    }

    private javax.swing.JSplitPane createJSplitPaneVisibleDivider(java.awt.Component left, java.awt.Component right, int orientation) {

        javax.swing.JSplitPane jsplit = new javax.swing.JSplitPane();
        javax.swing.plaf.basic.BasicSplitPaneUI ui = new javax.swing.plaf.basic.BasicSplitPaneUI();
        jsplit.setUI(ui);
        if (AppPreferences.alpha == -1) {
            int k = AppPreferences.dividerSize / 2;
            ui.getDivider().setBorder(BorderFactory.createMatteBorder(k, k, k, k, panelBackgroundColor));
        } else {
            int k = AppPreferences.dividerSize / 2;
            ui.getDivider().setBorder(BorderFactory.createMatteBorder(k, k, k, k, panelBackgroundColor));
        }
        jsplit.setOpaque(false);
        jsplit.setOrientation(orientation);
        jsplit.setBorder(BorderFactory.createEmptyBorder());
        jsplit.setDividerSize(AppPreferences.dividerSize);

        if (left != null) {
            jsplit.setLeftComponent(left);
        }
        if (right != null) {
            jsplit.setRightComponent(right);
        }
        return jsplit;
    }

    /**
     * Prints the selected text of the current tab's text pane, or all its text when nothing is
     * selected; without such a pane it returns at once.
     */
    public void printTextComponent() {
        JTextComponent tc = getCurrentTextPane();
        if (tc == null) {
            return;
        }
        String text = null;
        String s;
        if ((s = tc.getSelectedText()) != null) {
            text = s;
        } else {
            text = tc.getText();
        }
        Font fnt = tc.getFont();
        // The print font is two points smaller than the pane's font.
        fnt = fnt.deriveFont(fnt.getSize2D() - 2);
        // A4 in points is 595.275 by 841.889. With one-inch (72-point) margins on every side the
        // printable area is 595.275 − 144 = 451.275 wide and 841.889 − 144 = 697.889 high.
        double A4_WIDTH = 595.275;
        double A4_HEIGHT = 841.889;
        java.awt.print.Paper p = new java.awt.print.Paper();
        p.setSize(A4_WIDTH, A4_HEIGHT);
        p.setImageableArea(72, 72, 451.275, 697.889);
        java.awt.print.PrinterJob printerJob = java.awt.print.PrinterJob.getPrinterJob();
        java.awt.print.PageFormat pf = printerJob.defaultPage();
        pf.setPaper(p);
        pf.setOrientation(java.awt.print.PageFormat.PORTRAIT);
        // If the page dialog is cancelled the default A4 format is kept; cancelling the print
        // dialog prints nothing, and printer errors are only written to standard error.
        java.awt.print.PageFormat pformat = printerJob.pageDialog(pf);
        printerJob.setPrintable(new PrinterWork(text, fnt), pformat);
        if (printerJob.printDialog()) {
            try {
                printerJob.print();
            } catch (java.awt.print.PrinterException exception) {
                System.err.println("Printing error: " + exception);
            }
        }
    }

    /**
     * Returns a pane only when the tab view's current window is a scroll pane whose view is a text
     * component; in every other case it returns null.
     */
    private JTextComponent getCurrentTextPane() {
        JComponent comp = (JComponent) tview.getCurrentWindow();
        JTextComponent textPane = null;
        if (comp instanceof JScrollPane) {
            JScrollPane scrollPane = (JScrollPane) comp;
            comp = (JComponent) scrollPane.getViewport().getView();
            if (comp instanceof JTextComponent) {
                textPane = (JTextComponent) comp;
            }
        }
        return textPane;
    }

    public JTextComponent getFocusedTextComponent() {
        if (focusedTextComp != null) {
            return focusedTextComp;
        } else {
            return targetview.getTargetPane();
        }
    }

    public void setFocusedTextComponent(JTextComponent textComp) {
        focusedTextComp = textComp;
    }

    public javax.swing.JMenuBar getMainMenubar() {
        return menuBar;
    }

    /**
     * The first bar attaches the panel to the bottom of the tab view. Each new bar is inserted at
     * the current count, so it goes last, and GridLayout's single row makes the bars share the
     * width side by side.
     */
    public javax.swing.JProgressBar getPretranslateProgressBar() {
        final javax.swing.JProgressBar progressBar = new javax.swing.JProgressBar();
        final javax.swing.JPanel barPanel = getPretranslateBar();
        int count = barPanel.getComponentCount();
        if (count == 0) {
            final TabView tabView = getTabView();
            tabView.add(barPanel, java.awt.BorderLayout.SOUTH);
            tabView.validate();
        }
        barPanel.add(progressBar, count);
        barPanel.validate();
        barPanel.repaint();
        return progressBar;
    }

    /**
     * When the last bar is removed the empty panel is also detached from its parent, so the next
     * getPretranslateProgressBar call attaches it again.
     */
    public void removePretranslateProgressBar(final javax.swing.JProgressBar progressBar) {
        final javax.swing.JPanel barPanel = getPretranslateBar();
        barPanel.remove(progressBar);
        barPanel.validate();
        barPanel.repaint();
        if (barPanel.getComponentCount() == 0) {
            final java.awt.Container cont = barPanel.getParent();
            if (cont != null) {
                cont.remove(barPanel);
                cont.validate();
                cont.repaint();
            }
        }
    }

    private javax.swing.JPanel getPretranslateBar() {
        if (pretranslatePanel == null) {
            pretranslatePanel = new JPanel();
            pretranslatePanel.setLayout(new java.awt.GridLayout());
        }
        return pretranslatePanel;
    }

    public javax.swing.JPanel getMainPanel() {
        return mainPanel;
    }

    public javax.swing.JSplitPane getMainSplitPane() {
        return mainSplitPane;
    }

    public javax.swing.JSplitPane getEditorsSplitPane() {
        return editorsSplitPane;
    }

    public javax.swing.JPanel getToolBarsPanel() {
        return toolbars;
    }

    public javax.swing.JMenu getHelpMenu() {
        return menuHelp;
    }

    public ResourceView getResourceView() {
        return rview;
    }

    public TabView getTabView() {
        return tview;
    }

    public SourceView getSourceView() {
        return sourceview;
    }

    public TargetView getTargetView() {
        return targetview;
    }

    public ProjectView getProjectView() {
        return prview;
    }
    
    public PromptGenerator getPromptGenerator() {
    	return promptGenerator;
    }

    public PhraseReviewer getPhraseReviewer() {
    	return phraseReviewer;
    }
    
    public WorkflowView getWorkflowView() {
        return workflowView;
    }

    public Segmentation getSegmentation() {
        return segmentation;
    }

    public void setSegmentation(Segmentation seg) {
        segmentation = seg;
    }

    public JTextPane getSourcePane() {
        return sourceview.getSourceArea();
    }

    public JTextPane getTargetPane() {
        return targetview.getTargetPane();
    }

    /**
     * A "content" client property on either pane holds text waiting to be pushed to the workflow.
     * When present it is sent to the workflow if one exists and is then cleared; the source pane's
     * caret also goes back to the start.
     */
    public void resetTextAreas() {
        JTextPane sarea = sourceview.getSourceArea();
        String s = (String) sarea.getClientProperty("content");
        Workflow flow = this.getWorkflowView().getWorkflowManager().getWorkflow();
        if (s != null) {
            if (flow != null) {
                flow.setSource(s, false);
            }
            sarea.setCaretPosition(0);
            sarea.putClientProperty("content", null);
        }
        JTextPane tarea = targetview.getTargetPane();
        s = (String) tarea.getClientProperty("content");
        if (s != null) {
            if (flow != null) {
                flow.setTarget(s);
            }
            tarea.putClientProperty("content", null);
        }
    }

    /**
     * Builds a new settings dialog on each call, opened on the given tab index.
     */
    public void showOptions(java.awt.Component parent, int tab) {
        Options dlg = new Options(this,
                ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("SETTINGS"),
                tab);
        dlg.pack();
        dlg.setVisible(true);
    }

    /**
     * The divider is moved only when a location was saved; -1 leaves it where it is.
     */
    public void resetDividers() {
        if (AppPreferences.divider != -1) {
            mainSplitPane.setDividerLocation(AppPreferences.divider);
        }
    }

    /**
     * The current split location is saved to dock5divider before the docking button is clicked.
     */
    public void undockAllTabs() {
        if (dockingButton5 != null) {
            javax.swing.JSplitPane sp = (javax.swing.JSplitPane) dockingButton5.getClientProperty("split");
            AppPreferences.dock5divider = sp.getDividerLocation();
            dockingButton5.doClick();
        }
        this.repaint();
    }

    /**
     * Window.getWindows covers every window the application created, so this is true when this
     * frame or any dialog or other window is active.
     */
    public boolean hasWindowActive() {
        if (this.isActive()) {
            return true;
        }
        java.awt.Window[] wins = this.getWindows();
        for (int i = 0; i < wins.length; i++) {
            java.awt.Window win = wins[i];
            if (win.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * -1 means not counted yet; countTagPos recounts both texts while the target count is -1.
     */
    private int sourceCharsLength = -1;
    private int targetCharsLength = -1;

    void resetCharacterCount() {
        sourceCharsLength = -1;
        targetCharsLength = -1;
    }

    /**
     * Runs later on the event thread. A one-character change with a known target count only
     * adjusts it: 120 becomes 121 on an insert or 119 on a removal. Anything else recounts both
     * panes with XMLHelper.countCharacters.
     */
    void countTagPos(final int len, final boolean removed) {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (len == 1 && targetCharsLength != -1) {
                    if (!removed) {
                        targetCharsLength++;
                    } else {
                        targetCharsLength--;
                    }
                } else {
                    String source = MainView.this.getSourcePane().getText();
                    String target = MainView.this.getTargetPane().getText();
                    sourceCharsLength = XMLHelper.countCharacters(source);
                    targetCharsLength = XMLHelper.countCharacters(target);
                }
                if (sourceCharsLength > 0 || targetCharsLength > 0) {
                    StringBuilder sb=new StringBuilder();
                    sb.append(Integer.toString(sourceCharsLength));   
                    sb.append(":");
                    sb.append(Integer.toString(targetCharsLength));
                }
            }
        });
    }

    TransparentBackgroundListener tbl = null;

    /**
     * Created on first request and registered as a focus listener once; later calls return the
     * same instance until it is removed.
     */
    public TransparentBackgroundListener getTransparentBackgroundListener() {
        if (tbl == null) {
            tbl = new TransparentBackgroundListener(this);
            this.addWindowFocusListener(tbl);
        }
        return tbl;
    }

    public void removeTransparentBackgroundListener() {
        if (tbl != null) {
            this.removeWindowFocusListener(tbl);
            tbl = null;
        }
    }

    /**
     * Captures the whole screen with a Robot and hands the image to the main panel. Robot
     * construction can fail, for example without a display, and any failure is only printed.
     */
    public void setDesktopBackground(boolean update) {
        try {
            java.awt.Robot rbt = new java.awt.Robot();
            java.awt.Toolkit tk = java.awt.Toolkit.getDefaultToolkit();
            java.awt.Dimension d = tk.getScreenSize();
            if (update) {
                // When updating, the frame is moved to the bottom-right corner coordinates, off
                // the visible screen, and the thread waits 200 ms so the capture shows the desktop
                // without the window. The frame then returns to its old location and the target
                // pane gets focus back.
                java.awt.Point loc = getLocation();
                this.setLocation(d.width, d.height);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                java.awt.image.BufferedImage background = rbt.createScreenCapture(new java.awt.Rectangle(0, 0, (int) d.getWidth(), (int) d.getHeight()));
                mainPanel.setImage(background);
                mainPanel.repaint();
                this.setLocation(loc);
                getTargetPane().requestFocusInWindow();
            } else {
                java.awt.image.BufferedImage background = rbt.createScreenCapture(new java.awt.Rectangle(0, 0, (int) d.getWidth(), (int) d.getHeight()));
                mainPanel.setImage(background);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Color getMainPanelBackgroundColor() {
        return panelBackgroundColor;
    }

    public Color getMainPanelForegroundColor() {
        return panelForegroundColor;
    }

    /**
     * Tab in either pane moves focus to the other, so Tab no longer inserts a tab character in
     * them. With false the Tab keystroke and the "tab" action are removed from both panes' focused
     * input maps.
     */
    public void setTabAsFocusTraversalKey(JTextComponent sp, final JTextComponent tp, boolean b) {
        if (b) {
            javax.swing.InputMap iMap = sp.getInputMap();
            javax.swing.ActionMap aMap = sp.getActionMap();
            String tab = "tab";
            iMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_TAB, 0), tab);
            aMap.put(tab, new javax.swing.AbstractAction() {
                public void actionPerformed(java.awt.event.ActionEvent arg0) {
                    tp.requestFocusInWindow();
                }
            });
            iMap = tp.getInputMap();
            aMap = tp.getActionMap();
            tab = "tab";
            iMap.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_TAB, 0), tab);
            aMap.put(tab, new javax.swing.AbstractAction() {
                public void actionPerformed(java.awt.event.ActionEvent arg0) {
                    sp.requestFocusInWindow();
                }
            });
        } else {
            javax.swing.InputMap iMap = sp.getInputMap();
            javax.swing.ActionMap aMap = sp.getActionMap();
            String tab = "tab";
            iMap.remove(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_TAB, 0));
            aMap.remove(tab);
            iMap = tp.getInputMap();
            aMap = tp.getActionMap();
            tab = "tab";
            iMap.remove(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_TAB, 0));
            aMap.remove(tab);
        }
    }

    public void showAbout() {
        AboutDialog dlg = new AboutDialog(this,
                ResourceBundle.getBundle("linguist/Bundle", AppPreferences.getUserLocale()).getString("ABOUT"), true);
        java.awt.Dimension dlgSize = dlg.getPreferredSize();
        java.awt.Dimension frmSize = getSize();
        java.awt.Point loc = getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    /**
     * Once a save with exit set has run, every later savePrefs call, with either argument, does
     * nothing; saves with exit false can run any number of times.
     */
    private boolean saveRun = false;

    public void savePrefs(boolean exit) {

        if (!saveRun) {
            if (exit) {
                saveRun = true;
            }
            // Stores the frame's size, location and the recent resource lists, then writes the
            // application and key preferences and flushes the store. A flush failure is only
            // logged.
            AppPreferences.width = this.getWidth();
            AppPreferences.heigth = this.getHeight();

            AppPreferences.posX = this.getLocation().x;
            AppPreferences.posY = this.getLocation().y;

            resourceLoader.setLastResourcesString();
            resourceLoader.setLastGlossariesString();
            resourceLoader.setLastMemoriesString();
            resourceLoader.setLastProjectsString();
            resourceLoader.setLastSessionResourcesString();
            resourceLoader.setLastProjectTemplatesString();
            AppPreferences.savePreferences();
            KeyPreferences.saveKeyPreferences();
            try {
                AppPreferences.getPreferences().flush();
            } catch (java.util.prefs.BackingStoreException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Clears the whole preference store, then writes back only the host code, the AI key and
     * model, the cloud access keys and region, the two file languages, the EULA flag and the
     * license state. It also drops the template node and the browser's stored cookies.
     */
    void resetPreferences() {
        try {
            Preferences prefs = AppPreferences.getPreferences();
            prefs.clear();
            prefs.putInt("hcolor", AppPreferences.getHostCode());
            
            prefs.put("chatGPTAPIKey", AppPreferences.chatGPTAPIKey);
            prefs.put("chatGPTModel", AppPreferences.chatGPTModel);
            prefs.put("amazonAPIAccessKey", AppPreferences.amazonAPIAccessKey);
            prefs.put("amazonAPISecretKey", AppPreferences.amazonAPISecretKey);
            prefs.put("amazonAPIRegion", AppPreferences.amazonAPIRegion);

            Browser.clearPersistentCookieStore();

            prefs.put("fileslang", AppPreferences.langCode1);
            prefs.put("filetlang", AppPreferences.langCode2);

            prefs.putBoolean("EULAShow", AppPreferences.EULAShow);
        
            prefs.put("lastLicenseCheckResult", AppPreferences.lastLicenseCheckResult); 
            prefs.putBoolean("licensePreGracePeriodWarningShown", AppPreferences.licensePreGracePeriodWarningShown);        
            if (prefs.nodeExists("template")) {
                prefs.node("template").removeNode();
            }
            prefs.flush();

        } catch (java.util.prefs.BackingStoreException ex) {
            Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Exiting directly skips exitApplication, whose savePrefs would otherwise write the
        // current preferences back over the cleared store.
        Platform.exit(); // JavaFX
        System.exit(0);
    }

    void resetPreferences2() { // Keeps only the host code and the license state
        try {
            Preferences prefs = AppPreferences.getPreferences();
            prefs.clear();
            prefs.putInt("hcolor", AppPreferences.getHostCode());
            Browser.clearPersistentCookieStore();

        	prefs.put("lastLicenseCheckResult", AppPreferences.lastLicenseCheckResult); 
            prefs.putBoolean("licensePreGracePeriodWarningShown", AppPreferences.licensePreGracePeriodWarningShown);        
        
        	prefs.flush();

        } catch (java.util.prefs.BackingStoreException ex) {
            Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
        }
        Platform.exit(); // JavaFX
        System.exit(0);
    }

    /**
     * The order matters: the opacity timer and the native input listeners stop first, then the
     * project is saved and closed and each glossary is saved. Only after that are the frame state,
     * divider, geometry and current project path recorded, and savePrefs(true) writes them all.
     */
    void exitApplication() {
        exit = true;
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        getResourceView().getClipboardHandler().removeNativeMouseListeners();
        getResourceView().getClipboardHandler().removeNativeKeyListener();
        Project p = getProjectView().getProject();
        if (p != null) {
            p.saveProject(false);
            p.setClosed(true);
        }
        List gloss = getResourceView().getGlossaries();
        if (gloss != null) {
            Iterator it = gloss.iterator();
            while (it.hasNext()) {
                GlossaryResource g = (GlossaryResource) it.next();
                g.saveResourceOneThread();
            }
        }
        saveUIState();
        // Undocking runs before the divider is read, so the saved location reflects the docked
        // layout being taken apart.
        undockAllTabs();
        if (mainSplitPane != null) {
        	AppPreferences.divider = mainSplitPane.getDividerLocation();
        }
        AppPreferences.width = this.getWidth();
        AppPreferences.heigth = this.getHeight();
        AppPreferences.posX = this.getLocation().x;
        AppPreferences.posY = this.getLocation().y;
        Project project = getProjectView().getProject();
        if (project != null) {
            // The project's package path is preferred; the project path is used only when there is
            // no package path, and a project with neither leaves currentProject unchanged.
            String pp = project.getPackagePath();
            if (pp == null) {
                pp = project.getProjectPath();
            }
            if (pp != null) {
                AppPreferences.currentProject = pp;
            }
        }
        savePrefs(true);
    }

    /**
     * The window is marked as able to go full screen. On 10.7 and 10.8 the quit, about and
     * preferences handlers are registered by reflection on this class's methods; on other versions
     * an events handler is built, chosen by whether java.version starts with "1.8".
     */
    public void registerForMacOSXEvents() {    	
    	getRootPane().putClientProperty("apple.awt.fullscreenable", true);
    	String version = System.getProperty("os.version");
    	if (version != null && (version.startsWith("10.7") || version.startsWith("10.8"))) {
	        try {
	            OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("savePrefs", (Class[]) null));
	            OSXAdapter.setAboutHandler(this, getClass().getDeclaredMethod("showAbout", (Class[]) null));
	            OSXAdapter.setPreferencesHandler(this, getClass().getDeclaredMethod("showOptions", (Class[]) null));
	        } catch (Exception e) {
	            System.err.println("Error while loading the OSXAdapter:");
	            e.printStackTrace();
	        }
	    } else {
        	if (System.getProperty("java.version").startsWith("1.8")) {
        		 new OSXEventsHandler(this);
        	} else {
        		 new OSXEventsHandler2(this);
        	}
	    }
    }

    private void setForegroundForTextPanes(java.awt.Component[] comps, Color color) {
        for (int i = 0; i < comps.length; i++) {
            java.awt.Component comp = comps[i];
            if (comp instanceof javax.swing.JTextPane) {
                javax.swing.JTextPane tc = (javax.swing.JTextPane) comp;
                if (!tc.equals(getTargetPane()) && !tc.equals(getSourcePane())) {
                    tc.setForeground(new Color(color.getRGB()));
                    tc.setCaretColor(new Color(color.getRGB()));
                    javax.swing.text.MutableAttributeSet attr = tc.getInputAttributes();
                    javax.swing.text.StyleConstants.setForeground(attr, new Color(color.getRGB()));
                    javax.swing.text.StyledDocument doc = tc.getStyledDocument();
                    doc.setCharacterAttributes(0, doc.getLength(), attr, false);
                }
            } else if (comp instanceof javax.swing.JComponent) {
                javax.swing.JComponent jc = (javax.swing.JComponent) comp;
                java.awt.Component[] comps2 = jc.getComponents();
                if (comps2 != null) {
                    setForegroundForTextPanes(comps2, color);
                }
            }
        }
    }

    /**
     * The focus order is target pane first, then source pane. Tab is bound to switch between them
     * only when cycleFocusTabKey is on, and the binding is never removed here.
     */
    public void setMainPanelFocusPolicy() {
        Vector order = new Vector(2);
        order.add(getTargetPane());
        order.add(getSourcePane());
        this.setFocusTraversalPolicy(new linguist.ui.CTFocusTraversalPolicy(order));
        if (AppPreferences.cycleFocusTabKey) {
            setTabAsFocusTraversalKey(getSourcePane(), getTargetPane(), AppPreferences.cycleFocusTabKey);
        }
    }

    /**
     * The extended state, for example maximized, is recorded only when the toolkit supports
     * maximizing; otherwise the stored value is left as it was.
     */
    public void saveUIState() {
    	if (java.awt.Toolkit.getDefaultToolkit().isFrameStateSupported(JFrame.MAXIMIZED_BOTH)) {
    		AppPreferences.frameExtendedState = this.getExtendedState();
    	} 
    }

    /**
     * Returns an icon that always reports size by size and paints the image scaled into that
     * square with antialiasing and quality rendering, whatever the image's own dimensions.
     */
    public static javax.swing.ImageIcon getIcon(String imageURL, final int size) {
        return new javax.swing.ImageIcon(java.awt.Toolkit.getDefaultToolkit().getImage(imageURL)) {
            public int getIconWidth() {
                return size;
            }

            public int getIconHeight() {
                return size;
            }

            public synchronized void paintIcon(java.awt.Component c, java.awt.Graphics g, int x, int y) {
                Graphics2D graphics2D = (Graphics2D) g;
                graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                graphics2D.drawImage(getImage(), x, y, size, size, null);
            }
        };
    }

    /**
     * The remote order lookup runs in the background. If no order number or e-mail address is
     * stored, nothing is contacted and success stays true, so done just loads the project.
     */
    public void activateLicense() {
    	SwingWorker worker = new SwingWorker() {
    		boolean success = true;
    		
    		@Override public String doInBackground() {
	        	if (success && AppPreferences.orderNo != -1 && AppPreferences.emailAddress.length() > 0) {
	           		int pid = LicenseActivation.connectToWooCommerceOrders(AppPreferences.orderNo, AppPreferences.emailAddress);
	           		if (pid != -1) { // => found valid order no. and e-mail address match
	           			LicenseActivation.connectToWooCommerceProduct(pid);
	           		} else {
	          			success = false;
	          		}	
	        	}
	        	return null;
	    	}
    		
    		// done runs on the event thread after the background work has finished, so success is
    		// final here. A failure shows the connection error if there is one, or a generic
    		// message, through the AI resource.
    		@Override protected void done() {
    			AIResource gpt = getResourceView().getAIResource();
                if (!success) {
            		String s;
	            	if ((s = LicenseActivation.getWPConnectionError()) != null) {
	           			gpt.showProgramMessage(s);
	           		} else  {
	           			s = "License activation failed. Please check your order details.";
	                	gpt.showProgramMessage(s);
	           		}
                } else {
                    prview.loadProject();
                }
    		}
    	};
    	worker.execute();
    }
    
    /**
     * Status starts at -1, and any negative result from the product lookup counts as failure,
     * which shows the connection error or an end-of-trial message.
     */
    public void activateEvaluationLicense() {
    	SwingWorker worker = new SwingWorker() {
    		
    		int status = -1;
    		
    		@Override public String doInBackground() {
	        	status = LicenseActivation.connectToWooCommerceProduct(103);
	           	return null;
	    	}
    		
    		@Override protected void done() {
    			AIResource gpt = getResourceView().getAIResource();
                if (status < 0) {
            		String s;
	            	if ((s = LicenseActivation.getWPConnectionError()) != null) {
	           			gpt.showProgramMessage(s);
	           		} else  {
                        s = "The trial version of Language Cracker is over.";
	                	gpt.showProgramMessage(s);
	           		}
                } else {
                	// Any non-negative status sets licenseActivation to 1 before the project
                	// loads.
                	AppPreferences.licenseActivation = 1;
                    prview.loadProject();
                }
    		}
    	};
    	worker.execute();
    }

}
