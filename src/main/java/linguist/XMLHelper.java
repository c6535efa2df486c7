package linguist;

import java.util.regex.Pattern;

/**
 * Text helpers for tagged segment text.
 */
public class XMLHelper {

    private static final Pattern TAG = Pattern.compile("</?[A-Za-z][\\w:.-]*(\\s[^<>]*)?/?>");
    private static final Pattern ENTITY = Pattern.compile("&(#\\d+|#x[0-9A-Fa-f]+|\\w+);");

    /**
     * Counts the characters of a text without its tags and whitespace; an entity counts as one.
     */
    public static int countCharacters(String s) {
        if (s == null) {
            return 0;
        }
        String t = TAG.matcher(s).replaceAll("");
        t = ENTITY.matcher(t).replaceAll("x");
        int n = 0;
        for (int i = 0; i < t.length(); i++) {
            if (!Character.isWhitespace(t.charAt(i))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Escapes the characters that HTML and XML text cannot hold as they are (&, <, > and ").
     */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Strips inline tags from a text so that only the words remain.
     */
    public static String parseTags(String s) {
        if (s == null) {
            return null;
        }
        return TAG.matcher(s).replaceAll("");
    }
}
