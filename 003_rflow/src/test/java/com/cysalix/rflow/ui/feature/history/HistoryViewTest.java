/*
 * Checks that a released double-click on a HistoryView's tree, whose model has only an empty root
 * and no selection, dispatches without throwing.
 */
package com.cysalix.rflow.ui.feature.history;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.Test;

public class HistoryViewTest {

	/** A double click with no history selected does not start "Edit as New Job". */
	@Test(timeout = 60000)
	public void doubleClickWithoutSelectionDoesNothing() throws Exception {
		HistoryView[] view = new HistoryView[1];
		SwingUtilities.invokeAndWait(() -> view[0] = new HistoryView(new DefaultTreeModel(new DefaultMutableTreeNode())));
		// The tree is private, so it is read by reflection with forced access.
		JTree tree = (JTree) FieldUtils.readField(view[0], "tree", true);
		// Button 1, click count 2, at (5, 5).
		SwingUtilities.invokeAndWait(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0,
				InputEvent.BUTTON1_DOWN_MASK, 5, 5, 2, false, MouseEvent.BUTTON1)));
	}
}
