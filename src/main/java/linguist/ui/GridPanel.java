package linguist.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * A panel that can paint a background image, a translucent tint of its background colour and a
 * faint grid. An image from a file is stretched over the panel; a screen capture is drawn at the
 * screen position of the panel, so the desktop seems to show through.
 */
public class GridPanel extends JPanel {

    private static final int GRID_STEP = 10;

    private BufferedImage image;
    private boolean screenImage;
    private boolean grid;
    private boolean transparent;

    public void setImage(URL url) throws IOException {
        image = ImageIO.read(url);
        screenImage = false;
        repaint();
    }

    public void setImage(BufferedImage screenCapture) {
        image = screenCapture;
        screenImage = true;
        repaint();
    }

    public void setGrid(boolean grid) {
        this.grid = grid;
        repaint();
    }

    /**
     * A transparent panel paints its background colour only when that colour has an alpha below
     * 255, as a tint over what lies behind it.
     */
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Fills the background only when the panel is opaque.
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        int w = getWidth();
        int h = getHeight();
        if (image != null) {
            if (screenImage) {
                Point p = isShowing() ? getLocationOnScreen() : new Point(0, 0);
                g2.drawImage(image, -p.x, -p.y, null);
            } else {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.drawImage(image, 0, 0, w, h, null);
            }
        }
        Color bg = getBackground();
        if (transparent && bg != null && bg.getAlpha() < 255) {
            g2.setColor(bg);
            g2.fillRect(0, 0, w, h);
        }
        if (grid) {
            // Light lines on dark backgrounds, dark lines on light ones.
            boolean dark = bg == null || (bg.getRed() * 299 + bg.getGreen() * 587 + bg.getBlue() * 114) / 1000 < 128;
            g2.setColor(dark ? new Color(255, 255, 255, 18) : new Color(0, 0, 0, 18));
            for (int x = GRID_STEP; x < w; x += GRID_STEP) {
                g2.drawLine(x, 0, x, h);
            }
            for (int y = GRID_STEP; y < h; y += GRID_STEP) {
                g2.drawLine(0, y, w, y);
            }
        }
        g2.dispose();
    }
}
