package com.cysalix.rflow.ui.feature.history;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

public class HistoryViewTest {

	/** A double click with no history selected does not start "Edit as New Job". */
	@Test(timeout = 60000)
	public void doubleClickWithoutSelectionDoesNothing() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			HistoryView view = new HistoryView(new DefaultTreeModel(new DefaultMutableTreeNode()));
			JTree tree = (JTree) get(view, "tree");
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_DOWN_MASK,
					5, 5, 2, false, MouseEvent.BUTTON1));
		});
	}

	private static Object get(Object owner, String field) {
		try {
			Field f = owner.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
