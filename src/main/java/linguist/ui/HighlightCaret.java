package linguist.ui;

import java.awt.Color;

import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import linguist.AppPreferences;

/**
 * A caret whose selection is painted in the preference selection colour.
 */
public class HighlightCaret extends DefaultCaret {

    @Override
    protected Highlighter.HighlightPainter getSelectionPainter() {
        return new DefaultHighlighter.DefaultHighlightPainter(new Color(AppPreferences.selection));
    }
}
