/*
 * Contract for an object backed by a file that can be edited, saved and backed up. Implementers
 * supply the name, the file, the save logic and a FileEditSupport. Most default methods hand dirty
 * flags, protection keys, the lock, modification tracking, load state and listeners to that
 * support object, so getFileEditSupport must return the same instance on every call for that state
 * to persist.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.core.app.file.FileUtility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public interface FileEdit {
	String getFileEditName();
	File getFile();
	default boolean isDirty() { return getFileEditSupport().isDirty(); }
	default void setDirty(boolean newDirty) { getFileEditSupport().setDirty(newDirty); }

	default boolean isDirtyForBackup() { return getFileEditSupport().isDirtyForBackup(); }
	default void setDirtyForBackup(boolean newDirty) { getFileEditSupport().setDirtyForBackup(newDirty); }
	
	default boolean canBackup() { return true; }
	default boolean noSave() { return false; }
	
	FileEditSupport getFileEditSupport();

	default String getFileEditID() { return getFileEditSupport().getFileEditID(); }

	/**
	 * Protection is keyed by object; getProtectCount counts the keys that getProtectKeys reports.
	 */
	default void protect(Object obj) {
		getFileEditSupport().protect(obj);
	}

	default void unprotect(Object obj) {
		getFileEditSupport().unprotect(obj);
	}

	default boolean isProtected() {
		return getFileEditSupport().isProtected();
	}

	default Set<?> getProtectKeys() {
		return getFileEditSupport().getProtectKeys();
	}

	default ReentrantLock getLock() {
		return getFileEditSupport().getLock();
	}

	default void updateLastModified() {
		getFileEditSupport().updateLastModified();
	}

	default boolean hasLastModifiedChanged() {
		return getFileEditSupport().hasLastModifiedChanged();
	}

	default boolean isLoaded() {
		return getFileEditSupport().isLoaded();
	}

	void clearEdit();

	default void loadFileEdit() {
		getFileEditSupport().loadFileEdit();
	}

	default void unloadFileEdit(boolean force) {
		getFileEditSupport().unloadFileEdit(force);
	}

	void save(Path saveDir) throws IOException;
	void saveBackup(Path backupDir) throws IOException;

	default void addFileEditEventHandler(FileEditEventHandler handler) {
		getFileEditSupport().addFileEditEventHandler(handler);
	}

	default void removeFileEditEventHandler(FileEditEventHandler handler) {
		getFileEditSupport().removeFileEditEventHandler(handler);
	}

	default void dispatchFileEditEvent(int state) {
		getFileEditSupport().dispatchFileEditEvent(state);
	}

	/**
	 * FileUtility.safeSave receives save as a callback taking a temporary directory; the dirty
	 * flag is cleared and the backup removed only after it returns, so an IOException leaves both
	 * as they were.
	 */
	default void safeSave(Path saveDir, Path backupDir) throws IOException {
		FileUtility.safeSave(saveDir, backupDir, tempDir -> save(tempDir));
		setDirty(false);
		FileEditBackups.getInstance().removeBackup(this);
	}

	default int getProtectCount() {
		return getProtectKeys().size();
	}

	/**
	 * Views are not opened automatically unless an implementer overrides this.
	 */
	default boolean autoOpenView() { return false; }
	
}
