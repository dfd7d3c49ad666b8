/*
 * A single shared instance tracks which FileEdits are loaded and forwards every loaded edit's
 * state events to its own listeners. load adds a protector and, the first time, registers the
 * manager as the edit's handler and sends the load notice. unload removes a protector and unloads
 * the edit once none remain, or at once when the protector is null. It also owns the project
 * session. The current project is recorded on project start, a session save is requested with a
 * delay whenever the session is set, and on project end the save runs immediately before every
 * remaining edit is unloaded.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.ui.common.component.DelayedExecutor;
import com.cysalix.rflow.ui.common.event.EventSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ファイル編集クラスの状態を管理します
 *
 */
public class FileEditManager implements RflowEventHandler, FileEditEventHandler {
    private static final Logger LOGGER = Logger.getLogger(FileEditManager.class.getName());

    /**
     * Synchronized list; each edit's own lock guards load and unload of that edit, while the list
     * is shared between edits and guards its own access.
     */
    private List<FileEdit> fileEdits = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by setProjectSession or loadProjectSession, and read later by the SaveProjectSession
     * task. It becomes null when loading fails.
     */
    private ProjectSession projectSession;

    /**
     * プロジェクトセッションの保存を遅延実行するエグゼキュータ
     */
    private DelayedExecutor saveProjectSessionExecutor;

    private EventSupport<FileEditEvent, FileEditEventHandler> eventSupport = new EventSupport<>();

    /**
     * Non-null only from project start to project end. Session saving and loading both do nothing
     * while it is null.
     */
    private Project currentProject;

    /**
     * FileEditManagerのシングルトンインスタンス
     */
    private static final FileEditManager instance = new FileEditManager();

    /**
     * コンストラクタ
     * <p>
     * Rflowアプリケーションイベントをハンドルします
     */
    private FileEditManager() {
        // The instance is created when the class initialises, so registration happens once, on
        // first use of the class.
        Rflow.getInstance().addRflowEventHandler(this);
    }

    /**
     * {@link FileEditManager}のインスタンスを取得します
     *
     * @return {@link FileEditManager}インスタンス
     */
    public static FileEditManager getInstance() {
        return instance;
    }

    /**
     * ファイル編集クラスを監視対象としてロードします
     * <p>
     * すでにロードされている場合は保護の追加のみ行います
     *
     * @param fileEdit ファイル編集
     * @param protector ファイル編集をアンロードから防止するオブジェクト
     */
    public void load(FileEdit fileEdit, Object protector) {
        if (fileEdit == null) {
            return;
        }

        // The edit's own lock makes load and unload of the same edit run one at a time. The
        // protector is recorded before the loaded check, so a second caller on an already-loaded
        // edit only adds its protection.
        ReentrantLock lock = fileEdit.getLock();
        lock.lock();
        try {
            fileEdit.protect(protector);
            if (fileEdits.contains(fileEdit)) {
                // すでにロードされている
                return;
            }

            fileEdits.add(fileEdit);
            // The manager is registered before the load notice is dispatched, so its own listeners
            // receive that notice through fileEditStateChanged.
            fileEdit.addFileEditEventHandler(this);
            fileEdit.loadFileEdit();

            // ロードを通知
            fileEdit.dispatchFileEditEvent(0);
        } finally {
            lock.unlock();
        }
    }

    /**
     * ファイル編集クラスのロードを解除し監視対象から取り除きます
     * <p>
     * ロードされていない場合は何も行いません
     *
     * @param fileEdit ファイル編集
     * @param protector ファイル編集をアンロードから防止しているオブジェクト
     */
    public void unload(FileEdit fileEdit, Object protector) {
        // An edit that is not in the list returns before the lock is taken.
        if (fileEdit == null || !fileEdits.contains(fileEdit)) {
            return;
        }

        ReentrantLock lock = fileEdit.getLock();
        lock.lock();
        try {
            // A null protector skips the protection check and forces the unload. Otherwise the
            // edit stays loaded while any protector remains: with protectors A and B, unload(A)
            // returns and unload(B) unloads.
            if (protector != null) {
                fileEdit.unprotect(protector);
                if (fileEdit.isProtected()) {
                    return;
                }
            }
            fileEdits.remove(fileEdit);
            // The flag passed to unloadFileEdit comes from the project's new-project save mode.
            fileEdit.unloadFileEdit(Rflow.project().isNewProjectSaveMode());
            fileEdit.setDirty(false);

            // アンロードを通知
            fileEdit.dispatchFileEditEvent(1);
            // The handler is removed last, so the unload notice and any event raised by setDirty
            // still reach this manager's listeners.
            fileEdit.removeFileEditEventHandler(this);
        } finally {
            lock.unlock();
        }
    }

    /**
     * ロードされている現在のファイル編集クラスを取得します
     *
     * @return ファイル編集クラスリスト
     */
    public List<FileEdit> getFileEdits() {
        // A copy is returned so callers can iterate while edits are loaded or unloaded.
        return new ArrayList<>(fileEdits);
    }

