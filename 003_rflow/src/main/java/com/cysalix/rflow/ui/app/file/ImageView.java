/*
 * Shows an image file in a scrollable panel. loadContent puts a label inside a left-aligned flow
 * panel wrapped in a scroll pane. refreshWork decodes the current file with ImageIO and returns
 * the image or null. refreshWorkDone then sets the label's icon from that result, so loadContent
 * must have run first.
 */
package com.cysalix.rflow.ui.app.file;

import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.view.FileExplorer;

import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ImageView extends FileView {
    private static final Logger LOGGER = Logger.getLogger(ImageView.class.getName());
    public static final String[] EXTENSIONS = new String[]{"png", "jpeg", "jpg"};
    private BufferedImage image;
    private JLabel label;

    /**
     * Accepts every entry regardless of its FileInfo, so which files reach this view depends on
     * the extension list.
     */
    public static boolean isViewable(FileInfo info) {
        return true;
    }

    public static String[] extensions() {
        return EXTENSIONS;
    }

    public ImageView(FileExplorer view) {
        super(view);
        this.setTitle(Messages.getString("View.Image.title"));
    }

    protected void loadContent() {
        this.label = new JLabel();
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(this.label);
        JScrollPane scrollPanel = new JScrollPane(panel);
        this.add(scrollPanel, "Center");
    }

    protected BufferedImage refreshWork() {
        BufferedImage image = null;

        try {
            if (this.getFile() != null) {
                // ImageIO.read returns null when no installed reader understands the content, so
                // such files also end up as no image.
                image = ImageIO.read(this.getFile());
            }
        } catch (IOException e) {
            // Read errors are logged and leave image null, which refreshWorkDone shows as an empty
            // label.
            LOGGER.log(Level.WARNING, "Failed to read image file.", e);
        }

        return image;
    }

    protected void refreshWorkDone(Object o) {
        // A null result clears the icon, so a previously shown picture does not stay on screen.
        this.image = (BufferedImage)o;
        if (this.image == null) {
            this.label.setIcon(null);
        } else {
            ImageIcon icon = new ImageIcon(this.image);
            this.label.setIcon(icon);
        }

    }
}
