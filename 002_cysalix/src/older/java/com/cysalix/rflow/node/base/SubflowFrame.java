/*
 * Hosts a subflow node's editor in a resizable, closable, maximisable, iconifiable internal frame
 * that is hidden rather than disposed when closed. It keeps the viewers so that the node's active
 * viewer can be found.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.FileResource;
import com.cysalix.rflow.flow.FlowViewer;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class SubflowFrame extends JInternalFrame {
	private FlowViewer[] viewer;

	/**
	 * Scaled to 16x16 once and shared by every frame.
	 */
	private static final Icon icon = new ImageIcon(
			FileResource.BOX.getImage().getScaledInstance(16, 16,
					Image.SCALE_SMOOTH));

	public SubflowFrame(FlowViewer[] viewer, JComponent component) {
		super("", true, true, true, true);

		this.viewer = viewer;

		JPanel trans = new JPanel(new BorderLayout());
		setContentPane(trans);
		getContentPane().add(component);

		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setFrameIcon(icon);

		pack();

	}

	public FlowViewer[] getViewer() {
		return viewer;
	}

	// TODO switch以外に対応
	public FlowViewer getActiveViewer() {
		// Walks from the first viewer's graph to its parent node and asks that node's model for
		// its active viewer. This needs a non-empty array and a parent model that is a
		// SubflowNodeModel.
		SubflowNodeModel model = (SubflowNodeModel)viewer[0].getGraph().getParentNode().getModel();
		return model.getActiveViewer();
	}
}
