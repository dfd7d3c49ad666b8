/*
 * Contract for a node in a command tree. A node either carries its own text (hasCommand) or groups
 * child commands. It knows its parent, and it moves through start, finish, cancel, error or
 * discard while notifying CommandListener instances.
 */
package com.cysalix.rcommons.console;

import java.util.List;

public interface Command {

	/**
	 * With DEFAULT a command defers to its parents; YES and NO decide explicitly.
	 */
	public static final int ADD_TO_HISTORY_DEFAULT = 0;
	public static final int ADD_TO_HISTORY_YES = 1;
	public static final int ADD_TO_HISTORY_NO = 2;

	public String getCommand();

	public String getSrcCommand();

	public boolean hasCommand();

	public Command[] getCommands();

	public int getCommandCount();

	public boolean isComment();

	public boolean isDebug();

	public boolean addToHistory();

	public int getAddToHisotry();

	public void setAddToHistory(int addToHistory);

	public Command getParent();

	public void setParent(Command parent);

	public boolean isRoot();

	public boolean checkError();

	public void setCheckError(boolean check);

	public void setEnv(String env);

	public void setCaptureOutput(boolean captureOutput);

	public boolean isCaptureOutput();

	public String getOutput();

	public void setOutput(String output);

	public void start();

	public void finish();

	public void cancel();

	public void error();

	public void discard();

	public void waitForCommand();

	public void addCommandListener(CommandListener listener);

	public void removeCommandListener(CommandListener listener);

	public List<CommandListener> getCommandListeners();
}
