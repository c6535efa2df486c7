package linguist;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;
import javax.swing.KeyStroke;

/**
 * Keyboard shortcuts of the menu items by id, kept in the preferences child node "keys" in the
 * form KeyStroke.getKeyStroke reads, e.g. "ctrl N".
 */
public class KeyPreferences {

    private static final Map<String, String> keys = new HashMap<>();

    static {
        keys.put("k46", "ctrl N"); // New session
    }

    private static Preferences node() {
        return AppPreferences.getPreferences().node("keys");
    }

    public static void loadKeyPreferences() {
        Preferences node = node();
        for (Map.Entry<String, String> e : keys.entrySet()) {
            e.setValue(node.get(e.getKey(), e.getValue()));
        }
    }

    public static void saveKeyPreferences() {
        Preferences node = node();
        for (Map.Entry<String, String> e : keys.entrySet()) {
            node.put(e.getKey(), e.getValue());
        }
    }

    public static KeyStroke getKeyStroke(String id) {
        String s = keys.get(id);
        return s == null ? null : KeyStroke.getKeyStroke(s);
    }
}
