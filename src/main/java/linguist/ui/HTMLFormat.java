package linguist.ui;

import java.awt.Font;

import linguist.AppPreferences;

/**
 * Style sheets of the two HTML pages, built from the colour and font preferences. Each is a
 * complete style element, to be put into the page's head, and has no quotes or line breaks, so it
 * can also travel inside a script string.
 */
public class HTMLFormat {

    /** The AI chat page (Focus card). */
    public static String chatStyles;
    /** The Memory page: class current marks the current unit, class test the text under test. */
    public static String memoryStyles;

    static {
        setStyles();
    }

    public static void setStyles() {
        String font = "font-family: " + AppPreferences.tfontname + ", sans-serif;";
        chatStyles = "<style>"
                + "body {background-color: " + hex(AppPreferences.background) + "; color: " + hex(AppPreferences.foreground) + "; "
                + font + " font-size: " + AppPreferences.tfontsize + "px; margin: 8px 16px;}"
                + " a {color: " + hex(AppPreferences.linkColor) + ";}"
                + " #user {margin-top: 12px;}"
                + " #chat {margin-top: 4px;}"
                + " pre {padding: 8px; overflow-x: auto; border: 1px solid " + hex(AppPreferences.foreground) + ";}"
                + " code {font-family: monospace;}"
                + " table {border-collapse: collapse;}"
                + " th, td {border: 1px solid " + hex(AppPreferences.foreground) + "; padding: 4px 8px;}"
                + " ::selection {background-color: " + hex(AppPreferences.selection) + ";}"
                + "</style>";
        // No body background: the pane's own background (or its watermark) shows through.
        String weight = (AppPreferences.tfontstyle & Font.BOLD) != 0 ? "bold" : "normal";
        String style = (AppPreferences.tfontstyle & Font.ITALIC) != 0 ? "italic" : "normal";
        memoryStyles = "<style>"
                + "body {color: " + hex(AppPreferences.pforeground) + "; " + font + " font-size: " + AppPreferences.tfontsize
                + "pt; font-weight: " + weight + "; font-style: " + style + "; margin: 8px 16px;}"
                + " a {color: " + hex(AppPreferences.linkColor) + "; text-decoration: none;}"
                + " td {padding: 4px 8px; vertical-align: top;}"
                + " .current {background-color: " + hex(AppPreferences.matchColor) + "; color: " + hex(AppPreferences.matchColorFont) + ";}"
                + " .test {font-size: " + AppPreferences.tfontsize2 + "pt;}"
                + "</style>";
    }

    private static String hex(int rgb) {
        return String.format("#%06x", rgb & 0xffffff);
    }
}
