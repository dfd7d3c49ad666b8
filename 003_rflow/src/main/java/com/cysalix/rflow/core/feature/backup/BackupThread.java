/*
 * Runs a daemon loop that wakes after each configured interval, or earlier when doBackup()
 * notifies it, and backs up every open edit. Flow models that are dirty for backup go through
 * FlowBackupManager as temporary backups. Other edits go to FileEditFiles or FileEditBackups,
 * depending on noSave(). valueChanged keeps the enable flag and the interval in step with the
 * settings. pause() and restart() share a counter: backups run only while it is zero, and pause()
 * also blocks until a pass that is already running has finished.
 */
package com.cysalix.rflow.core.feature.backup;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.base.FileEditBackups;
import com.cysalix.rflow.core.base.FileEditFiles;
import com.cysalix.rflow.core.base.FileEditManager;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.flow.FlowModel;

import java.util.ConcurrentModificationException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread that backup flows of flow edits.
 */
public class BackupThread extends Thread implements ValueChangeEventHandler {

    private static final Logger LOGGER = Logger.getLogger(BackupThread.class.getName());

    private boolean doBackup = true;

    /**
     * The wait in milliseconds: the interval setting in seconds times 1000, so 60 becomes 60000. A
     * value of 0 makes lock.wait block until doBackup() notifies.
     */
    private long wait;

    /**
     * Number of pause() calls not yet matched by restart(). Any value above zero suppresses
     * backups.
     */
    private int pause;

    /**
     * Volatile because pause() polls it from another thread without holding the lock.
     */
    private volatile boolean inProgress;

    private FileEditManager fileEditManager;

    private Object lock = new Object();

    public BackupThread(FileEditManager fileEditManager) {
        super("Backup");
        this.fileEditManager = fileEditManager;

        setDaemon(true);

        doBackup = Rflow.settings().getValue(Settings.AUTO_BACKUP);
        wait = Rflow.settings().getValue(Settings.AUTO_BACKUP_INTERVAL) * 1000;

        Rflow.settings().addEventHandler(this);
    }

    @Override
    public void run() {
        while (true) {
            boolean backup;
            synchronized (lock) {
                try {
                    // Returns after wait milliseconds or on notification. An interrupt is
                    // swallowed, so the loop simply goes on.
                    lock.wait(wait);
                } catch (InterruptedException e) {
                    // Do nothing
                }
                // Decided and published under the lock. A concurrent pause() either stops this
                // pass or takes the lock afterwards and sees inProgress set, so it waits.
                backup = doBackup && pause < 1;
                inProgress = backup;
            }

            if (backup) {
                try {
                    for (FileEdit fileEdit : fileEditManager.getFileEdits()) {
                        try {
                            if (fileEdit instanceof FlowModel) {
                                FlowModel flowModel = (FlowModel) fileEdit;
                                if (flowModel.isDirtyForBackup()) {
                                    try {
                                        // true stores the backup in the temporary folder. If the
                                        // model changes while it is being written, the failure
                                        // leaves it dirty for backup, so the next pass tries
                                        // again.
                                        FlowBackupManager.backupCurrentFlow(flowModel, true);
                                    } catch (ConcurrentModificationException ignore) {
                                        // ignore
                                    }
                                }
                            } else {
                                if (fileEdit.noSave()) {
                                    FileEditFiles.getInstance().backup(fileEdit);
                                } else {
                                    FileEditBackups.getInstance().backup(fileEdit);
                                }
                            }
                        } catch (Exception ex) {
                            // Caught per edit, so one failing edit does not stop the others from
                            // being backed up.
                            LOGGER.log(Level.SEVERE, "Failed to backup flow file.", ex);
                        }
                    }
                } finally {
                    // Cleared in finally, so pause() stops polling even when a pass ends with an
                    // exception.
                    inProgress = false;
                }
            }
        }
    }

    public void doBackup() {
        synchronized (lock) {
            // Only wakes the loop early; the loop still backs up only if backups are enabled and
            // the counter is zero.
            lock.notifyAll();
        }
    }

    public void restart() {
        // Never drops below zero, so an unmatched restart() has no effect.
        if (pause > 0) {
            pause--;
        }
    }

    public void pause() {
        synchronized (lock) {
            pause++;
        }
        // Polls every 100 ms until the current pass ends; interrupts are ignored.
        while (inProgress) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
                // Do nothing
            }
        }
    }

    @Override
    public void valueChanged(ValueChangeEvent event) {
        if (Settings.AUTO_BACKUP.equals(event.getKey())) {
            // The new values are read on the next wake; a changed interval takes effect only after
            // the wait in progress has ended.
            doBackup = Rflow.settings().getValue(Settings.AUTO_BACKUP);
        } else if (Settings.AUTO_BACKUP_INTERVAL.equals(event.getKey())) {
            wait = Rflow.settings().getValue(Settings.AUTO_BACKUP_INTERVAL) * 1000;
        }
    }

}
