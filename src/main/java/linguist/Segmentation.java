package linguist;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Splits new text into phrases: into sentences, at line breaks (paragraphs) or not at all.
 */
public class Segmentation {

    private final MainView topui;
    private final String segmentation;
    private Pattern filterSegmentation;

    /**
     * @param segmentation the mode used while AppPreferences.segmentation names none of the
     * Options values
     */
    public Segmentation(MainView topui, String segmentation) {
        this.topui = topui;
        this.segmentation = segmentation;
    }

    /**
     * Sets the break rule that a file filter brings: a regular expression (String or Pattern)
     * matching the breaks. null removes it, and the segmentation mode applies again.
     */
    public void setFilterSegmentation(Object filter) {
        if (filter instanceof Pattern) {
            filterSegmentation = (Pattern) filter;
        } else if (filter instanceof String) {
            filterSegmentation = Pattern.compile((String) filter);
        } else {
            filterSegmentation = null;
        }
    }

    /**
     * Returns the trimmed, non-empty phrases of the text.
     */
    public List<String> split(String text) {
        List<String> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        if (filterSegmentation != null) {
            for (String s : filterSegmentation.split(text)) {
                add(list, s);
            }
            return list;
        }
        String mode = AppPreferences.segmentation;
        if (!Options.sentenceSeg.equals(mode) && !Options.paragraphSeg.equals(mode) && !Options.noSegmentation.equals(mode)) {
            mode = segmentation;
        }
        if (Options.noSegmentation.equals(mode)) {
            add(list, text);
            return list;
        }
        for (String line : text.split("\\R")) {
            if (Options.paragraphSeg.equals(mode)) {
                add(list, line);
                continue;
            }
            // Sentences are the default, as in the Break combo, whose first entry they are.
            BreakIterator bi = BreakIterator.getSentenceInstance(getLocale());
            bi.setText(line);
            int start = bi.first();
            for (int end = bi.next(); end != BreakIterator.DONE; start = end, end = bi.next()) {
                add(list, line.substring(start, end));
            }
        }
        return list;
    }

    private Locale getLocale() {
        if (topui != null && topui.getProjectView() != null) {
            return topui.getProjectView().getProjectLocale();
        }
        return Locale.forLanguageTag(AppPreferences.langCode1);
    }

    private static void add(List<String> list, String s) {
        s = s.strip();
        if (!s.isEmpty()) {
            list.add(s);
        }
    }
}
