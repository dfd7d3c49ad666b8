/*
 * Daemon thread that tidies the log directory once per run. It first takes an exclusive lock on a
 * "lock" file so that only the lock holder cleans up. It then walks the files from the newest name
 * to the oldest, compressing some and deleting those past a count or size budget. A ".log" is
 * gzipped alone, or zipped with its non-empty "_r.log" companion, through a ".tmp" name that is
 * renamed only after the source is deleted. Files whose ".lck" is still locked, and the current
 * session's log, are left untouched.
 */
package com.cysalix.rflow.core.base;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * ログファイル処理用Thread
 *
 */
public class LogThread extends Thread {
    private static final Logger LOGGER = Logger
            .getLogger(LogThread.class.getName());

    /**
     * 圧縮対象のサイズ
     * （不要なものを削除するため）
     */
    private long logSizeLimit;
    private static final DateFileSorter sorter = new DateFileSorter();

    private static final String LOCKFILE = "lock";

    /**
     * Kept open while lockFileLock is held, because closing the channel would release the lock.
     */
    private FileOutputStream lockFileStream;
    private FileLock lockFileLock;

    /**
     * コンストラクタ
     */
    public LogThread() {
    	super("Log Thread");
        setDaemon(true);
        // 10MBまで
        logSizeLimit = 10 * 1024 * 1024;
    }

    /**
     * ログファイルかどうか？
     *
     * @param file チェック対象ファイル
     * @return 結果
     */
    private boolean isLogFile(File file) {
        // Any existing non-directory counts, whatever its extension; compressFile later skips
        // names that do not end in ".log".
        return file.exists() && !file.isDirectory();
    }

    /**
     * 動作メイン <br />
     *
     * 1)古いファイルを圧縮する
     * 2)ファイル数によってはファイルを削除する
     */
    @Override
    public void run() {
        final File logDir = UserFolder.getLogDir();
        final File lockFile = new File(logDir, LOCKFILE);
        if (!lockFile.exists()) {
            // If the lock file cannot be created, the run ends without any cleanup.
            try {
                FileUtils.touch(lockFile);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                return;
            }
        }

        if (lockFileLock == null) {
        	lockFileLock = obtainLock(lockFile);
        }
        // If another process holds the lock, obtainLock returns null and cleanup is skipped for
        // this run.
        if (lockFileLock != null && logDir.exists()) {
        	compressAndClean(logDir);
        }
        close();
    }

    /**
     * ファイルロックなどをクローズするメソッド
     */
    public void close() {
    	if (lockFileLock != null) {
    		try {
    			lockFileLock.release();
    		} catch (final IOException e) {
    		}
    	}
    	if (lockFileStream != null) {
    		try {
    			lockFileStream.close();
    		} catch (final IOException e) {
    		}
    	}
    	// run also calls this; interrupting the current thread there only sets its interrupt flag.
    	interrupt();
    }

    /**
     * 圧縮と削除を行うメソッド
     *
     * @param logDir ログディレクトリ
     */
    private void compressAndClean(File logDir) {
        File[] files = logDir.listFiles();
        // Sorting names in ascending order and then iterating from the end visits the newest files
        // first, because names start with the FILE_DATE_FORMAT timestamp; the files kept are
        // therefore the most recent ones.
        Arrays.sort(files, sorter);
        long size = 0;
        int count = 0;
        for (int i = files.length - 1; i >= 0; i--) {
            File file = files[i];
            if (!isLogFile(file)) {
                continue;
            }
            // The current session's log is still being written, so it is neither compressed nor
            // counted.
            if (file.equals(LogManager.getInstance().getLogFile())) {
                continue;
            }
            // An "_r.log" whose ".log" partner still exists is skipped here, because it is
            // archived with that partner. One whose partner is gone falls through and is gzipped
            // on its own, since its name also ends in ".log".
            if (file.getName().endsWith("_r.log")) {
                String name = file.getName();
                if (new File(file.getParentFile(), name.substring(0, name.length() - "_r.log".length()) + ".log").exists()) {
                    continue;
                }
            }

            // Once 31 files have been kept, or the running total already exceeds the limit, each
            // older file is deleted. The limit is checked before this file's length is added, so
            // the file that crosses the limit is still kept.
            if (++count > 31 || size > logSizeLimit) {
                FileUtils.deleteQuietly(file);
                continue;
            }
            compressFile(file);

            size += file.length();
        }
    }

    /**
     * ロックファイルをチェックするメソッド <br />
     *
     * ディレクトリ直下に.lckがある場合はそれをチェックする。
     *
     * @param file ファイル
     * @return ロックファイルの状態
     */
    private boolean checkLockFile(File file) {
        // A FileHandler keeps "<name>.lck" beside a log it has open. If that lock is held, the log
        // is in use and false is returned; an unlocked, stale ".lck" is deleted.
        File chkFile = new File(file.getParentFile(), file.getName() + ".lck");
        if (!chkFile.exists()) {
            return true;
        }

        if (canObtainLock(chkFile)) {
            // ロックが取れるので、削除して大丈夫
            FileUtils.deleteQuietly(chkFile);
            return true;
        } else {
            return false;
        }
    }

