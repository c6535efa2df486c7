package linguist;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text shortcuts from AppPreferences.textShortcutsFile: one "abbreviation<TAB>expansion" per line.
 */
public class TextShortcuts {

    private static final Pattern WORD = Pattern.compile("\\S+");

    private final Map<String, String> shortcuts = new HashMap<>();

    /**
     * The main view is not needed: the shortcuts come from the preferences alone.
     */
    public TextShortcuts(MainView topui) {
    }

    /**
     * Reads the shortcuts file again; a missing or unreadable file leaves no shortcuts.
     */
    public void loadShortcuts() {
        shortcuts.clear();
        String f = AppPreferences.textShortcutsFile;
        if (f == null || f.isEmpty()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(Path.of(f), StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    shortcuts.put(line.substring(0, tab).trim(), line.substring(tab + 1));
                }
            }
        } catch (IOException ex) {
            System.err.println("Text shortcuts not loaded from " + f + ": " + ex.getMessage());
        }
    }

    /**
     * Replaces each whitespace-separated word that is an abbreviation with its expansion.
     */
    public String expand(String text) {
        if (text == null || shortcuts.isEmpty()) {
            return text;
        }
        Matcher m = WORD.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = shortcuts.get(m.group());
            m.appendReplacement(sb, Matcher.quoteReplacement(e != null ? e : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
