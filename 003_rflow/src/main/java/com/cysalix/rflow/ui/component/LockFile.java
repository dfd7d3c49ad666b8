package com.cysalix.rflow.ui.component;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.commons.io.FileUtils;

/**
 * Exclusive lock on a file, held until release; the lock and its stream stay open for that whole
 * time.
 */
public class LockFile {
	public static final String LOCK_FILE = ".lock";

	private File file;

	private FileOutputStream lockFileStream;
	private FileLock fileLock;

	public LockFile(File file) {
		this.file = file;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Try lock and return the lock, null if the file cannot be locked
	 * 
	 * @return
	 */
	public FileLock tryLock() {
		// Repeated calls return the held lock rather than locking again, which would throw on the
		// same channel.
		if (this.fileLock != null) {
			return this.fileLock;
		}

		try {
			FileUtils.forceMkdir(this.file.getParentFile());
			// Append mode so opening the stream never truncates an existing lock file.
			this.lockFileStream = new FileOutputStream(this.file, true);

			this.fileLock = this.lockFileStream.getChannel().tryLock();
			return this.fileLock;
		} 
		catch (Exception e) {
			// A failed attempt can leave lockFileStream open until release is called.
			return null;
		}
	}

	/**
	 * Lock the file, blocking until the lock is obtained
	 * 
	 * @return
	 */
	public FileLock lock() throws IOException {
		if (this.fileLock != null) {
			return this.fileLock;
		}

		FileUtils.forceMkdir(this.file.getParentFile());
		this.lockFileStream = new FileOutputStream(this.file, true);

		this.fileLock = this.lockFileStream.getChannel().lock();
		return this.fileLock;
	}

	/**
	 * If lock the file and then release immediately
	 * 
	 * @return true if the lock can be obtained but then released immediately
	 */
	public boolean canObtainLock() {
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(this.file, true);
			FileChannel fileChannel = fileOutputStream.getChannel();
			try {
				// try obtain the lock from this file channel
				FileLock fl = fileChannel.tryLock();
				if (fl == null) {
					return false;
				}
				fl.release();
			}
			finally {
				fileChannel.close();
				fileOutputStream.close();
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Release the lock
	 */
	public void release() {
		if (this.fileLock != null) {
			try {
				this.fileLock.release();
				this.fileLock = null;
			}
			catch (IOException e) {
				// do nothing
			}
		}

		if (this.lockFileStream != null) {
			try {
				this.lockFileStream.close();
				this.lockFileStream = null;
			}
			catch (IOException e) {
				// do nothing
			}
		}

		// The lock file is deleted even if releasing or closing failed.
		FileUtils.deleteQuietly(this.file);
	}

	public static LockFile createLockFile(File folder) {
		return new LockFile(new File(folder, LOCK_FILE));
	}

	/**
	 * Takes the first of prefix1 to prefix2000 that does not exist yet and can be created and
	 * locked; throws when none can.
	 */
	public static LockFile getDirWithLock(File parent, String prefix) {
		File dir = new File(parent, prefix + 1);
		LockFile lf = null;
		for (int i = 1; i <= 2000; i++, dir = new File(parent, prefix + i)) {
			if (dir.exists()) {
				continue;
			}
			if (dir.mkdirs()) {
				lf = new LockFile(new File(dir, LockFile.LOCK_FILE));
				FileLock lock = lf.tryLock();
				if (lock != null) {
					return lf;
				}
			}
		}

		throw new RuntimeException("Failed to create folder for new project");
	}

}
