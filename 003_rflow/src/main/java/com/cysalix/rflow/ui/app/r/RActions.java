/*
 * Holds the R-related Swing actions in one shared instance and installs or attaches R packages.
 * installPackages asks R which of the requested packages are missing and waits while the user
 * confirms on the UI thread. It then runs install.packages on a worker thread and afterwards
 * attaches the packages flagged for attaching. The INSTALL_PACKAGES action instead lets the user
 * build an install script in a dialog and sends it to the R receiver.
 */
package com.cysalix.rflow.ui.app.r;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.console.BasicCommand;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.util.ThreadUtility;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.packages.RPackageInstallView;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JOptionPane;

/**
 * The Class RActions.
 */
public class RActions extends Actions {
	
	/** The Constant INSTALL_PACKAGES. */
	public static final String INSTALL_PACKAGES = "INSTALL_PACKAGES";

	/** The instance. */
	private static RActions instance = new RActions();
	
	/**
	 * Instantiates a new r actions.
	 */
	private RActions() {
		put(INSTALL_PACKAGES, new InstallPackages());
	}
	
	/**
	 * Gets the single instance of RActions.
	 *
	 * @return single instance of RActions
	 */
	public static RActions getInstance() {
		return instance;
	}
	
	/**
	 * Install packages.
	 *
	 * @param packages the packages
	 */
	public void installPackages(final RPackage[] packages) {
		// Null or empty input returns without contacting R.
		if (packages == null || packages.length == 0) {
			return;
		}
		// missing packages
		final List<String> missingPackages = R.client().isPackageInstalled(RPackage.toNames(packages));
		if (missingPackages.isEmpty()) {
			attachPackages(packages);
			return;
		}
		// ask confirm
		StringBuilder message = new StringBuilder();
		message.append(Messages.getString("Message.confirm_install_packages")).append("\n\n");
		for (String name : missingPackages) {
			message.append("    ").append(name).append("\n");
		}
		message.append("\n");
		// The property is parsed as a number, so "1.8" gives 1.8 and adds no note, while "11"
		// gives 11.0 and adds the restart hint when rJava is among the missing packages.
		if (missingPackages.contains("rJava") && (Double.parseDouble(System.getProperty("java.vm.specification.version")) >= 9)) {
			message.append("(" + Messages.getString("Message.may_restart_r_after_install") + ")").append("\n\n");
		}
		// The dialog runs in a FutureTask queued through UIUtility.invokeLater, and get() below
		// blocks this thread until it returns.
		FutureTask<Integer> confirmTask = new FutureTask<Integer>(() ->
				JOptionPane.showConfirmDialog(
						Rflow.getInstance().getMainFrame(),
						message,
						Messages.getString("Message.confirm"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.INFORMATION_MESSAGE));
		UIUtility.invokeLater(confirmTask);
		// The default is NO, so an interrupted or failed dialog counts as a refusal. A refusal
		// still attaches the requested packages but installs nothing.
		int result = JOptionPane.NO_OPTION;
		try {
			result = confirmTask.get();
		} catch (InterruptedException | ExecutionException ignore) {}
		if (result != JOptionPane.YES_OPTION) {
			attachPackages(packages);
			return;
		}
		// do installation thread
		ThreadUtility.execute(new Runnable() {
			public void run() {
				// install packages
				BasicCommand command = new BasicCommand("install.packages(" + RUtility.combineCharacters(missingPackages) + ")");
				// if console buffer is enabled, turn it off temporarily
				Boolean consoleBuffering = Rflow.settings().getValue(Settings.USE_CONSOLE_BUFFER);
				// Buffering is switched back on after the command finishes, and only if it was on
				// before.
				if (consoleBuffering) {
					Rflow.settings().putValue(Settings.USE_CONSOLE_BUFFER, false);
				}
				R.receiver().passCommand(command);
				command.waitForCommand();
				if (consoleBuffering) {
					Rflow.settings().putValue(Settings.USE_CONSOLE_BUFFER, true);
				}
				// init packages
				if (missingPackages.contains("JavaGD")) {
					R.client().eval("if(\"JavaGD\" %in% .packages(all.available = TRUE)) {options(device = RflowGD)}");
				}
				if (missingPackages.contains("rJava")) {
					R.client().initRJava(false);
				}
				attachPackages(packages);
				// The installed-package list is refreshed last, after the attach commands have
				// been passed.
				R.client().refreshInstalledPackages();
			}
		});
	}
	
	/**
	 * Attach packages.
	 *
	 * @param packages the packages
	 */
	private void attachPackages(RPackage[] packages) {
		// Only packages whose attach flag is set get a library(name) command; the others are
		// skipped.
		for (RPackage rpackage : packages) {
			if (rpackage.isAttach()) {
				String loadScript = "library(" + rpackage.getName() + ")";
				R.receiver().passCommand(loadScript);
			}
		}
	}
	
	/**
	 * The Class InstallPackages.
	 */
	private static class InstallPackages extends LoggableAction {
		
		/**
		 * Instantiates a new install packages.
		 */
		public InstallPackages() {
			putValue(NAME, Messages.getStringWithDots("Action.install_r_packages"));
		}
		
		@Override
		public void action(ActionEvent ae) {
			RPackageInstallView view = new RPackageInstallView();
			// Message type -1 equals JOptionPane.PLAIN_MESSAGE. Any answer other than OK,
			// including closing the dialog, sends nothing.
			if (JOptionPane.showConfirmDialog(
					Rflow.mainFrame(),
					view,
					Messages.getString("Action.install_r_packages"),
					JOptionPane.OK_CANCEL_OPTION, -1) != JOptionPane.OK_OPTION) {
				return;
			}
			R.receiver().passCommand(view.getInstallScript());
		}
	}
	
}
