/*
 * Wraps one component in a closable, resizable, maximizable and iconifiable internal frame whose
 * content pane is a non-opaque panel, so the frame can be drawn see-through. The constructor keeps
 * the viewer array and packs the frame to the component's preferred size. bar and unbar flip a
 * flag and repaint, and paint reads that flag to pick the alpha before normal painting.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.FileResource;
import com.cysalix.rflow.flow.FlowViewer;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

public class SubflowFrame extends JInternalFrame {
    private FlowViewer[] viewer;
    private boolean isTrans;
    /**
     * White with alpha 0, so it is fully transparent.
     */
    private static final Color TRANS = new Color(255, 255, 255, 0);
    /**
     * Built once when the class loads, scaled to 16x16 and shared by every frame.
     */
    private static final Icon icon = new ImageIcon(
            FileResource.BOX
            .getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));

    /**
     *
     * Create a new frame
     *
     * @param viewer views list
     * @param component view component
     */
    public SubflowFrame(FlowViewer[] viewer, JComponent component) {
        super("", true, true, true, true);
        this.viewer = viewer;
        JPanel trans = new JPanel(new BorderLayout());
        trans.setBackground(TRANS);
        trans.setOpaque(false);
        setContentPane(trans);

        getContentPane().add(component);
        // Closing hides the frame instead of disposing it, so the same frame can be shown again.
        setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
        setOpaque(false);
        setFrameIcon(icon);

        pack();
    }

    /**
     * get frame viewers.
     * @return frame viewers
     */
    public FlowViewer[] getViewer() {
        return viewer;
    }

    /**
     * get active viewer.
     * @return active viewer
     */
    public FlowViewer getActiveViewer() {
        // Needs a non-empty viewer array, and the parent node's model must be a SubflowNodeModel,
        // or the cast throws ClassCastException.
        SubflowNodeModel model = (SubflowNodeModel) (viewer[0]
                .getGraph().getParentNode().getModel());
        return model.getActiveViewer();
    }

    Dimension size = null;

    /**
     * make frame transparent.
     */
    public void bar() {
        isTrans = true;
        this.repaint();
    }

    /**
     * make frame clear to normal.
     */
    public void unbar() {
        isTrans = false;
        this.repaint();
    }

    @Override
    public void paint(Graphics g) {
        // SRC_ATOP at 0.4 draws at 40% opacity, and 1.0 restores full opacity. The composite is
        // set before super.paint, so what that call draws with g uses it.
        if (isTrans) {
            ((Graphics2D) g).setComposite(AlphaComposite
                    .getInstance(AlphaComposite.SRC_ATOP, 0.4f));
        } else {
            ((Graphics2D) g).setComposite(AlphaComposite
                    .getInstance(AlphaComposite.SRC_ATOP, 1.0f));
        }
        super.paint(g);
    }
}
