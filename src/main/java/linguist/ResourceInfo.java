package linguist;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The description of a resource: "key: value" lines of a .res file, or entries set by the
 * program. Keys: "Path", "Name", "Encoding", "Entry word separator", "Priority", "Type",
 * "Class path".
 */
public class ResourceInfo {

    private final Map<String, String> entries = new HashMap<>();
    private String infoPath;

    public ResourceInfo() {
    }

    /**
     * Reads the .res file. A value "\t" written as two characters stands for a tab.
     */
    public ResourceInfo(String infoPath) {
        this.infoPath = infoPath;
        try {
            List<String> lines = Files.readAllLines(Paths.get(infoPath), StandardCharsets.UTF_8);
            for (String line : lines) {
                int i = line.indexOf(':');
                if (i <= 0) {
                    continue;
                }
                String value = line.substring(i + 1);
                // Only the one space after the colon is dropped, so a tab value survives.
                if (value.startsWith(" ")) {
                    value = value.substring(1);
                }
                setEntry(line.substring(0, i).trim(), value.replace("\\t", "\t"));
            }
        } catch (IOException ex) {
            Logger.getLogger(ResourceInfo.class.getName()).log(Level.WARNING, infoPath, ex);
        }
    }

    public void setEntry(String key, String value) {
        entries.put(key, value);
    }

    /** The value of key, or null. */
    public String getEntry(String key) {
        return entries.get(key);
    }

    public String getInfoPath() {
        return infoPath;
    }

    public String getResourcePath() {
        return entries.get("Path");
    }

    public String getName() {
        return entries.get("Name");
    }

    /** The type in lower case, "" when the file names none. */
    public String getType() {
        String t = entries.get("Type");
        return t == null ? "" : t.trim().toLowerCase();
    }

    public String getClassPath() {
        return entries.get("Class path");
    }
}
