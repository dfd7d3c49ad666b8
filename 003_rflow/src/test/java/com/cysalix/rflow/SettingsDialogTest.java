package com.cysalix.rflow;

import static org.junit.Assert.assertNull;

import com.cysalix.rflow.core.base.Settings;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

/**
 * The preferences dialog with all its tabs: its widgets are built when it is packed, and closing
 * the window gives no settings back.
 */
public class SettingsDialogTest {

	@Test(timeout = 60000)
	public void preferencesOpenAndCloseWithoutResult() throws Exception {
		// Starts out non-null, so the assertNull shows that the dialog returned null, not that the
		// assignment never ran.
		Settings[] result = { new Settings() };
		SwingUtilities.invokeAndWait(() -> {
			// Started before the dialog opens; after one second it disposes every showing dialog,
			// which lets the call below return.
			Timer close = new Timer(1000, e -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						w.dispose();
					}
				}
			});
			close.setRepeats(false);
			close.start();
			JFrame owner = new JFrame();
			result[0] = SettingsDialog.showSettingsDialog(owner, Rflow.settings(), false);
			owner.dispose();
		});
		assertNull(result[0]);
	}
}
