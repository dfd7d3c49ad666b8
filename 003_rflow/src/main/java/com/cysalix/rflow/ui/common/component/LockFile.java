/*
 * Claims a single lock file with an exclusive OS file lock and uses it to mark a directory as
 * taken. A LockFile keeps its FileLock and stream, so repeated lock calls return the same lock,
 * and release frees both and deletes the file. getDirWithLock picks the first newly created
 * numbered subdirectory whose lock file it can lock.
 */
package com.cysalix.rflow.ui.common.component;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.commons.io.FileUtils;

public class LockFile {
    public static final String LOCK_FILE = ".lock";

    private File file;
    private FileOutputStream lockFileStream;
    private FileLock fileLock;

    public LockFile(File f) {
        file = f;
    }

    public File getFile() {
        return file;
    }

    /**
     * Returns null instead of throwing when another holder has the lock or the file or its
     * directory cannot be created; an OverlappingFileLockException for a lock already held in this
     * JVM is also caught.
     */
    public FileLock tryLock() {
        if (fileLock != null) {
            return fileLock;
        }

        try {
            FileUtils.forceMkdir(file.getParentFile());
            lockFileStream = new FileOutputStream(file, true);
            fileLock = lockFileStream.getChannel().tryLock();
            return fileLock;
        }
        catch (Exception e) {
            // 잠금 실패 or 파일 생성 실패
            return null;
        }
    }

    /**
     * Unlike tryLock, this blocks until the lock is granted and passes I/O errors on to the
     * caller.
     */
    public FileLock lock() throws IOException {
        if (fileLock != null) {
            return fileLock;
        }

        FileUtils.forceMkdir(file.getParentFile());
        lockFileStream = new FileOutputStream(file, true);
        fileLock = lockFileStream.getChannel().lock();
        return fileLock;
    }

    /**
     * Probes through a separate stream and releases the lock at once, so no lock stays held and
     * this object's own lock is left unchanged.
     */
    public boolean canObtainLock() {
        try {
            FileOutputStream fos = new FileOutputStream(file, true);
            FileChannel fc = fos.getChannel();
            try {
                FileLock lock = fc.tryLock();
                if (lock == null) {
                    return false;
                }
                lock.release();
            }
            finally {
                fc.close();
                fos.close();
            }
            return true;
        }
        catch (Exception e) {
            // 잠금 실패 or 파일 생성 실패
            return false;
        }
    }

    /**
     * Releases, closes and deletes in that order; I/O errors from release or close are ignored,
     * and the file is deleted even if they fail.
     */
    public void release() {
        if (fileLock != null) {
            try {
                fileLock.release();
                fileLock = null;
            }
            catch (IOException e) {
            }
        }
        if (lockFileStream != null) {
            try {
                lockFileStream.close();
                lockFileStream = null;
            }
            catch (IOException e) {
            }
        }
        FileUtils.deleteQuietly(file);
    }

    public static LockFile createLockFile(File dir) {
        return new LockFile(new File(dir, LOCK_FILE));
    }

    /**
     * Tries dir/name1 through dir/name2000 and uses only a directory that did not exist and was
     * just created; with project1 present it moves to project2. The returned LockFile still holds
     * its lock.
     */
    public static LockFile getDirWithLock(File dir, String name) {
        int i = 1;
        File f = new File(dir, name + i);
        do {
            if (!f.exists() && f.mkdirs()) {
                LockFile file = new LockFile(new File(f, LOCK_FILE));
                FileLock lock = file.tryLock();
                if (lock != null) {
                    return file;
                }
            }
            i++;
            f = new File(dir, name + i);
        }
        while (i <= 2000);

        throw new RuntimeException("Failed to create folder for new project");
    }
}
