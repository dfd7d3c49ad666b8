/*
 * Connects the application to macOS through Apple's eawt API. install registers a quit handler and
 * enables full screen on the main frame. On quit, the user is asked to save; a cancelled prompt
 * stops the quit, and otherwise the application exits.
 */
package com.cysalix.rflow.ui.base;

import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.RflowActions;

import java.awt.Window;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RflowMac implements QuitHandler {

	private static final Logger LOGGER = Logger.getLogger(RflowMac.class.getName());

	/**
	 * Registers the quit handler and enables full screen support to integrate
	 * with Mac OS X.
	 */
	public static void install() {
		RflowMac macApp = new RflowMac();
		Application macOSApp = Application.getApplication();
		macOSApp.setQuitHandler(macApp);
		enableFullScreen();
	}

	private static void enableFullScreen() {
		try {
			// The utility class is looked up reflectively at runtime; any failure is logged as a
			// warning and does not stop install.
			Class<?> fu = Class.forName("com.apple.eawt.FullScreenUtilities");
			fu.getMethod("setWindowCanFullScreen", Window.class, boolean.class).invoke(fu, Rflow.mainFrame(), true);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "OS X Fullscreen Failed.", e);
		}
	}

	public void handleQuitRequestWith(AppEvent.QuitEvent evt, QuitResponse response) {
		RflowActions atls = Rflow.getInstance().getActions();
		// If askSave returns false, the system quit is cancelled and the application keeps
		// running.
		if (!atls.askSave()) {
			response.cancelQuit();
		} else {
			// The application's own exit runs before macOS is told to go ahead with the quit.
			atls.exit(0);
			response.performQuit();
		}
	}

}
