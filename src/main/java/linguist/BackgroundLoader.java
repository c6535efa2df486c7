package linguist;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Reads the watermark image off the event thread and hands it to the viewport on the event
 * thread.
 */
public class BackgroundLoader implements Runnable {

    private final ScrollPaneWatermark watermark;
    private final URL url;

    public BackgroundLoader(ScrollPaneWatermark watermark, URL url) {
        this.watermark = watermark;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            BufferedImage image = ImageIO.read(url);
            if (image == null) {
                System.err.println("Not a readable image: " + url);
                return;
            }
            // setImage repaints the viewport.
            SwingUtilities.invokeLater(() -> watermark.setImage(image));
        } catch (IOException e) {
            System.err.println("Cannot read the background image " + url + ": " + e);
        }
    }
}
