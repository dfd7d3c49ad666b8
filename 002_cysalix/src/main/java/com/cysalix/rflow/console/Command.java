/*
 * Defines a console command. It either carries a text to run or groups child commands under a
 * parent. It has start, finish, cancel and error states, listener registration for those events,
 * and a blocking wait until finish.
 */
package com.cysalix.rflow.console;

public interface Command {

    public String getCommand();

    public boolean hasCommand();

    public Command[] getCommands();

    public int getCommandCount();

    public Command getParent();

    public void setParent(Command parent);

    public boolean isRoot();

    public boolean print();

    public boolean checkError();

    public void setCheckError(boolean check);

    public boolean isStarted();

    public void start();

    public boolean isFinished();

    public void finish();

    public boolean isCanceled();

    public void cancel();

    public boolean isErrorOccurred();

    public void error();

    public void waitForCommand();

    public void addCommandListener(CommandListener listener);

    public void removeCommandListener(CommandListener listener);
}
