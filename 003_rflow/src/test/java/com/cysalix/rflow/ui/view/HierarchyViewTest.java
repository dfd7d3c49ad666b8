/*
 * Builds a HierarchyView with a null flow model and renders its root through the tree's cell
 * renderer. The test fails only if this throws or runs past the timeout.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.ui.base.SubstanceUI;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.Test;

public class HierarchyViewTest {

	/** Without a flow model the placeholder root is still drawn. */
	@Test(timeout = 60000)
	public void rootIsDrawnWithoutFlowModel() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				SubstanceUI.getInstance().init();
				HierarchyView view = new HierarchyView(null, () -> null);
				JTree tree = (JTree) FieldUtils.readField(view, "tree", true);
				tree.getCellRenderer().getTreeCellRendererComponent(tree, tree.getModel().getRoot(), false, true, false,
						0, false);
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so they are rethrown unchecked.
				throw new RuntimeException(e);
			}
		});
	}
}
