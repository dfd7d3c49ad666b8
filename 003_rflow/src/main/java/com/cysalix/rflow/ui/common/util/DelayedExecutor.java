/*
 * Debounces a Runnable: each call to requestAction starts or restarts a countdown on a daemon
 * thread, and the action runs only after waitTime milliseconds pass with no new request. After a
 * countdown, the action runs on that background thread. Instant requests and fireWaitingActionSync
 * run it on the caller's thread instead, and cancel drops the pending run.
 */
package com.cysalix.rflow.ui.common.util;

/**
 * 実行遅延処理
 */
public class DelayedExecutor {

  private Runnable action;
  private long waitTime;

  private ActionThread actionThread;


  public DelayedExecutor(Runnable action, long waitTimeMilis) {
    this.action = action;
    this.waitTime = waitTimeMilis;
  }

  public void requestAction() {
    requestAction(false);
  }

  /**
   * When a countdown is pending, instant kills it and runs the action now, while a normal call
   * makes the thread start a fresh full wait. With nothing pending, a normal call starts a new
   * thread.
   */
  public void requestAction(boolean instant) {
    if (actionThread != null && actionThread.alive()) {
      if (instant) {
        actionThread.kill();
        action.run();
      } else {
        actionThread.reset();
      }
    } else {
      if (instant) {
        action.run();
      } else {
        actionThread = new ActionThread();
        actionThread.start();
      }
    }
  }

  public void fireWaitingActionSync() {
    if (actionThread != null && actionThread.alive()) {
      actionThread.kill();
      action.run();
    }
  }

  public void cancel() {
    if (actionThread != null && actionThread.alive()) {
      actionThread.kill();
    }
  }

  private class ActionThread extends Thread {

    private boolean alive = true;
    private boolean waitAgain = false;

    public ActionThread() {
      this.setDaemon(true);
    }

    public synchronized void reset() {
      waitAgain = true;
      this.notifyAll();
    }

    public synchronized void kill() {
      waitAgain = true;
      alive = false;
      this.notifyAll();
    }

    public synchronized boolean alive() {
      return alive;
    }

    public void run() {
      while (alive) {
        doWait();
      }
    }

    /**
     * A wake from reset or kill sets waitAgain, so the loop waits again or ends instead of
     * running. A timeout runs the action once and ends. Example: waitTime 500, requests at t=0 and
     * t=300 run near t=800.
     */
    private synchronized void doWait() {
      try {
        this.wait(waitTime);
      } catch (InterruptedException e) {
        ;  // Do nothing
      }

      if (waitAgain) {
        waitAgain = false;
      } else {
        alive = false;
        action.run();
      }
    }
  }
}
