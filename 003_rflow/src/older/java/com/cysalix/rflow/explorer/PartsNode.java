/*
 * A tree node that pairs a title with an optional graph layout and can show that layout in its own
 * small viewer dialog. While the dialog is open, getViewLayout reads the live layout from that
 * viewer. When the viewer leaves its window, the edited layout is written back to the node.
 * getLayoutImage renders the stored layout off screen as a semi-transparent image for dragging.
 * createViewer, showContentsDialog and getLayoutImage all need a non-null layout.
 */
package com.cysalix.rflow.explorer;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.flow.FlowViewer;
import com.cysalix.rflow.flow.ViewLayout;
import com.cysalix.rflow.flow.model.FlowLayout;

import edu.uci.ics.jung.graph.ArchetypeVertex;
import edu.uci.ics.jung.visualization.VertexLocationFunction;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.tree.DefaultMutableTreeNode;

@SuppressWarnings("serial")
public class PartsNode extends DefaultMutableTreeNode {
	private ViewLayout layout;
	
	private JDialog partsDialog;

	private FlowViewer smallViewer;

	public PartsNode(String title) {
		this(title, null);
	}

	public PartsNode(String title, ViewLayout layout) {
		super(title);
		this.layout = layout;
	}
	
	public boolean hasLayout() {
		if (layout != null) {
			return true;
		}
		return false;
	}

    public ViewLayout getViewLayout() {
        // Edits made in the open dialog show up here, so a drag taken while the dialog is open
        // carries the current positions.
        if (smallViewer != null && smallViewer.isVisible()) {
            layout = smallViewer.getViewLayout();
        }
    	return layout;
    }
    
	public String getTitle() {
		return getUserObject().toString();
	}
	
    public void showContentsDialog(Rflow rflow, Point p) {
		// Keeps at most one open dialog per node; a second double-click just brings the existing
		// one to the front.
		if (partsDialog != null && partsDialog.isVisible()) {
			partsDialog.requestFocus();
			return;
		}
		
    	smallViewer = createViewer(rflow.viewer);

		partsDialog = new JDialog(rflow.frame);		
		partsDialog.getContentPane().add(smallViewer);		
		partsDialog.pack();
		
		// Places the dialog 50 pixels to the right of the click and centers it vertically on it;
		// for example, a click at (100, 300) with a 200-pixel-tall dialog puts it at (150, 200).
		partsDialog.setLocation(p.x + 50, p.y - partsDialog.getHeight()/2);
		partsDialog.setVisible(true);
    }

	private FlowViewer createViewer(FlowViewer viewer) {
    	// Builds a new layout over the same graph, with each vertex starting at its stored
    	// location, or at (0, 0) if none is stored.
    	FlowLayout slayout = new FlowLayout(layout.getGraph());
		slayout.initialize(layout.getSize(), new VertexLocationFunction() {

			@Override
			public Point2D getLocation(ArchetypeVertex v) {
				Point2D p = (Point2D) layout.getLocationMap().get(v);
				if (p == null) {
					return new Point2D.Double();
				}
				return p;
			}

			@Override
			public Iterator getVertexIterator() {
				return layout.getGraph().getVertices().iterator();
			}
		});
		
		final FlowViewer fv = viewer.createNewViewer();
        fv.setPreferredSize(layout.getSize());
		fv.setGraphLayout(slayout, false);
		
		fv.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				FlowViewer viewer = (FlowViewer) e.getSource();
				// Keeps the graph layout's area matched to the viewer's size whenever the viewer
				// is resized.
				viewer.getGraphLayout().resize(viewer.getSize());
			}
		});
		
		fv.addAncestorListener(new AncestorListener() {

			@Override
			public void ancestorAdded(AncestorEvent event) {
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				// When the viewer is removed from its window, the node keeps the edited layout and
				// forgets the viewer, so a later getViewLayout returns the stored copy.
				layout = fv.getViewLayout();
				smallViewer = null;
			}
		});

		return fv;
	}
	
	public Image getLayoutImage(FlowViewer sv) {
		FlowViewer viewer = createViewer(sv);
        viewer.setSize(layout.getSize());

        // The fully transparent background, together with the SRC composite at 0.6 alpha, leaves
        // only the drawn graph, partly see-through, in the ARGB image.
        viewer.setBackground(new Color(255,255,255,0));
        BufferedImage image = new BufferedImage(layout.getSize().width,
                layout.getSize().height,
                BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.6f));
        viewer.paintToGraphics(g);
        g.dispose();

		return image;
	}
}
