/*
 * Restyles a Swing tab pane by overriding BasicTabbedPaneUI's painting hooks. Tabs become flat
 * teal rounded rectangles with light text, and borders around tabs and content are suppressed. The
 * selected tab also gets a red gradient strip along its bottom edge. The base class calls
 * installDefaults when the UI is installed, and the padding is changed after its defaults are set.
 */
package linguist.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Timer;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class KodoTabbedPaneUI extends BasicTabbedPaneUI {

    private final Color tabBackground = new Color(8, 108, 108);
    private final Color tabBackgroundSelected = new Color(8, 108, 108);
    private final Color tabForeground = new Color(225, 225, 225);
    private final Color tabForegroundSelected = new Color(225, 225, 225);
    private final Color selectedTabAccent = new Color(255, 0, 0); // Glow color

    private boolean increasing = true;
    private float breathingAlpha = 0.3f;
    private Timer breathingTimer;

    @Override
    protected void installDefaults() {
        super.installDefaults();
        // Assigned after super.installDefaults() so these values replace the look-and-feel insets
        // rather than being overwritten. The base layout uses tabInsets (8 vertical, 20
        // horizontal) to size each tab.
        tabAreaInsets = new Insets(4, 10, 0, 10);
        contentBorderInsets = new Insets(1, 0, 0, 0);
        tabInsets = new Insets(8, 20, 8, 20);
    }


    private void startBreathingAnimation() {
        breathingTimer = new Timer(60, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (increasing) {
                    breathingAlpha += 0.01f;
                    if (breathingAlpha >= 0.6f) increasing = false;
                } else {
                    breathingAlpha -= 0.01f;
                    if (breathingAlpha <= 0.3f) increasing = true;
                }
                tabPane.repaint();
            }
        });
        breathingTimer.start();
    }

    @Override
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex,
                                      int x, int y, int w, int h, boolean isSelected) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Height is trimmed by 2 to leave room below the shape. Arc size 22 gives corners of about
        // 11 px radius.
        Shape tabShape = new RoundRectangle2D.Float(x, y, w, h - 2, 22, 22);

        if (isSelected) {
            g2.setColor(tabBackgroundSelected);
            g2.fill(tabShape);

            // Glowing highlight strip at bottom
            GradientPaint glow = new GradientPaint(
                    x, y + h - 2, selectedTabAccent,
                    x, y + h, new Color(255, 60, 60, 0));
            g2.setPaint(glow);
            g2.fillRect(x + 10, y + h - 4, w - 20, 4);
        } else {
            g2.setColor(tabBackground);
            g2.fill(tabShape);
        }
    }

    /**
     * Left empty so nothing is drawn around tabs.
     */
    @Override
    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex,
                                  int x, int y, int w, int h, boolean isSelected) {
        // No border
    }

    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
        // No content border
    }

@Override
protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics,
                     int tabIndex, String title, Rectangle textRect, boolean isSelected) {
    // Draws the title directly instead of calling the base paintText, so mnemonic underlines and
    // disabled-tab colours are not applied.
    g.setFont(font);
    g.setColor(isSelected ? tabForegroundSelected : tabForeground);
    // textRect.y is the top of the text box, so ascent is added to reach the baseline that
    // drawString expects.
    g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
}



}