    /**
     * ロードされているFlowModelクラスを取得します
     *
     * @return FlowModelクラスのリスト
     */
    public List<FlowModel> getFlowModels() {
        List<FlowModel> models = new ArrayList<>();
        for (FileEdit fileEdit : getFileEdits()) {
            if (fileEdit instanceof FlowModel) {
                models.add((FlowModel) fileEdit);
            }
        }
        return models;
    }

    /**
     * プロジェクトセッションを保存するクラス
     *
     */
    private class SaveProjectSession implements Runnable {

        /*
         * (非 Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            try {
                // Both fields are checked when the task runs rather than when it is requested,
                // because a delayed run can happen after they have changed.
                if (projectSession != null && currentProject != null) {
                    projectSession.save(currentProject);
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to save project session", e);
            }
        }

    }

    /**
     * 現在のプロジェクトセッションを取得します
     *
     * @return プロジェクトセッション
     */
    public ProjectSession getProjectSession() {
        return projectSession;
    }

    /**
     * 現在のプロジェクトセッションを設定します
     *
     * @param projectSession プロジェクトセッション
     */
    public void setProjectSession(ProjectSession projectSession) {
        this.projectSession = projectSession;

        // Setting a session before any project has started only stores it.
        if (this.currentProject != null) {
            saveProjectSession(false);
        }
    }

    /**
     * プロジェクトセッションの保存を要求します
     * <p>
     * セッション設定時およびプロジェクト終了時に呼ばれます
     *
     * @param immediate 遅延させず即時実行する場合true
     */
    private void saveProjectSession(boolean immediate) {
        if (this.saveProjectSessionExecutor == null) {
            // The executor is created once, on first use. Passing true to requestAction asks for
            // the save without waiting for the 1000 delay.
            this.saveProjectSessionExecutor = new DelayedExecutor(new SaveProjectSession(), 1000);
        }
        this.saveProjectSessionExecutor.requestAction(immediate);
    }

    /**
     * プロジェクトセッションをロードします
     * <p>
     * プロジェクトセッションを設定に従い復旧します
     * 未保存のファイルが存在する場合は復旧を強制します
     *
     * @param restore trueの場合は設定に関わらず復旧します
     */
    public void loadProjectSession(Boolean restore) {
        if (this.currentProject == null) {
            return;
        }

        // 復旧は以下の場合のみ行う
        // - 設定がONになっている
        // - restoreがtrue
        // - 保存されていないファイル編集が存在する
        if (!Rflow.settings().getValue(Settings.RESTORE_SESSION)
                && (restore == null || !restore)
                && !FileEditBackups.getInstance().hasBackup()) {
            return;
        }

        try {
            // The loaded session replaces the current one, is handed to the main view, and is then
            // passed to FileEditFiles cleanup. An IOException sets the session to null, so later
            // saves do nothing until a session is set again.
            this.projectSession = ProjectSession.load(this.currentProject);

            Rflow.mainView().loadProjectSession(this.projectSession, restore);
            FileEditFiles.getInstance().cleanup(this.projectSession);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to load project session", e);
            this.projectSession = null;
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.cysalix.rflow.core.base.RflowEventHandler#rflowWillShutdown()
     */
    @Override
    public void rflowWillShutdown() {
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.cysalix.rflow.core.base.RflowEventHandler#rflowProjectDidStart()
     */
    @Override
    public void rflowProjectDidStart() {
        this.currentProject = Rflow.project();
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.RflowEventHandler#rflowProjectWillEnd()
     */
    @Override
    public void rflowProjectWillEnd() {
        // The save is requested before currentProject is cleared, because the save task skips when
        // that field is null.
        saveProjectSession(true);

        this.currentProject = null;

        // まだ残っているファイル編集をすべてクローズする
        for (FileEdit fileEdit : getFileEdits()) {
            // A null protector forces the unload whatever protectors are held. Iterating over a
            // copy lets unload remove edits from the list safely.
            unload(fileEdit, null);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.ui.common.event.EventSupport#addEventHandler
     */
    public void addEventHandler(FileEditEventHandler eventHandler) {
        eventSupport.addEventHandler(eventHandler);
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.ui.common.event.EventSupport#removeEventHandler
     */
    public void removeEventHandler(FileEditEventHandler eventHandler) {
        eventSupport.removeEventHandler(eventHandler);
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.ui.common.event.EventSupport#dispatchEvent
     */
    public void dispatchEvent(FileEditEvent event) {
        eventSupport.dispatchEvent(event);
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.FileEditEventHandler#
     * fileEditStateChanged(com.cysalix.rflow.core.base.FileEditEvent)
     */
    @Override
    public void fileEditStateChanged(FileEditEvent event) {
        // Every loaded edit has this manager as a handler, so their events are re-dispatched here
        // to the manager's own listeners.
        dispatchEvent(event);
    }
}
