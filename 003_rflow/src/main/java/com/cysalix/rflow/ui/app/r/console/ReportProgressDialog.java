/*
 * Shows a small progress dialog for an R report run by listening to the given RunLogger. Callbacks
 * for a whole CommandPack and for a single Command are handled separately: pack start shows the
 * dialog with "Running R...", pack finish or cancel switches to the report-file message, and
 * command finish or cancel shows "Done". Error, pending and discarded events leave the label
 * unchanged.
 */
package com.cysalix.rflow.ui.app.r.console;

import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandListener;
import com.cysalix.rflow.core.app.r.console.CommandPack;
import com.cysalix.rflow.core.app.r.console.CommandPackListener;
import com.cysalix.rflow.core.app.r.console.RunLogger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

@Deprecated
public class ReportProgressDialog extends JDialog implements CommandPackListener, CommandListener {
	private JLabel label;

	/**
	 * The dialog stays hidden after construction and first becomes visible when a pack start event
	 * arrives.
	 */
	public ReportProgressDialog(Window owner, RunLogger logger) {
		super(owner, "Report Run");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		label = new JLabel("");
		getContentPane().add(label);
		setSize(new Dimension(300, 100));
		// Passing null centres the dialog on the screen rather than over the owner window.
		setLocationRelativeTo(null);

		setupRunLogger(logger);
	}

	private void setupRunLogger(RunLogger runLogger) {
		runLogger.addCommandListener(this);
		runLogger.addCommandListnerForAfterCommand(this);
	}

	/**
	 * Label changes go through invokeLater so Swing is only touched on the event dispatch thread,
	 * whichever thread the logger calls from.
	 */
	private void endCommandPack() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				label.setText("Createing report files...");
			}
		});
	}

	@Override
	public void commandPending(CommandPack pack) {
	}

	@Override
	public void commandCanceled(CommandPack pack) {
		endCommandPack();
	}

	@Override
	public void commandFinished(CommandPack pack) {
		endCommandPack();
	}

	@Override
	public void commandStart(CommandPack pack) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				label.setText("Running R...");
				setVisible(true);
			}
		});
	}

	@Override
	public void errorOccurred(CommandPack pack) {
	}

	@Override
	public void commandDiscarded(CommandPack pack) {
	}

	/**
	 * The same "Done" text is shown whether the command finished or was cancelled.
	 */
	private void endCommand() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				label.setText("Done");
			}
		});
	}

	@Override
	public void commandCanceled(Command command) {
		endCommand();
	}

	@Override
	public void commandFinished(Command command) {
		endCommand();
	}

	@Override
	public void commandStart(Command command) {
	}

	@Override
	public void errorOccurred(Command command) {
	}

	@Override
	public void commandDiscarded(Command command) {
	}
}
