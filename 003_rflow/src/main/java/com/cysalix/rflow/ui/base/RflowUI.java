/*
 * Prepares the Swing look and feel, the JavaFX toolkit and first-run settings, using static flags
 * so that repeated calls skip work already done. initLookAndFeel installs localized button texts,
 * then the Substance skin and MigLayout insets unless a look and feel was named by system
 * property. initFx and exitFx start and stop the JavaFX runtime as a pair, and prepareSetting
 * walks a first-run user through the settings dialog.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.SettingsDialog;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.base.UserFolder;
import com.cysalix.rflow.resource.Messages;

import java.awt.Insets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;

import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.layout.PlatformDefaults;
import net.miginfocom.layout.UnitValue;

public class RflowUI {

	private static final Logger LOGGER = Logger.getLogger(RflowUI.class.getName());

	/**
	 * Set at the end of initLookAndFeel even when set-up threw, so a failed attempt is not
	 * retried.
	 */
	private static boolean lafSet = false;
	private static boolean fxInitialized;

	public static void initLookAndFeel() {
		if (lafSet)
			return;

		initResource();

		try {
			// A look and feel named by the swing.defaultlaf property is left in place; only the
			// localized texts from initResource are still installed.
			if (System.getProperty("swing.defaultlaf") == null) {
				new JPanel();
				SubstanceUI.getInstance().init();

				UIManager.put("ComboBox.noActionOnKeyNavigation", true);
				UIManager.put("TabbedPane.tabAreaInsets", new Insets(0, 0, 0, 0));

				// Gives every MigLayout panel and dialog a five-unit border on all four sides.
				UnitValue padding = new UnitValue(5);
				PlatformDefaults.setPanelInsets(padding, padding, padding, padding);
				PlatformDefaults.setDialogInsets(padding, padding, padding, padding);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while initializing LAF.", e);
		}

		lafSet = true;
	}

	public static boolean checkFx() {
		try {
			// Reports whether the JavaFX Platform class can be loaded.
			Class.forName("javafx.application.Platform");
			return true;
		}
		catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static void initFx() {
		if (fxInitialized)
			return;
		// The flag is raised before the toolkit starts, so a second call returns at once.
		fxInitialized = true;

		// DON'T remove 'new JFXPanel()'.
		new JFXPanel();
		// Loads the scene's node classes on this thread: the first browser view's panel (Swing
		// thread) and its WebView (FX thread) would otherwise load them at once, each waiting for
		// the other's class for good.
		new Group();

		Platform.runLater(new Runnable() {
			@Override public void run() {
				// Keeps the FX runtime alive after its last window closes; only exitFx ends it.
				Platform.setImplicitExit(false);
			}
		});
	}

	public static void exitFx() {
		// Does nothing if initFx never ran; the flag is cleared only when the exit task runs on
		// the FX thread.
		if (fxInitialized) {
			Platform.runLater(new Runnable() {
				@Override public void run() {
					Platform.exit();
					fxInitialized = false;
				}
			});
		}
	}

	private static void initResource() {
		UIManager.put("AbstractUndoableEdit.undoText", Messages.getString("Action.undo"));
		UIManager.put("AbstractUndoableEdit.redoText", Messages.getString("Action.redo"));
		UIManager.put("OptionPane.cancelButtonText", Messages.getString("Button.cancel"));
		UIManager.put("OptionPane.okButtonText", Messages.getString("Button.ok"));
		UIManager.put("FileChooser.cancelButtonText", Messages.getString("Button.cancel"));
	}

	public static Settings prepareSetting(Settings setting) {
		// On first run, defaults are set and the dialog is shown; null means first-run set-up did
		// not finish: the dialog returned null, the user settings file does not exist, or the
		// first-run flag is still set.
		if (setting.getValue(Settings.IS_FIRST)) {
			setting.setUpDefaults();
			setting = SettingsDialog.showSettingsDialog(setting, true);
			if (setting == null || !UserFolder.getUserSettings().exists())
				return null;
			if (setting.getValue(Settings.IS_FIRST))
				return null;
		}

		return setting;
	}

}
