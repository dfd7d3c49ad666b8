package com.cysalix.rflow.ui.app.r.object;

import static org.junit.Assert.assertEquals;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.ui.base.SubstanceUI;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * An open data view takes the data font size from the main settings, where Preferences writes it.
 */
public class RDataObjectViewTest {

	/**
	 * The timeout ends the test if the UI thread gets stuck, instead of hanging the run.
	 */
	@Test(timeout = 60000)
	public void dataFontFollowsTheSettings() throws Exception {
		// The shared setting is saved here and put back in finally, so other tests see the old
		// size.
		Double before = Rflow.settings().getValue(Settings.DATA_FONT_SIZE);
		JFrame frame = new JFrame();
		RDataObjectView[] view = new RDataObjectView[1];
		try {
			// The data table is drawn with the program's skin.
			SwingUtilities.invokeAndWait(() -> {
				try {
					SubstanceUI.getInstance().init();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				view[0] = new RDataObjectView(null, null);
				frame.add(view[0]);
				frame.setSize(300, 200);
				frame.setVisible(true);
			});
			SwingUtilities.invokeAndWait(() -> {
				Rflow.settings().putValue(Settings.DATA_FONT_SIZE, 21.0);
				// The font must change during putValue itself: the check runs in the same
				// UI-thread task with no wait between.
				assertEquals(21f, view[0].dataTable.getTable().getFont().getSize2D(), 0f);
			});
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				Rflow.settings().putValue(Settings.DATA_FONT_SIZE, before);
				frame.dispose();
			});
		}
	}
}
