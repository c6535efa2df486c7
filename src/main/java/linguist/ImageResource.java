/*
 * Builds an image tab's view by reading the file with ImageIO and showing it centred in a
 * scrolling label, or a line of text saying why it cannot.
 */
package linguist;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * An image file shown in a tab.
 */
public class ImageResource extends DefaultResource {

    public ImageResource(ResourceInfo info) {
        this(info.getResourcePath(), info.getName());
    }

    public ImageResource(String path) {
        this(path, null);
    }

    private ImageResource(String path, String title) {
        File file = new File(path == null ? "" : path);
        // The tab title is the given title, else the file's own name without its folders.
        name = title != null ? title : file.getName();
        JLabel label = new JLabel();
        label.setHorizontalAlignment(JLabel.CENTER);
        try {
            BufferedImage image = ImageIO.read(file);
            // ImageIO.read gives null when no installed reader decodes the file, and throws when
            // the file cannot be read; both cases show text instead of an image.
            if (image != null) {
                label.setIcon(new ImageIcon(image));
            } else {
                label.setText("Not an image: " + file.getPath());
            }
        } catch (IOException ex) {
            Logger.getLogger(ImageResource.class.getName()).log(Level.WARNING, path, ex);
            label.setText(ex.getMessage());
        }
        view = new JScrollPane(label);
    }
}
