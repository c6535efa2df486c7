package linguist;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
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
     * entry is a description that names its extensions, as in "Session (*.xlf)".
     */
    public void setFileFilters(String[] exts, String desc, JFileChooser chooser) {
        Set<String> all = new LinkedHashSet<>();
        if (exts != null) {
            all.addAll(List.of(exts));
        }
        if (desc != null) {
            all.add(desc);
        }
        for (String s : all) {
            List<String> list = new ArrayList<>();
            Matcher m = EXT.matcher(s);
            while (m.find()) {
                list.add(m.group(1));
            }
            if (list.isEmpty()) {
                continue;
            }
            FileNameExtensionFilter f = new FileNameExtensionFilter(s, list.toArray(new String[0]));
            chooser.addChoosableFileFilter(f);
            if (s.equals(desc)) {
                chooser.setFileFilter(f);
            }
        }
    }
}
