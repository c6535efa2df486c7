package linguist;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JTextPane;
import javax.swing.JViewport;

/**
 * A viewport that paints a background image (AppPreferences.pBackgroundIm, loaded by
 * BackgroundLoader) behind its text pane. The image covers the viewport and stays put while the
 * text scrolls.
 */
public class ScrollPaneWatermark extends JViewport {

    private BufferedImage image;

    public ScrollPaneWatermark() {
        // Blitting would scroll the image together with the text.
        setScrollMode(SIMPLE_SCROLL_MODE);
    }

    public void setView(JTextPane view) {
        view.setOpaque(false);
        super.setView(view);
    }

    public void setImage(BufferedImage image) {
        this.image = image;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null) {
            int w = getWidth();
            int h = getHeight();
            double scale = Math.max((double) w / image.getWidth(), (double) h / image.getHeight());
            int iw = (int) Math.ceil(image.getWidth() * scale);
            int ih = (int) Math.ceil(image.getHeight() * scale);
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(image, (w - iw) / 2, (h - ih) / 2, iw, ih, null);
            g2.dispose();
        }
    }
}
