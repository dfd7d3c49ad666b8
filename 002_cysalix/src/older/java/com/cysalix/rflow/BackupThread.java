/*
 * Background daemon thread that periodically writes the current flow to a backup file in the temp
 * directory. run sleeps for WAIT, then decides under the thread's own lock whether to back up and
 * sets inProgress. pause and restart adjust a counter that blocks backups, doBackup cuts the sleep
 * short, and setting changes update the on/off switch and the interval.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.flow.GraphWriter;
import com.cysalix.rflow.io.ElementWriter;
import com.cysalix.rflow.io.FlowDataWriter;
import com.cysalix.rflow.xml.XMLException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

/**
 * 自動バックアップのスレッド
 *
 */
public class BackupThread extends Thread implements PropertyChangeListener {
	
	private Rflow rflow;
	
	private volatile boolean inProgress;
	//バックアップ実行中のみtrueとなる
	
	private int pause = 0;
	//0つまり停止でなければ実行する
	
	public static final String BACKUP_EXT = ".bak";
	
	/**
	 * Sleep interval in milliseconds. propertyChange replaces it with the configured seconds times
	 * 1000, and a new value only applies from the next sleep.
	 */
	private long WAIT = 60000;
	//一定間隔の間隔
	
	private boolean doBackup = true;
	//trueの場合、一定間隔でバックアップを実施する
	
	public BackupThread(Rflow rf) {
		super();
		rflow = rf;
		setDaemon(true);
		Rflow.setting.addPropertyChangeListener(Setting.Key.AUTO_BACKUP, this);
		Rflow.setting.addPropertyChangeListener(Setting.Key.AUTO_BACKUP_INTERVAL, this);
	}
	
	@Override
	public void run() {
		//一定間隔でバックアップをとる
		while(true) {
			try {
				sleep(WAIT);
			} catch (InterruptedException e) {
				//doBackup()による割り込みで即時実行する
			}
			//通常バックアップを行ない、変更があり、実行中でない場合にバックアップを行なう
			boolean backup;
			synchronized (this) {
				// This check runs in the same lock that pause uses to increment the counter, so
				// once pause has incremented, no new backup can start.
				backup = doBackup && pause < 1 && rflow.isDirtySub();
				inProgress = backup;
			}
			if (backup) {
				try {
					String fileName = rflow.isNewFlow() ? "new" : rflow.getWorkingFile().getName();
					// If the parent directory cannot be created, the continue below skips this
					// round, and the finally block still resets inProgress.
					File backupFile = new File(rflow.getTempDir(), fileName + BACKUP_EXT);
					//親ディレクトリが無ければ作成する
					if (!backupFile.getParentFile().exists() && !backupFile.getParentFile().mkdirs()) continue;
					
					ElementWriter[] writers = new ElementWriter[1];
					writers[0] = new GraphWriter(rflow.viewer.getViewLayout().fullCopy(), rflow.getFlowSetting().copy());
					
					try {
						(new FlowDataWriter()).write(backupFile, writers);
						//バックアップがエラーにならなければflowに変更なしとする
						rflow.setDirtySub(false);
					} catch (IOException e) {
						if (Rflow.DEBUG > 0) e.printStackTrace();
					} catch (XMLException e) {
						if (Rflow.DEBUG > 0) e.printStackTrace();
					}
				} finally {
					//エラーがあっても待機状態に
					inProgress = false;
				}
				
			}
		}
	}
	
	/**
	 * Interrupting the sleep makes run check the conditions at once; no backup happens if nothing
	 * is dirty or backups are paused.
	 */
	public void doBackup() {
		interrupt();
	}
	
	public void restart() {
		if (pause > 0) pause--;
		
	}
	/**
	 * Pauses nest, so each call needs a matching restart before backups resume. After
	 * incrementing, this polls every 100 ms until any backup already running has finished.
	 */
	public void pause() {
		synchronized (this) {
			pause++;
		}
		while (inProgress) {
			//バックアップ実行中は終わるまで待機する
			try {
				sleep(100);
			} catch (InterruptedException e) {}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		try {
			Setting setting = (Setting) evt.getSource();
			if (Setting.Key.AUTO_BACKUP.getKeyString().equals(evt.getPropertyName())) {
				doBackup = (Boolean) setting.getProperty(Setting.Key.AUTO_BACKUP);
			} else if (Setting.Key.AUTO_BACKUP_INTERVAL.getKeyString().equals(evt.getPropertyName())) {
				Integer i = (Integer) setting.getProperty(Setting.Key.AUTO_BACKUP_INTERVAL);
				// Example: an interval of 30 gives WAIT 30000 ms.
				WAIT = i * 1000;
			}
		} catch (Exception e) {
			
		}
		
	}
}