    /**
     * ファイルを圧縮する
     *
     * @param logFile ログファイル
     */
    private void compressFile(File logFile) {
        if (!logFile.getName().endsWith(LogManager.LOG_SUFFIX)) {
            return;
        }

        File rProcessLogFile = new File(logFile.getParentFile(),
                FilenameUtils.removeExtension(logFile.getName())
                        + LogManager.R_PROCESS_LOG_SUFFIX);

        // An empty R log is deleted, and the ".log" is then gzipped alone.
        if (!rProcessLogFile.exists()) {
            rProcessLogFile = null;
        } else if (rProcessLogFile.length() == 0) {
            FileUtils.deleteQuietly(rProcessLogFile);
            rProcessLogFile = null;
        }

        // A log that is still open is left for a later run. If only the R log is locked, the
        // ".log" is gzipped alone and the R log stays in place.
        if (!checkLockFile(logFile)) {
        	return;
        }

        if (rProcessLogFile != null && !checkLockFile(rProcessLogFile)) {
        	rProcessLogFile = null;
        }

        // Captured before reading so the archive keeps the log's original time, which
        // DateFileSorter uses to break ties between equal names.
        final long lastModified = logFile.lastModified();
        try {
            if (rProcessLogFile == null) {
                File gzFile = new File(logFile.getParentFile(),
                        FilenameUtils.removeExtension(logFile.getName())
                                + ".gz.tmp");
                try (final OutputStreamWriter writer = new OutputStreamWriter(
                        new GZIPOutputStream(
                                new FileOutputStream(gzFile)),
                        StandardCharsets.UTF_8)) {
                    try (InputStreamReader reader = new InputStreamReader(
                            new BufferedInputStream(new FileInputStream(logFile)),
                            StandardCharsets.UTF_8
                            )) {
                        final char[] buff = new char[1024];
                        // Both sides use UTF-8, matching the charset LogManager writes with, and
                        // characters are copied in blocks of 1024.
                        for (int n = 0; (n = reader.read(buff)) >= 0;) {
                            writer.write(buff, 0, n);
                        }
                    }
                }
                gzFile.setLastModified(lastModified);
                // ".tmp" is stripped only after the source is deleted, so "X.gz.tmp" becomes
                // "X.gz". If the delete fails, the temporary archive is removed and the log is
                // retried on the next run.
                if (logFile.delete()) {
                    if (!gzFile.renameTo(new File(gzFile.getParentFile(),
                            FilenameUtils.removeExtension(gzFile.getName())))) {
                        LOGGER.warning("Failed to rename .gz.tmp to .gz");
                    }
                } else {
                    FileUtils.deleteQuietly(gzFile);
                }
            } else {
                File zipFile = new File(logFile.getParentFile(),
                        FilenameUtils.removeExtension(logFile.getName())
                                + ".zip.tmp");
                try (final ZipOutputStream writer = new ZipOutputStream(
                        new BufferedOutputStream(new FileOutputStream(zipFile)))) {
                    final byte[] buff = new byte[2048];
                    // Each entry keeps its plain file name, so "X.zip" holds "X.log" and
                    // "X_r.log".
                    for (File file : new File[] { logFile, rProcessLogFile }) {
                        writer.putNextEntry(new ZipEntry(file.getName()));
                        try (InputStream reader = new BufferedInputStream(
                                new FileInputStream(file))) {
                            int n;
                            while ((n = reader.read(buff)) > 0) {
                                writer.write(buff, 0, n);
                            }
                        }
                        writer.closeEntry();
                    }
                }
                zipFile.setLastModified(lastModified);
                if (logFile.delete()) {
                    // The R log is removed only once the main log's delete has succeeded.
                    rProcessLogFile.delete();
                    if (!zipFile.renameTo(new File(zipFile.getParentFile(),
                            FilenameUtils.removeExtension(zipFile.getName())))) {
                        LOGGER.warning("Failed to rename .zip.tmp to .zip");
                    }
                } else {
                    FileUtils.deleteQuietly(zipFile);
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to compress log file.", e);
        }
    }

    /**
     * ロックを取得する
     *
     * @param logFile ロック対象ファイル
     * @return ファイルロック
     */
    private FileLock obtainLock(File logFile) {
        try {
            if (lockFileStream != null) {
            	lockFileStream.close();
            }
            lockFileStream = new FileOutputStream(logFile, true);
            // tryLock returns null when another process holds the lock. The stream stays in
            // lockFileStream so the lock lasts until close. Exceptions, such as an overlapping
            // lock inside the same JVM, also give null.
            return lockFileStream.getChannel().tryLock();
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Opens the file in append mode so it is not truncated, then takes and immediately releases a
     * lock; any exception is treated as meaning the file is locked.
     */
    private boolean canObtainLock(File logFile) {
        try {
            final FileOutputStream os = new FileOutputStream(logFile, true);
            final FileChannel channel = os.getChannel();
            try {
                final FileLock lock = channel.tryLock();
                if (lock == null) {
                    return false;
                }
                lock.release();
            } finally {
                channel.close();
                os.close();
            }
            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * ファイル名順（同名の場合は更新日時順）にソート
     *
     */
    private static class DateFileSorter implements Comparator<File> {
        /**
         * Names from one listFiles call are unique, so the lastModified branch only decides ties
         * between equal names, and it returns 1 instead of 0 when the times are equal.
         */
        @Override
        public int compare(File a, File b) {
            final String aStr = a.getName();
            final String bStr = b.getName();
            final int r = aStr.compareTo(bStr);
            if (r != 0) {
                return r;
            }
            if (a.lastModified() < b.lastModified()) {
                return -1;
            }
            return 1;
        }
    }
}
