/*
 * A task that sends one R console Command to the R receiver and blocks until R finishes. An
 * interruption or an R error becomes an exception, which Task records as the TaskError. The task
 * is shown as a FreeNodeModel built from the command's text. reset() drops the command, so the
 * next run takes the inherited path and runs that model instead of resending the command.
 */
package com.cysalix.rflow.core.task;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.ROperation;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.CommandUtility;
import com.cysalix.rflow.core.app.r.console.ConsoleEntry;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.node.base.FreeNodeModel;

import java.util.List;

public class RCommandTask extends NodeModelTask
{
	/**
	 * Null after reset() or when the no-argument constructor was used; that is what selects the
	 * model path in runImpl.
	 */
	private Command command;
	private List<ConsoleEntry> consoleEntries;
	private ROperation model;
	
	public RCommandTask()
	{
	}
	
	public RCommandTask(FlowRunOption option, Command command)
	{
		super(option, new FreeNodeModel(CommandUtility.getString(command, false)));
		this.command = command;
	}
	
	@Override
	protected void runImpl() throws Exception
	{
		if (command != null)
		{
			R.receiver().passCommand(command);
			waitForCommand(command);
			// waitForCommand can stop early on an interrupt, leaving the command unfinished; in
			// that case the run fails with an InterruptedException.
			if (!command.isDone())
				throw new InterruptedException("Interrupted while running R.");
			
			// Do the following only when the command is processed directly.
			consoleEntries = command.getConsoleEntries();
			if (command.isError())
				throw new Exception(ConsoleEntry.getError(consoleEntries, "Error occurred while running R."));
		}
		else
		{
			super.runImpl();
		}
	}
	
	@Override
	public void reset()
	{
		super.reset();
		command = null;
	}
	
	public void setROperation(ROperation model)
	{
		this.model = model;
	}
	
	public ROperation getROperation()
	{
		return model;
	}
	
	public List<ConsoleEntry> getConsoleEntries()
	{
		return consoleEntries;
	}
	
	protected void waitForCommand(Command command)
	{
		// Polls in 50 ms slices until the command is done or the waiting thread is interrupted.
		while (!command.isDone())
		{
			try
			{
				command.waitForCommand(50);
			}
			catch (InterruptedException ex)
			{
				// Stop the console unless R is waiting for debugger input; stop waiting either way.
				if (!R.console().isDebugWaitingForInput())
					Rflow.getInstance().getConsole().stopIfBusy();
				// Catching InterruptedException clears the thread's interrupt flag, so it is set
				// again here for callers to see.
				Thread.currentThread().interrupt();
				break;
			}
		}
	}
}
