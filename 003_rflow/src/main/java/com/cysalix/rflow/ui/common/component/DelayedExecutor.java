/*
 * Delays an action: requestAction hands a DelayedRun to ThreadUtility.execute, which waits
 * waitTime and then runs the action. Each request made during the wait restarts it, so a burst of
 * requests runs the action once, after the last request. The caller and the DelayedRun share
 * synchronized flags that carry reset and kill requests, while runNow and fireWaitingActionSync
 * run the action on the caller's thread.
 */
package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.core.common.util.ThreadUtility;

/**
 * 一定時間待機後、登録された処理を実行する遅延実行クラス<br>
 * 待機中に次のリクエストがあった場合は待機をやり直し、待機時間内にリクエストが続く限り処理は一度だけ実行される。<br>
 */
public class DelayedExecutor {

	private Runnable action;
	private long waitTime;
	private DelayedRun delayedRun;

	/**
	 * コンストラクタ
	 * @param action 実行したい処理
	 * @param waitTime 指定時間間隔
	 */
	public DelayedExecutor(Runnable action, long waitTime) {
		this.action = action;
		this.waitTime = waitTime;
	}

	/** 指定時間経過後、指定のRunnableを起動する */
	public void requestAction() {
		requestAction(false);
	}

	/**
	 * 指定時間経過後、指定のRunnableを起動する<br>
	 * すでに起動リクエストが飛んでいる場合、リクエストの実行を待たずに即時実行することもできる。
	 * @param runNow trueの場合は即時実行 / 即時実行しない場合はfalse
	 */
	public void requestAction(boolean runNow) {
		// 待機中の遅延実行がある場合
		if (delayedRun != null && delayedRun.alive()) {
			// The pending wait is killed before the action runs here, so the action does not run
			// twice.
			if (runNow) {
				delayedRun.kill();
				action.run();
			}
			else {
				delayedRun.reset();
			}
		}
		else {
			if (runNow) {
				action.run();
			}
			else {
				delayedRun = new DelayedRun();
				ThreadUtility.execute(delayedRun);
			}
		}
	}

	/**
	 * 待機中の処理があれば、待機を中止して即時実行する
	 */
	public void fireWaitingActionSync() {
		if (delayedRun != null && delayedRun.alive()) {
			delayedRun.kill();
			action.run();
		}
	}

	/**
	 * 実行待機中処理をキャンセルする
	 */
	public void cancel() {
		if (delayedRun != null && delayedRun.alive()) {
			delayedRun.kill();
		}
	}

	/** 実行のための遅延実行クラス */
	private class DelayedRun implements Runnable {

		private boolean alive = true;
		private boolean waitAgain = false;

		/** コンストラクタ */
		public DelayedRun() {
			// empty
		}

		/** 再度待ち時間をリセット */
		public synchronized void reset() {
			waitAgain = true;
			notifyAll();
		}

		/** プロセス停止 */
		public synchronized void kill() {
			waitAgain = true;
			alive = false;
			notifyAll();
		}

		/** プロセス生存確認 */
		public synchronized boolean alive() {
			return alive;
		}

		@Override
		public void run() {
			// 一定時間待機
			while (alive) {
				boolean doit = doWait();
				if (doit) {
					action.run();
				}
			}
		}

		private synchronized boolean doWait() {
			try {
				wait(waitTime);
			}
			catch (InterruptedException e) {
				// empty
			}

			// Both reset and kill set waitAgain, so a wait they wake or follow runs nothing and
			// starts again while alive. Only a wait that ends with no request runs the action, and
			// alive then turns false, ending the loop.
			if (waitAgain) {
				waitAgain = false;
				return false;
			}
			else {
				alive = false;
				return true;
			}
		}
	}
}
