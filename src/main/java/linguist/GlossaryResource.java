package linguist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Term pairs from a text file, one entry a line, source and target split at the entry word
 * separator (a tab by default). The tab lists the entries, or the matches of the last search.
 */
public class GlossaryResource extends DefaultResource {

    /** Entries loaded by all glossaries in this session. */
    public static int totalEntriesLoaded = 0;
    public static boolean trialMessageDisplayed = false;

    private final File file;
    private final Charset charset;
    private final String separator;
    private final List<String[]> entries = new ArrayList<>();
    private final JTextArea area;

    public GlossaryResource(ResourceInfo info) {
        String path = info.getResourcePath();
        file = path == null ? null : new File(path);
        name = info.getName() != null ? info.getName() : file != null ? file.getName() : "Glossary";
        String enc = info.getEntry("Encoding");
        charset = enc != null && Charset.isSupported(enc) ? Charset.forName(enc) : Charset.forName("UTF-8");
        String sep = info.getEntry("Entry word separator");
        separator = sep != null && sep.length() > 0 ? sep : "\t";

        if (file != null && file.isFile()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), charset)) {
                    int i = line.indexOf(separator);
                    if (i > 0) {
                        entries.add(new String[] {line.substring(0, i), line.substring(i + separator.length())});
                    } else {
                        // a line without separator: kept for writing back, not an entry
                        entries.add(new String[] {line, null});
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(GlossaryResource.class.getName()).log(Level.WARNING, path, ex);
            }
        }
        totalEntriesLoaded += find("", 1).size();

        area = new JTextArea();
        area.setEditable(false);
        area.setText(toText(find("", 1)));
        area.setCaretPosition(0);
        view = new JScrollPane(area);
    }

    /**
     * Shows the entries whose source starts with key (all of them for an empty key) and
     * selects the tab. rep is not used by glossaries.
     */
    @Override
    public void search(String key, String rep) {
        List<String[]> found = find(key == null ? "" : key, 0);
        onEventThread(() -> {
            area.setText(toText(found));
            area.setCaretPosition(0);
            if (topui != null) {
                topui.getTabView().selectTab(name);
            }
        });
    }

    /**
     * Entries matching text, case ignored: mode 0 those whose source starts with it, other modes
     * those whose source or target contains it.
     */
    List<String[]> find(String text, int mode) {
        String t = text.toLowerCase(Locale.ROOT);
        List<String[]> found = new ArrayList<>();
        for (String[] e : entries) {
            if (e[1] == null) {
                continue;
            }
            String s = e[0].toLowerCase(Locale.ROOT);
            if (mode == 0 ? s.startsWith(t) : s.contains(t) || e[1].toLowerCase(Locale.ROOT).contains(t)) {
                found.add(e);
            }
        }
        return found;
    }

    static String toText(List<String[]> list) {
        StringBuilder sb = new StringBuilder();
        for (String[] e : list) {
            sb.append(e[0]).append('\t').append(e[1]).append('\n');
        }
        return sb.toString();
    }

    /**
     * True when the file cannot be written.
     */
    public boolean isReadOnly() {
        return file == null || (file.exists() && !file.canWrite());
    }

    /**
     * Writes the entries back to the file, on the calling thread (the program exits right after
     * this call). Nothing is written for a read-only glossary or for no entries.
     */
    public void saveResourceOneThread() {
        if (isReadOnly() || entries.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String[] e : entries) {
            sb.append(e[0]);
            if (e[1] != null) {
                sb.append(separator).append(e[1]);
            }
            sb.append('\n');
        }
        try {
            Files.write(file.toPath(), sb.toString().getBytes(charset));
        } catch (IOException ex) {
            Logger.getLogger(GlossaryResource.class.getName()).log(Level.WARNING, file.getPath(), ex);
        }
    }
}
