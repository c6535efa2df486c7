/*
 * Each call to print lays the whole text out again at the page's printable width and draws only
 * the slice of lines that falls on the requested page. The page count therefore follows from the
 * number of lines and the font's height.
 */
package linguist;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints plain text in one font, wrapped to the page's printable width and split into pages. A tab
 * becomes spaces up to the next tab stop (every 8 characters), as TextLayout draws a tab as nothing.
 */
public class PrinterWork implements Printable {

    private final String text;
    private final Font font;

    public PrinterWork(String text, Font font) {
        this.text = text == null ? "" : text;
        this.font = font;
    }

    @Override
    public int print(Graphics g, PageFormat pf, int pageIndex) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setFont(font);
        float lineHeight = g2.getFontMetrics().getHeight();
        List<TextLayout> lines = wrap(g2.getFontRenderContext(), (float) pf.getImageableWidth());
        // Lines per page is the printable height over the line height, at least 1; e.g. 648 points
        // of height with 15-point lines gives 43.
        int perPage = Math.max(1, (int) (pf.getImageableHeight() / lineHeight));
        int first = pageIndex * perPage;
        // Page 0 always exists, so an empty text still prints one blank page.
        if (first >= lines.size() && pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        g2.setColor(Color.BLACK);
        float x = (float) pf.getImageableX();
        float y = (float) pf.getImageableY();
        for (int i = first; i < Math.min(lines.size(), first + perPage); i++) {
            TextLayout line = lines.get(i);
            if (line != null) {
                // draw takes the baseline, so the ascent is added to the line's top; a null entry
                // draws nothing but still takes its line height.
                line.draw(g2, x, y + line.getAscent());
            }
            y += lineHeight;
        }
        return PAGE_EXISTS;
    }

    /**
     * One entry per printed line; null for an empty line.
     */
    private List<TextLayout> wrap(FontRenderContext frc, float width) {
        List<TextLayout> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so a text ending in a newline prints a blank
        // last line.
        for (String line : text.split("\r?\n", -1)) {
            StringBuilder sb = new StringBuilder();
            for (char c : line.toCharArray()) {
                // A tab appends a space, then more until the length is a multiple of 8: "ab" then
                // a tab pads to 8 characters, and a tab at the start gives 8 spaces.
                do {
                    sb.append(c == '\t' ? ' ' : c);
                } while (c == '\t' && sb.length() % 8 != 0);
            }
            String paragraph = sb.toString();
            if (paragraph.isEmpty()) {
                lines.add(null);
                continue;
            }
            AttributedString as = new AttributedString(paragraph);
            as.addAttribute(TextAttribute.FONT, font);
            LineBreakMeasurer measurer = new LineBreakMeasurer(as.getIterator(), frc);
            while (measurer.getPosition() < paragraph.length()) {
                lines.add(measurer.nextLayout(width));
            }
        }
        return lines;
    }
}
