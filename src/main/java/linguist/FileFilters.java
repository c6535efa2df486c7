package linguist;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Puts extension filters on a file chooser.
 */
public class FileFilters {

    private static final Pattern EXT = Pattern.compile("\\*\\.([A-Za-z0-9]+)");

    public FileFilters() {
    }

    /**
     * Adds one filter for each entry of exts and one for desc, and selects the one for desc. An
     * entry is either a description naming its extensions as in "LC Session (*.xlf)" or a bare
     * extension such as "xlf".
     */
    public void setFileFilters(String[] exts, String desc, JFileChooser chooser) {
        List<String> all = new ArrayList<>();
        if (exts != null) {
            all.addAll(List.of(exts));
        }
        if (desc != null) {
            all.add(desc);
        }
        List<String> added = new ArrayList<>();
        for (String s : all) {
            FileFilter f = added.contains(s) ? null : makeFilter(s);
            if (f == null) {
                continue;
            }
            chooser.addChoosableFileFilter(f);
            added.add(s);
            if (s.equals(desc)) {
                chooser.setFileFilter(f);
            }
        }
    }

    private static FileFilter makeFilter(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        List<String> list = new ArrayList<>();
        Matcher m = EXT.matcher(s);
        while (m.find()) {
            list.add(m.group(1));
        }
        if (list.isEmpty()) {
            String e = s.startsWith(".") ? s.substring(1) : s;
            if (!e.matches("[A-Za-z0-9]+")) {
                return null;
            }
            list.add(e);
            s = e.toUpperCase() + " (*." + e + ")";
        }
        return new FileNameExtensionFilter(s, list.toArray(new String[0]));
    }
}
