/*
 * An R script editor text area bound to the application's R interface, which turns script text
 * into R command tasks. Line wrap and auto-indent are read from settings when the area is built.
 * Afterwards a hierarchy handler follows font and auto-indent setting changes, but only while the
 * area is displayable. runScript builds a command and attaches listeners that raise the client's
 * debug wait flag at start and queue its reset on finish or cancel. The task then goes to a custom
 * runner or the shared task queue. Breakpoints are read from an enclosing RCodingScrollPane.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandAdapter;
import com.cysalix.rflow.core.app.r.console.CommandUtility;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.task.RCommandTask;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.task.TaskQueue;
import com.cysalix.rflow.ui.common.component.DisplayableListener;
import com.cysalix.rflow.ui.util.FontSupport;

import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.fife.ui.rtextarea.RTextAreaUI;

public class RCodingTextArea extends AbstractRCodingTextArea {

	/**
	 * Optional receiver for tasks built by runScript. While it is null, tasks go to the shared
	 * TaskQueue instead.
	 */
	private Consumer<Task> taskRunner;

	public RCodingTextArea() {
		this("");
	}

	public RCodingTextArea(String text) {
		super(R.getInterface(), text);

		refreshFont();

		// The handler registers for settings events only while the area is displayable, so a
		// removed editor stops reacting to font and indent changes.
		addHierarchyListener(new DisplayableHandler());
		// Line wrap is read once here. The settings handler does not follow later
		// R_EDITOR_LINE_WRAP changes, unlike font and auto-indent.
		setLineWrap(Rflow.settings()
				.getValue(Settings.R_EDITOR_LINE_WRAP));

		setAutoIndentEnabled(Rflow.settings()
				.getValue(Settings.R_CODE_AUTO_INDENT));

		setMarkOccurrences(false);
		setMarkOccurrenceAfterFocus(true);
		setHyperlinksEnabled(false);
		setCaretTrace(true);
	}

	public void setTaskRunner(Consumer<Task> taskRunner) {
		this.taskRunner = taskRunner;
	}

	public Consumer<Task> getTaskRunner() {
		return taskRunner;
	}

	@Override
	protected RTextAreaUI createRTextAreaUI() {
		return new RCodingTextAreaUI(this);
	}

	@Override
	protected void runScript(String script) {
		Command command = CommandUtility.getLineSeparatedCommand(getR().client(), script);
		// A null command means the script produced nothing to run, so no task is created.
		if (command == null) {
			return;
		}
		command.addCommandListener(CommandUtility.objectUpdateListener(getR().client()));
		command.addCommandListener(new CommandAdapter() {
			@Override
			public void commandStart(Command command) {
				// The debug wait flag stays on for the whole life of the command. It is reset on
				// both finish and cancel, so a canceled run does not leave it set.
				getR().client().setDebugConstant_Wait(true);
			}

			@Override
			public void commandFinished(Command command) {
				debugOff();
			}

			@Override
			public void commandCanceled(Command command) {
				debugOff();
			}

			private void debugOff() {
				// The reset is scheduled through the R query queue rather than applied to the
				// client directly.
				getR().queryQueue().addQuery(new Runnable() {
					@Override
					public void run() {
						getR().client().setDebugConstant_Wait(false);
					}
				});
			}
		});
		// The task runs immediately and asks for its result to be focused.
		RCommandTask task = new RCommandTask(
				FlowRunOption.createRunImmediatelyOption()
						.setFocusResult(true),
				command);

		if (taskRunner == null) {
			TaskQueue.getInstance().addTask(task);
		}
		else {
			taskRunner.accept(task);
		}
	}

	@Override
	protected List<Integer> getBreakpoints() {
		// Breakpoints are held by the RCodingScrollPane that is this area's grandparent. Outside
		// one, an empty list is returned and scripts run with no breakpoints.
		if(getParent()!=null && getParent().getParent() instanceof RCodingScrollPane)
			return ((RCodingScrollPane) getParent().getParent()).getBreakpoints();
		else
			return new ArrayList<>();
	}

	protected RCodingScrollPane getCodingScrollPane() {
		// Returns null when the area is not inside an RCodingScrollPane, so callers must check
		// before use.
		if(getParent()!=null && getParent().getParent() instanceof RCodingScrollPane)
			return (RCodingScrollPane) getParent().getParent();
		return null;
	}

	protected void refreshFont() {
		setFont(FontSupport.getCodeFont());
	}

	private class DisplayableHandler extends DisplayableListener implements ValueChangeEventHandler {
		@Override
		protected void didBecomeDisplayable(HierarchyEvent e) {
			// Removing before adding keeps a repeated displayable event from registering the same
			// handler twice.
			Rflow.settings().removeEventHandler(this);
			Rflow.settings().addEventHandler(this);
		}

		@Override
		protected void didBecomeUndisplayable(HierarchyEvent e) {
			Rflow.settings().removeEventHandler(this);
		}

		@Override
		public void valueChanged(ValueChangeEvent event) {
			// A change to either the code font family or its size reloads the font from
			// FontSupport. An auto-indent change re-reads that setting.
			if (Settings.CODE_FONT_FAMILY.equals(event.getKey()) ||
					Settings.CODE_FONT_SIZE.equals(event.getKey())) {
				refreshFont();
			}
			else if (Settings.R_CODE_AUTO_INDENT.equals(event.getKey())) {
				setAutoIndentEnabled(Rflow.settings()
						.getValue(Settings.R_CODE_AUTO_INDENT));
			}
		}
	}
}
