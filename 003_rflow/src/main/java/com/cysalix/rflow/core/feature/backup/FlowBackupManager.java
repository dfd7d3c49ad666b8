/*
 * Manages zipped backups of flow models in two folders: a permanent one under the flow data
 * directory and a temporary one under the user temp directory. backupCurrentFlow writes the model
 * through a .tmp file to its backup file. It then zips that file as default.rflow into a zip named
 * after the current time and prunes the target folder by total size; the temporary folder also
 * keeps only one zip per five-minute slot. Tags for protected permanent backups are stored in a
 * tab-separated config file in the permanent folder. Folder operations take the LockFile of the
 * permanent folder, and changes fire BackupChangedEvent.
 */
package com.cysalix.rflow.core.feature.backup;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.file.ZipFileUtility;
import com.cysalix.rflow.core.base.FileEditManager;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.flow.ElementWriter;
import com.cysalix.rflow.core.flow.FlowDataWriter;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.GraphWriter;
import com.cysalix.rflow.core.util.ReadException;
import com.cysalix.rflow.ui.common.component.LockFile;
import com.cysalix.rflow.ui.common.event.EventManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FlowBackupManager {
    private static final Logger LOGGER = Logger.getLogger(FlowBackupManager.class
            .getName());

    /**
     * The fields are fixed width and run from year down to millisecond, so sorting zip names by
     * string order also sorts them by time.
     */
    public static final DateFormat DATEFORMAT = new SimpleDateFormat(
            "yyyyMMdd_HHmmss_SSS");

    public static final String DEFAULT_RFLOW = "default.rflow";

    private static final String CONFIG = "config";

    /**
     * Sorts by reverse name order, so zips named with DATEFORMAT come newest first. The pruning
     * loops depend on this to keep the most recent backups.
     */
    private static class FileSorter implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            return o1.getName().compareTo(o2.getName()) * -1;
        }
    }

    public static String getCurrentDateZip() {
        return DATEFORMAT.format(new java.util.Date()) + ".zip";
    }

    /**
     * Temporary entries resolve inside the temp backup folder, all others inside the permanent
     * one.
     */
    public static File getFile(FlowModel model, BackupEntry entry) throws IOException {
        return new File(entry.isTemporary() ? getTempBackupFolder(model) : getBackupFolder(model), entry.getFileName());
    }

    public static File getBackupFolder(FlowModel model) {
        return new File(model.getFlowDataDir(), "backup");
    }

    public static File getTempBackupFolder(FlowModel model) throws IOException {
        return new File(model.getUserFlowTempDir(), "backup");
    }

    /**
     * The lock is always built from the permanent folder, so one lock guards work on both folders.
     */
    public static LockFile getLockFile(FlowModel model) {
        return LockFile.createLockFile(getBackupFolder(model));
    }

    /**
     * Adds a new permanent zip, which sorts first as the newest, then prunes older untagged zips
     * under the lock. The event fires after the lock is released.
     */
    public static synchronized void saveToBackup(FlowModel model, File f) throws IOException {

        LockFile lock = getLockFile(model);
        lock.lock();
        try {
            File backupFolder = getBackupFolder(model);
            ZipFileUtility.saveSingleFileToZip(
                    f, new File(backupFolder, getCurrentDateZip()), DEFAULT_RFLOW);

            int limit = Rflow.settings().getValue(Settings.BACKUP_SIZE);
            // The setting is multiplied by 1024 and compared against file lengths in bytes, so a
            // setting of 500 allows 512000 bytes.
            limit = 1024 * limit;

            File[] files = getBackupFiles(backupFolder);

            // backup limit
            long sum = 0;
            Map<String, String> config = readConfig(model);
            // Walks newest first and adds up sizes. Once the sum is past the limit, every older
            // zip without a config tag is deleted; tagged zips are kept and not counted. With a
            // limit of 1000 and sizes 600, 600 and 300, the sum reaches 1200 after two files and
            // the third is deleted.
            for (File file : files) {
                if (file.isFile() && !file.getName().equals(CONFIG)) {
                    if (sum > limit) {
                        if (!config.containsKey(file.getName())) {
                            FileUtils.deleteQuietly(file);
                        }
                    } else {
                        sum += file.length();
                    }
                }
            }
        } finally {
            lock.release();
        }

        fireBackupChangedEvent();
    }

    private static synchronized void saveToTempBackup(FlowModel model, File f) throws IOException {

        LockFile lock = getLockFile(model);
        lock.lock();
        try {
            File backupFolder = getTempBackupFolder(model);
            File newBackup = new File(backupFolder, getCurrentDateZip());
            ZipFileUtility.saveSingleFileToZip(f, newBackup, DEFAULT_RFLOW);

            // Length of the thinning slot: of the temporary zips that fall in one five-minute
            // slot, only the newly saved one survives.
            int unitMinutes = 5;

            // date of the just saved backup
            Calendar backupCalendar;
            try {
                backupCalendar = getCalendar(newBackup);
                // Truncates the time to its slot, so 10:07:42.500 becomes 10:05:00.000 on the same
                // day.
                toUnitTime(backupCalendar, unitMinutes);
            } catch (ParseException ex) {
                LOGGER.log(Level.SEVERE, "Invalid back file name.", ex);
                // An unparseable name for the new zip skips pruning and the event. The finally
                // block still releases the lock.
                return;
            }

            int limit = Rflow.settings().getValue(Settings.BACKUP_SIZE);
            limit = 1024 * limit;

            File[] files = getBackupFiles(backupFolder);

            // backup limit and remove the backup in the same time interval
            long sum = 0;
            // Walks newest first and skips the new zip. Older zips in its slot are deleted rather
            // than counted, and files with unparseable names are neither counted nor deleted. Once
            // the sum is past the limit, every remaining file is deleted, whatever its slot or
            // name.
            for (File file : files) {
                if (file.isFile() && !file.equals(newBackup)) {
                    if (sum > limit) {
                        FileUtils.deleteQuietly(file);
                    } else {
                        try {
                            Calendar fileCalendar = getCalendar(file);
                            toUnitTime(fileCalendar, unitMinutes);

                            if (backupCalendar.equals(fileCalendar)) {
                                // remove the backup that is in the same time interval
                                FileUtils.deleteQuietly(file);
                            } else {
                                sum += file.length();
                            }
                        } catch (ParseException ignore) {
                            // ignore the file
                        }

                    }
                }
            }
        } finally {
            lock.release();
        }

        fireBackupChangedEvent();
    }

    /**
     * Moves every temporary zip into the permanent folder under the same name. Files.move without
     * REPLACE_EXISTING fails when that name already exists there; such a failure is logged and the
     * other files still move. The event fires even when moves fail, and errors from locking are
     * only logged.
     */
    public static void moveTempBackups(FlowModel model) {
        try {
            LockFile lock = getLockFile(model);
            lock.lock();
            try {

                Path backupFolderPath = getBackupFolder(model).toPath();
                for (File file : getBackupFiles(getTempBackupFolder(model))) {
                    try {
                        Files.move(file.toPath(), backupFolderPath.resolve(file.getName()));
                    } catch (Exception ex) {
                        LOGGER.warning("Failed to move a temporary backup file.");
                    }
                }

            } finally {
                lock.release();
                fireBackupChangedEvent();
            }
        } catch (Exception ex) {
            LOGGER.warning("Failed to move temporary backup files.");
        }
    }

    public static File[] getBackupFiles(File backupFolder) {
        // listFiles gives null for a missing folder or an I/O error, and this method turns that
        // into an empty array.
        File[] files = backupFolder.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, new FileSorter());
        return files;
    }

    public static Date getDate(File backupFile) throws ParseException {
        return getDate(backupFile.getName());
    }

    public static Date getDate(String backupName) throws ParseException {
        String timeString = FilenameUtils.removeExtension(backupName);
        // Strips the extension and parses the name with DATEFORMAT. The ParseException thrown for
        // other names is how callers skip files such as the config file.
        return DATEFORMAT.parse(timeString);
    }

    private static Calendar getCalendar(File backupFile) throws ParseException {
        Calendar ret = new GregorianCalendar();
        ret.setTime(getDate(backupFile));
        return ret;
    }

    /**
     * Rounds the time down to the start of its unit-minute interval.
     */
    private static void toUnitTime(Calendar calendar, int unitMinutes) {
        // Only the minute and smaller fields change; with a unit of 5, minute 59 becomes 55 and
        // the hour and date stay the same.
        int minute = calendar.get(Calendar.MINUTE);
        calendar.set(Calendar.MINUTE, minute - minute % unitMinutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static synchronized void restoreFromBackupFile(FileEditManager fileEditManager,
            FlowModel model, File backupFile)
            throws IOException, ReadException {

        // change backup file path if temporary.
        boolean isTempBackup = FileUtility
                .isChild(Rflow.project().getTempDir(), backupFile);
        // A backup inside the project temp directory is first moved, replacing any file of the
        // same name, into a backuptemp folder under the flow data directory. It is then read from
        // there.
        if (isTempBackup) {
            Path dirPath = model.getFlowDataDir().toPath().resolve("backuptemp");
            if (!Files.exists(dirPath)) {
                Files.createDirectories(dirPath);
            }
            Path backupPath = dirPath.resolve(backupFile.getName());
            Files.move(backupFile.toPath(), backupPath, StandardCopyOption.REPLACE_EXISTING);
            backupFile = backupPath.toFile();
        }

        // set non dirty.
        model.setDirty(false);

        // unload current model
        model.setClearOnUnloadLock(true);
        // The clear-on-unload lock flag is set only for this unload and reset right after it.
        fileEditManager.unload(model, model);
        model.setClearOnUnloadLock(false);

        // read backup file.
        LockFile lock = getLockFile(model);
        lock.lock();
        try (ZipFile zipFile = new ZipFile(backupFile);) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Only a non-directory entry named default.rflow is read, as UTF-8, and opened
                // against the model's working file. A zip without such an entry reopens nothing.
                if (!entry.isDirectory() && DEFAULT_RFLOW.equals(entry.getName())) {
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(zipFile.getInputStream(entry), "UTF-8"));) {
                        FlowModel restoredModel = Rflow.getInstance().getActions()
                                .openFlowFile(reader, model.getWorkingFile(), false, null, false);

                        // set as new backup file.
                        restoredModel.setDirty(true);
                        // The restored model is left dirty but not marked dirty-after-restore.
                        restoredModel.setDirtyAfterRestore(false);
                    }
                }
            }
        } finally {
            lock.release();
        }

        // remove copied backup
        if (isTempBackup) {
            // Deletes the whole backuptemp folder, including any other files it holds.
            FileUtils.deleteQuietly(backupFile.getParentFile());
        }

        fireBackupChangedEvent();

    }

    /**
     * Returns temporary entries first and permanent ones after, each group newest first. Files
     * whose names fail to parse, such as config, are dropped. Permanent entries carry their tag
     * from the config file, and a name without a tag gets null.
     */
    public static synchronized List<BackupEntry> readEntries(FlowModel model) throws IOException {
        LockFile lock = getLockFile(model);
        lock.lock();
        try {
            Map<String, String> config = readConfig(model);

            File tempBackupFolder = getTempBackupFolder(model);
            File backupFolder = getBackupFolder(model);

            File[] tempFiles = getBackupFiles(tempBackupFolder);
            File[] files = getBackupFiles(backupFolder);

            List<BackupEntry> ret = new ArrayList<>();

            for (File file : tempFiles) {
                if (file.isFile()) {
                    try {
                        getDate(file);
                        ret.add(new BackupEntry(file.getName(), true));
                    } catch (Exception ignore) {
                        // ignore
                    }
                }
            }

            for (File file : files) {
                if (file.isFile()) {
                    String tag = config.get(file.getName());
                    try {
                        getDate(file);
                        ret.add(new BackupEntry(file.getName(), false, tag));
                    } catch (Exception ignore) {
                        // ignore
                    }
                }
            }
            return ret;
        } finally {
            lock.release();
        }
    }

    /**
     * Callers hold the lock. A missing file gives an empty map. Each line is split at its first
     * tab only, so a tag may itself contain tabs. Lines without a tab are ignored, and a later
     * line with the same name overwrites an earlier one. The line "a.zip" followed by a tab maps
     * a.zip to an empty but still protecting tag.
     */
    private static Map<String, String> readConfig(FlowModel model) throws IOException {
        Map<String, String> ret = new HashMap<>();
        File configFile = new File(getBackupFolder(model), CONFIG);
        if (!configFile.exists()) {
            return ret;
        }
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(configFile), "UTF-8"));
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                String[] array = line.split("\t", 2);
                if (array.length < 2) {
                    continue;
                }
                ret.put(array[0], array[1]);
            }
        } finally {
            reader.close();
        }
        return ret;
    }

    /**
     * Rewrites the whole config from the given list, so any permanent name missing from the list
     * loses its tag. The old config is moved aside to config.tmp first. If writing fails, the
     * partial file is removed, the old file is moved back, and the exception is rethrown.
     */
    public static synchronized void writeConfig(FlowModel model, List<BackupEntry> entries)
            throws Exception {
        LockFile lock = getLockFile(model);
        lock.lock();
        try {
            File configFile = new File(getBackupFolder(model), CONFIG);
            File tmpConfigFile = new File(getBackupFolder(model), CONFIG + ".tmp");

            if (tmpConfigFile.exists()) {
                // A leftover config.tmp is deleted first, because FileUtils.moveFile refuses a
                // destination that already exists.
                FileUtils.forceDelete(tmpConfigFile);
            }

            if (configFile.exists()) {
                FileUtils.moveFile(configFile, tmpConfigFile);
            }

            try {
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(configFile), "UTF-8"));
                try {
                    for (BackupEntry entry : entries) {
                        if (!entry.isTemporary() && entry.isProtected()) {
                            writer.write(entry.getFileName());
                            writer.write("\t");
                            writer.write(entry.getTag());
                            writer.write("\n");
                        }
                    }
                } finally {
                    writer.close();
                }
                // Reached only after the writer closed without error, so the saved copy is no
                // longer needed.
                FileUtils.deleteQuietly(tmpConfigFile);
            } catch (Exception ex) {
                // restore the original config
                if (configFile.exists()) {
                    FileUtils.deleteQuietly(configFile);
                }
                if (tmpConfigFile.exists()) {
                    FileUtils.moveFile(tmpConfigFile, configFile);
                }
                throw ex;
            }
        } finally {
            lock.release();
        }

        fireBackupChangedEvent();
    }

    public static synchronized void removeBackupFile(FlowModel model, BackupEntry[] entries) throws IOException {
        LockFile lock = getLockFile(model);
        lock.lock();
        try {
            for (BackupEntry entry : entries) {
                // forceDelete throws for a missing file, which stops the loop at that entry.
                // Earlier deletions stay, and no event fires.
                FileUtils.forceDelete(FlowBackupManager.getFile(model, entry));
            }
        } finally {
            lock.release();
        }

        fireBackupChangedEvent();
    }

    /**
     * Backup an flow model.
     * 
     * @param model       the model of the flow.
     * @param temp        whether to save the backup as a temporary backup.
     */
    public static void backupCurrentFlow(FlowModel model, boolean temp) throws Exception {
        File backupFile = model.getBackupFile();

        // If the folder cannot be created, the method returns quietly and the model stays dirty
        // for backup, so BackupThread tries again later.
        if (!backupFile.getParentFile().exists()) {
            if (!backupFile.getParentFile().mkdirs()) {
                return;
            }
        }

        // The flow is written to a .tmp file and only then replaces the backup file, so a failed
        // write leaves the previous backup file untouched.
        File tmpBackupFile = new File(backupFile.getParentFile(), backupFile.getName() + ".tmp");

        ElementWriter[] writers = new ElementWriter[] {
                new GraphWriter(model.getLayout().fullCopy(), model.getFlowSetting(),
                        model.getRootTask(), model.getFlowProperties()) };

        if (tmpBackupFile.exists()) {
            FileUtils.forceDelete(tmpBackupFile);
        }

        new FlowDataWriter().write(tmpBackupFile, writers);

        if (backupFile.exists()) {
            FileUtils.forceDelete(backupFile);
        }
        FileUtils.moveFile(tmpBackupFile, backupFile);

        // save flow file backup
        if (temp) {
            // temp true keeps the zip in the temporary folder, where five-minute thinning applies;
            // false stores it in the permanent folder.
            saveToTempBackup(model, backupFile);
        } else {
            saveToBackup(model, backupFile);
        }

        fireBackupChangedEvent();

        // Cleared only after the zip has been saved; an exception anywhere above leaves the flag
        // set, so the next pass tries again.
        model.setDirtyForBackup(false);
    }

    private static void fireBackupChangedEvent() {
        EventManager.getInstance().dispatchEvent(new BackupChangedEvent());
    }

}
