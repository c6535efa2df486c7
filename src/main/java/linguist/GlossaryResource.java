package linguist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Term pairs from a text file, one entry a line, source and target split at the entry word
 * separator (a tab by default). The tab lists the file's lines with a tab between source and
 * target; the user edits them there when the file is writable, and they are written back on exit.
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
    /** Whether the entries were edited in the tab since they were loaded or saved. */
    private boolean modified = false;

    public GlossaryResource(ResourceInfo info) {
        String path = info.getResourcePath();
        file = path == null ? null : new File(path);
        name = info.getName() != null ? info.getName() : file != null ? file.getName() : "Glossary";
        String enc = info.getEntry("Encoding");
        charset = enc != null && Charset.isSupported(enc) ? Charset.forName(enc) : StandardCharsets.UTF_8;
        String sep = info.getEntry("Entry word separator");
        separator = sep != null && sep.length() > 0 ? sep : "\t";

        List<String> lines = new ArrayList<>();
        if (file != null && file.isFile()) {
            try {
                lines = Files.readAllLines(file.toPath(), charset);
            } catch (IOException ex) {
                Logger.getLogger(GlossaryResource.class.getName()).log(Level.WARNING, path, ex);
            }
        }
        parse(lines, separator);
        totalEntriesLoaded += find("", 1).size();

        area = new JTextArea();
        area.setEditable(!isReadOnly());
        area.setText(toLines());
        area.setCaretPosition(0);
        area.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                edited();
            }

            public void removeUpdate(DocumentEvent e) {
                edited();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        view = new JScrollPane(area);
    }

    /**
     * Splits lines into entries at sep; a line without it is kept for writing back, not an entry.
     */
    private void parse(List<String> lines, String sep) {
        entries.clear();
        for (String line : lines) {
            int i = line.indexOf(sep);
            if (i > 0) {
                entries.add(new String[] {line.substring(0, i), line.substring(i + sep.length())});
            } else {
                entries.add(new String[] {line, null});
            }
        }
    }

    /** The lines of the tab: source and target of an entry split by a tab. */
    private String toLines() {
        StringBuilder sb = new StringBuilder();
        for (String[] e : entries) {
            sb.append(e[0]);
            if (e[1] != null) {
                sb.append('\t').append(e[1]);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Takes the tab's lines as the entries. */
    private void edited() {
        modified = true;
        parse(List.of(area.getText().split("\n")), "\t");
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

    /** The entries' file, null when none was named. */
    public File getFile() {
        return file == null ? null : file.getAbsoluteFile();
    }

    /**
     * True when the file cannot be written.
     */
    public boolean isReadOnly() {
        return file == null || (file.exists() && !file.canWrite());
    }

    /**
     * Writes the entries edited in the tab back to the file, on the calling thread (the program
     * exits right after this call). Nothing is written for a read-only or unedited glossary.
     */
    public void saveResourceOneThread() {
        if (isReadOnly() || !modified) {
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
            modified = false;
        } catch (IOException ex) {
            Logger.getLogger(GlossaryResource.class.getName()).log(Level.WARNING, file.getPath(), ex);
        }
    }
}
