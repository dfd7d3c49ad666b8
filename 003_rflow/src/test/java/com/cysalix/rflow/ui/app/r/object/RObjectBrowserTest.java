package com.cysalix.rflow.ui.app.r.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RObjectSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.junit.Test;

/**
 * The preview browser: objects come from a supplier, selection by name falls back to the first
 * row, and the last selected object outlives a cleared selection.
 */
public class RObjectBrowserTest {

	private static RObject object(String name) {
		// The objects differ only in name; every other field is the same fixed value.
		return new RObject(null, name, "double", new String[] { "numeric" }, 0, null, "", true, false, 0);
	}

	@Test
	public void suppliedObjectsSelectionAndWeakSelection() throws Exception {
		RObject a = object("a");
		RObject b = object("b");
		List<Boolean> finished = new ArrayList<>();
		List<Boolean> weakSeen = new ArrayList<>();
		// One-element array so the browser created inside the UI-thread lambda can be used
		// afterwards.
		RObjectBrowser[] browser = new RObjectBrowser[1];
		SwingUtilities.invokeAndWait(() -> {
			browser[0] = new RObjectBrowser(null, "top", null, null) {
				@Override
				protected void updateFinished() {
					// Records whether a refresh was still marked as running when the update
					// finished; the test expects false.
					finished.add(isRefreshing());
				}
			};
			// The browser's own renderer asks the R client about new items; no client runs here.
			browser[0].getTree().setCellRenderer(new DefaultTreeCellRenderer());
			browser[0].setObjectSetSupplier(() -> new RObjectSet(Arrays.asList(a, b), 0, 2, 2));
			browser[0].update(false);
		});
		// The rebuild is posted to the UI thread; this waits for it.
		SwingUtilities.invokeAndWait(() -> {
			RObjectBrowser br = browser[0];
			assertEquals(Arrays.asList(false), finished);
			assertEquals(2, br.getTree().getRowCount());

			br.select("b", false, false);
			assertEquals(Arrays.asList(b), br.getSelectedObjects(true));
			br.getTree().clearSelection();
			assertTrue(br.getSelectedObjects(true).isEmpty());
			assertEquals(b, br.getWeakSelection());

			// An unknown name with the last flag set falls back to the first row, a.
			br.select("missing", false, true);
			assertEquals(Arrays.asList(a), br.getSelectedObjects(true));

			// The listener records the flag while the selection event fires. It reads true then
			// and false once select returns.
			br.addTreeSelectionListener(e -> weakSeen.add(br.isWeakSelection()));
			br.select("b", true, false);
			assertEquals(Arrays.asList(true), weakSeen);
			assertFalse(br.isWeakSelection());
		});
	}
}
