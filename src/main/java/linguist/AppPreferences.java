/*
 * Holds the program's settings as static fields and moves them to and from the user preferences by
 * reflection, so adding a public, non-final static field is enough to have it stored.
 * loadPreferences reads each stored field and uses its current initializer value as the default.
 * It then lets system properties replace the server addresses and restores the values kept outside
 * the loop: the key trail, the host code and the GTK flag. savePreferences writes the same fields
 * back as strings, using the same field filter and key mapping as the load.
 */
package linguist;

import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * The program's settings. Every public static field that is not final and not listed in
 * NOT_STORED is kept in the user preferences under its own name (langCode1 and langCode2 under
 * "fileslang" and "filetlang", the key's trailing part in the child node "api").
 */
public class AppPreferences {

    /**
     * Also shown, enlarged, as the title line of the About dialog.
     */
    public static final String appTitle = "Linguist";
    public static final String fs = File.separator;
    /**
     * Computed once at class load: 0 for Windows, 1 for macOS and 2 for anything else. The
     * clipboard key listener uses the Meta modifier only when this is 1.
     */
    public static final int operatingSystem = detectOS();
    public static final String purchase_url = "https://shop.example/purchase";
    /**
     * Listed in NOT_STORED, so it is rebuilt from the user.dir property at each start instead of
     * being read back.
     */
    public static String packagePath = System.getProperty("user.dir") + fs + "images";

    // Server addresses; a -D system property of the same name overrides the stored value.
    public static String aiApiUrl = "https://api.openai.com/v1";
    public static String licenseServerUrl = "https://shop.example";
    public static String amazonPollyEndpoint = "";

    // Licence (licenseActivation is set only by a licence server's answer and never stored)
    public static int licenseActivation = 0;
    public static String lastLicenseCheckResult = "";
    public static boolean licensePreGracePeriodWarningShown = false;
    public static int orderNo = -1;
    public static String emailAddress = "";
    public static boolean EULAShow = true;

    // AI and speech
    public static int aiServiceChatGPT = 1;
    public static String chatGPTAPIKey = "";
    public static String chatGPTAPIKeyTrail = "";
    public static String chatGPTModel = "gpt-4o-mini";
    public static int chatGPTModelTTS = 0;
    public static String chatGPTVoiceTTS = "alloy";
    public static int chatGPTAction = 0;
    public static int chatGPTDefaultPrompt = 0;
    public static String chatGPTPromptSystem = "";
    public static String chatGPTPromptM0 = "*Translate* into {2}:";
    public static String chatGPTPromptM1 = "*Explain* the grammar in {2} of this {1} phrase:";
    public static String chatGPTPromptM2 = "Give three {1} *examples* with {2} translations using:";
    public static String chatGPTPromptM3 = "List {1} *synonyms* with {2} translations of:";
    public static String chatGPTPromptM4 = "*Correct* the {1} text and explain the mistakes in {2}:";
    public static String chatGPTPromptM5 = "Give the {2} meaning of each *word* in:";
    public static String chatGPTPromptM6 = "Say it more *formally* in {1}:";
    public static String chatGPTPromptM7 = "Say it more *casually* in {1}:";
    public static String chatGPTPromptM8 = "Describe in {2} the *pronunciation* of:";
    public static String chatGPTPromptM9 = "*Translate* into {3}, {4}, {5} and {6}:";
    public static int countAIPrompts = 0;
    public static boolean hidePromptBar = false;
    public static int speakTTS = 3;
    public static int webServiceAmazonPolly = 0;
    public static String amazonAPIAccessKey = "";
    public static String amazonAPISecretKey = "";
    public static String amazonAPIRegion = "us-east-1";
    public static String webServiceProz = "";
    public static String prozSearchUrl = "https://www.proz.com/search/?term=";
    public static int editorAPI = 0;

    // Languages
    public static String langCode1 = "en";
    public static String langCode2 = "de";
    public static String langCode3 = "";
    public static String langCode4 = "";
    public static String langCode5 = "";
    public static String langCode6 = "";
    public static boolean noWordSeparatorSourceLanguage = false;

    // Input and workflow
    public static int inputMethod = 0;
    public static String segmentation = Options.sentenceSeg;
    public static int memoryLimit = 10;
    public static boolean clipboardTargetSegment = false;
    public static boolean smartSelection = true;
    public static boolean multipleSelection = false;
    public static boolean prompter = false;
    public static String textShortcutsFile = "";

    // Sessions and resources
    public static String currentProject = "";
    public static String projectDirectory = "";
    public static String projectLocationDir = "";
    /** Where new sessions begin while projectLocationDir is blank: the folder of the first session. */
    public static String sessionFolder = "";
    public static String memoryDirectory = "";
    public static String projects = "";
    public static String projectTemplates = "";
    public static String resources = "";
    public static String resourcesLastSession = "";
    public static String resourcesLastSession2 = "";
    public static String glossaries = "";
    public static String glossaries2 = "";
    public static String segmentMemories = "";
    public static String segmentMemories2 = "";

    // Learning, tests and repetitions
    public static boolean testMode = false;
    public static int testSpaced = -1;
    public static boolean repetitionSpaced = false;
    public static int pagesizeDefault = 10;
    /**
     * Takes pagesizeDefault's value at class initialization, before loadPreferences runs; both
     * fields are stored, so after a load each holds its own saved value.
     */
    public static int pagesize = pagesizeDefault;
    public static int hideColumn = 0;
    public static boolean flash = false;
    public static boolean autoFlash = true;
    public static boolean autoScroll = false;
    public static int autoFlashDuration = 2000;
    public static int pixelsPerSecond = 48;
    public static boolean gridView = false;

    // Window and view
    public static String theme = "Bright";
    public static String laf = "Metal";
    public static boolean linuxGTK = false;
    public static boolean backGrid = false;
    public static boolean transparent = false;
    public static int alpha = -1;
    public static float opacity = 0.8f;
    public static boolean alwaysOnTop = false;
    public static boolean clickToHide = false;
    public static boolean floatMemory = false;
    public static boolean cycleFocusTabKey = false;
    public static int frameExtendedState = Frame.NORMAL;
    public static int posX = 100;
    public static int posY = 50;
    public static int width = -1;
    /**
     * The field name doubles as the preference key, so renaming it would orphan the value already
     * stored under this spelling.
     */
    public static int heigth = -1;
    public static int dashposX = 0;
    public static int dashposY = 0;
    public static int dashwidth = -1;
    public static int dashheigth = -1;
    public static int divider = -1;
    public static int dock5divider = -1;
    public static int dividerSize = 8;
    public static int borderSize = 6;
    public static String iconsSize = "16";
    public static String iconsSizeDashboard = "32-monochromatic";
    public static String iconsSizeDialogs = "16-monochromatic";
    public static int iconsSizeInt = -1;
    public static boolean iconsMonochromatic = false;
    public static String tfontname = "SansSerif";
    public static int tfontstyle = Font.PLAIN;
    public static int tfontsize = 18;
    public static int tfontsize2 = 24;
    public static String pBackgroundIm = "";
    public static String tBackgroundIm = "";
    public static String tBackgroundIm2 = "";

    // Colours (bright theme)
    public static final int toolBarsBackgroundDefault = -1118482;
    public static int background = -1972002;
    public static int pbackground = -1;
    public static int tbackground = -1;
    public static int tbackground2 = -1;
    public static int foreground = -16777216;
    public static int pforeground = -16777216;
    public static int tforeground = -16777216;
    public static int tforeground2 = -16777216;
    public static int selection = -10040065;
    public static int linkColor = -16777063;
    public static int reviewColor = -1;
    public static int matchColor = -5177397;
    public static int matchColor2 = -8551;
    public static int matchColorFont = -16777216;
    public static int matchColorFont2 = -16777216;
    public static int noMatchColorFont = -3407872;
    public static int placeablesColor = -32769;
    /**
     * The final default fails the store filter, so it keeps its initializer value in every run,
     * while this field carries the saved choice.
     */
    public static int toolBarsBackground = toolBarsBackgroundDefault;
    public static int toolBarsForeground = -16777216;
    public static int searchBarBackground = -16747316;
    public static int dashboardBackgroundPanels = -3159872;
    public static int iconsColor = -16750900;

    /**
     * Public fields the reflective loop skips; chatGPTAPIKeyTrail is handled separately after the
     * loop, and linuxGTK is recomputed from laf at each load.
     */
    private static final String[] NOT_STORED = {"licenseActivation", "chatGPTAPIKeyTrail", "testMode",
        "countAIPrompts", "packagePath", "linuxGTK"};
    /**
     * The same list is checked both at load and at save, so the override and the skip always apply
     * to the same three fields.
     */
    private static final String[] SERVERS = {"aiApiUrl", "licenseServerUrl", "amazonPollyEndpoint"};

    /**
     * Private, so getFields never returns it; it is read and written under the "hcolor" key
     * instead.
     */
    private static int hostCode;

    private static int detectOS() {
        // os.name is lowercased first, so "Windows" and "Mac OS X" match the prefixes "windows"
        // and "mac", and "Linux" falls through to 2.
        String os = System.getProperty("os.name").toLowerCase();
        return os.startsWith("windows") ? 0 : os.startsWith("mac") ? 1 : 2;
    }

    public static Preferences getPreferences() {
        // Every key lives in the user node derived from MainClass's package, so saving and loading
        // always address the same node.
        return Preferences.userNodeForPackage(MainClass.class);
    }

    public static Locale getUserLocale() {
        return Locale.getDefault();
    }

    /**
     * Zero until loadPreferences has run, since that is the only place the field is assigned.
     */
    public static int getHostCode() {
        return hostCode;
    }

    /**
     * Probes for a JavaFX class without using it; a LinkageError while loading it also counts as
     * not ready, so callers get false instead of an error.
     */
    public static boolean isJavaFXReady() {
        try {
            Class.forName("javafx.embed.swing.JFXPanel");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private static String key(String field) {
        // Only the first two language codes are stored under names other than their own; every
        // other field's key is its name.
        return field.equals("langCode1") ? "fileslang" : field.equals("langCode2") ? "filetlang" : field;
    }

    private static boolean stored(Field f) {
        int m = f.getModifiers();
        // Constants such as appTitle fail the final test, and private fields never get here
        // because getFields returns public ones only.
        return Modifier.isPublic(m) && Modifier.isStatic(m) && !Modifier.isFinal(m)
                && !Arrays.asList(NOT_STORED).contains(f.getName());
    }

    public static void loadPreferences() {
        Preferences prefs = getPreferences();
        try {
            for (Field f : AppPreferences.class.getFields()) {
                if (!stored(f)) {
                    continue;
                }
                String k = key(f.getName());
                Class<?> t = f.getType();
                // Each getter takes the field's current value as its default, so a missing key, or
                // a string that cannot be parsed as the type, leaves the initializer value; on a
                // first run width stays -1.
                if (t == int.class) {
                    f.setInt(null, prefs.getInt(k, f.getInt(null)));
                } else if (t == boolean.class) {
                    f.setBoolean(null, prefs.getBoolean(k, f.getBoolean(null)));
                } else if (t == float.class) {
                    f.setFloat(null, prefs.getFloat(k, f.getFloat(null)));
                } else {
                    // Every remaining stored field is a String; int, boolean and float are the
                    // only other types among the stored fields.
                    f.set(null, prefs.get(k, (String) f.get(null)));
                }
            }
            // Runs after the stored values are read, so an address given as a property at launch
            // replaces the stored one for this run.
            for (String s : SERVERS) {
                String v = System.getProperty(s);
                if (v != null) {
                    AppPreferences.class.getField(s).set(null, v);
                }
            }
        } catch (ReflectiveOperationException ex) {
            // A reflective failure ends the loop at that field: later fields keep their initial
            // values and the server overrides are skipped, but the three steps after the try still
            // run.
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Read after the loop because the field is in NOT_STORED; an absent key gives the empty
        // string.
        chatGPTAPIKeyTrail = prefs.node("api").get("chatGPTAPIKeyTrail", "");
        // The random default is drawn on every call but used only when "hcolor" is absent. A first
        // run therefore picks a value from 0 to Integer.MAX_VALUE - 1, and saving keeps it fixed
        // afterwards.
        hostCode = prefs.getInt("hcolor", new Random().nextInt(Integer.MAX_VALUE));
        // Derived from the loaded look-and-feel name, so it must follow the loop; it is true only
        // when laf is exactly "GTK".
        linuxGTK = laf.equals("GTK");
    }

    public static void savePreferences() {
        Preferences prefs = getPreferences();
        try {
            for (Field f : AppPreferences.class.getFields()) {
                // A server address given with -D is for this run only; the stored one stays.
                if (stored(f) && !(Arrays.asList(SERVERS).contains(f.getName()) && System.getProperty(f.getName()) != null)) {
                    // Every type is written in its string form, for example opacity 0.8f as "0.8"
                    // and alwaysOnTop as "false"; the typed getters in loadPreferences parse these
                    // back.
                    prefs.put(key(f.getName()), String.valueOf(f.get(null)));
                }
            }
        } catch (IllegalAccessException ex) {
            Logger.getLogger(AppPreferences.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Written outside the loop, matching the separate read in loadPreferences.
        prefs.node("api").put("chatGPTAPIKeyTrail", chatGPTAPIKeyTrail);
        // Saves the host code, so the next load finds "hcolor" and ignores the random default.
        prefs.putInt("hcolor", hostCode);
    }
}
