package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.ui.base.SubstanceUI;

import java.lang.reflect.Field;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class HierarchyViewTest {

	/** Without a flow model the placeholder root is still drawn. */
	@Test(timeout = 60000)
	public void rootIsDrawnWithoutFlowModel() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				SubstanceUI.getInstance().init();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			HierarchyView view = new HierarchyView(null, () -> null);
			JTree tree = (JTree) get(view, "tree");
			tree.getCellRenderer().getTreeCellRendererComponent(tree, tree.getModel().getRoot(), false, true, false, 0,
					false);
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
