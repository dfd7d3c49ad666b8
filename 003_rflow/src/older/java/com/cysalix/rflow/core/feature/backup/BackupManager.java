/*
 * Creates, prunes, lists and restores zipped snapshots of a flow model. writeCurrentFlowBackup
 * serializes the flow into the model's backup file, then saveToBackup or saveToTempBackup zips it
 * into a timestamp-named archive in the persistent or temporary backup folder and prunes older
 * archives by total size. Archive names follow DATEFORMAT, so sorting names in descending order
 * lists the newest first, and pruning and listing rely on that order. A tab-separated config file
 * in the persistent folder maps protected archive names to tags, and pruning skips those archives.
 * Changing methods are synchronized, hold the folder lock file, and dispatch a BackupChangedEvent
 * once the lock is released.
 */
package com.cysalix.rflow.core.feature.backup;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.ZipFileUtility;
import com.cysalix.rflow.core.base.ResourceManager;
import com.cysalix.rflow.core.base.OldSettings;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.flow.ElementWriter;
import com.cysalix.rflow.core.flow.FlowDataWriter;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.GraphWriter;
import com.cysalix.rflow.core.util.ReadException;
import com.cysalix.rflow.core.util.XMLException;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.component.LockFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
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

public class BackupManager
{

	private static final Logger LOGGER = Logger.getLogger(BackupManager.class.getName());

	/**
	 * Every field is fixed-width and zero-padded, so comparing names as strings orders them by
	 * time, which FileSorter depends on.
	 */
	public static final DateFormat DATEFORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");

	public static final String DEFAULT_RFLOW = "default.rflow";

	private static final String CONFIG = "config";

	/**
	 * Gives a name such as yyyyMMdd_HHmmss_SSS.zip, so two backups collide only if made in the
	 * same millisecond.
	 */
	public static String getCurrentDateZip() {
		return DATEFORMAT.format(new Date()) + ".zip";
	}


	/**
	 * Temporary entries resolve against the temp folder and all others against the persistent
	 * folder.
	 */
	public static File getFile(FlowModel flowModel, BackupEntry entry) {
		return new File(entry.isTemporary() ? getTempBackupFolder(flowModel) : getBackupFolder(flowModel), entry.getFileName());
	}


	public static File getBackupFolder(FlowModel flowModel) {
		return new File(flowModel.getFlowDataDir(), "backup");
	}


	public static File getTempBackupFolder(FlowModel flowModel) {
		return new File(flowModel.getFlowDataTempDir(), "backup");
	}


	/**
	 * The lock is always derived from the persistent folder, so temporary and persistent
	 * operations share one lock.
	 */
	public static LockFile getLockFile(FlowModel flowModel) {
		return LockFile.createLockFile(getBackupFolder(flowModel));
	}


	/**
	 * The flow file is stored as a single entry named default.rflow. Archives are then walked
	 * newest first, adding up their sizes. Once the running total exceeds the limit, each older
	 * archive that is not listed in the config is deleted. For example, with a limit of 102400 and
	 * archives of 60000, 50000 and 30000 bytes, the total reaches 110000 after the second, so only
	 * the third is removed. The archive that crosses the limit is kept, and protected archives
	 * beyond it are kept but not counted.
	 */
	public static synchronized void saveToBackup(FlowModel flowModel, File backupFile) throws IOException {
		LockFile upd = getLockFile(flowModel);
		upd.lock();
		try {
			File backupFolder = getBackupFolder(flowModel);

			File bkFile = new File(backupFolder, getCurrentDateZip());
			ZipFileUtility.saveSingleFileToZip(backupFile, bkFile, DEFAULT_RFLOW);

			long totalEstimate = 0;
			// The setting is in kilobytes.
			int maxSize = 1024 * ((Integer)Rflow.SETTINGS.getProperty(OldSettings.Key.BACKUP_SIZE)).intValue();
			File[] files = getBackupFiles(backupFolder);
			Map<String, String> config = readConfig(flowModel);
			for (File file : files) {
				if (file.isFile() && !file.getName().equals(CONFIG)) {
					if (totalEstimate > maxSize) {
						if (!config.containsKey(file.getName())) { // is protected ?
							FileUtils.deleteQuietly(file);
						}
					} else {
						totalEstimate += file.length();
					}
				}
			}
		} finally {
			upd.release();
		}
		fireBackupChangedEvent();
	}


	/**
	 * Keeps at most one archive per 5-minute slot, and the newest one wins. A new archive at
	 * 10:07:31 maps to slot 10:05, so an older one at 10:05:12 is deleted, while one at 10:04:59
	 * falls in slot 10:00 and stays. The new archive is skipped in the loop and its size is not
	 * counted. Files whose names don't parse are kept and not counted while under the limit, and
	 * are deleted beyond it.
	 */
	private static synchronized void saveToTempBackup(FlowModel flowModel, File backupFile) throws IOException {
		LockFile upd = getLockFile(flowModel);
		upd.lock();
		try {
			File backupFolder = getTempBackupFolder(flowModel);

			File bkFile = new File(backupFolder, getCurrentDateZip());
			ZipFileUtility.saveSingleFileToZip(backupFile, bkFile, DEFAULT_RFLOW);

			// Keeps only one temporary backup per 5-minute slot.
			Calendar backupTime;
			try {
				backupTime = getCalendar(bkFile);
				toUnitTime(backupTime, 5);
			} catch (ParseException e) {
				LOGGER.log(Level.SEVERE, "Invalid back file name.", e);
				// Returning here skips pruning and the change event, but the finally block still
				// releases the lock.
				return;
			}

			long totalEstimate = 0;
			int maxSize = 1024 * ((Integer)Rflow.SETTINGS.getProperty(OldSettings.Key.BACKUP_SIZE)).intValue();
			File[] files = getBackupFiles(backupFolder);
			for (File file : files) {
				if (file.isFile() && !file.equals(bkFile)) {
					if (totalEstimate > maxSize) {
						FileUtils.deleteQuietly(file);
					} else {
						try {
							Calendar timestamp = getCalendar(file);
							toUnitTime(timestamp, 5);
							if (backupTime.equals(timestamp)) {
								FileUtils.deleteQuietly(file);
							} else {
								totalEstimate += file.length();
							}
						} catch (ParseException e) {
							// IGNORE
						}
					}
				}
			}
		} finally {
			upd.release();
		}
		fireBackupChangedEvent();
	}


	/**
	 * listFiles returns null when the folder is missing, and an empty array is returned then so
	 * callers can loop without checks.
	 */
	public static File[] getBackupFiles(File backupFolder) {
		File[] backupFiles = backupFolder.listFiles();
		if (backupFiles == null) {
			return new File[0];
		}
		Arrays.sort(backupFiles, new FileSorter());
		return backupFiles;
	}


	public static Date getDate(File file) throws ParseException {
		return getDate(file.getName());
	}


	/**
	 * Throws ParseException when the name without its extension doesn't start with the timestamp
	 * pattern. Callers use this to skip non-backup files such as the config.
	 */
	public static Date getDate(String fileName) throws ParseException {
		fileName = FilenameUtils.removeExtension(fileName);
		return DATEFORMAT.parse(fileName);
	}


	private static Calendar getCalendar(File file) throws ParseException {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(getDate(file));
		return calendar;
	}


	/**
	 * Rounds down to the start of the slot. With minute 37 and unit 5, the minute becomes 35 and
	 * the seconds and milliseconds become 0, while the hour and day stay unchanged.
	 */
	private static void toUnitTime(Calendar cal, int unit) {
		int min = cal.get(Calendar.MINUTE);
		cal.set(Calendar.MINUTE, min - min % unit);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}


	/**
	 * If the model changed since the last restore, it is first saved as a persistent backup, and a
	 * failure aborts before anything is unloaded. Each default.rflow entry is then decoded as
	 * UTF-8 and opened against the same working file. The opened model is marked dirty so it must
	 * be saved, and its dirtyAfterRestore flag is cleared, so an immediate second restore doesn't
	 * create another backup. If the archive has no such entry, the model stays unloaded.
	 */
	public static synchronized void restoreFromBackupFile(ResourceManager resourceManager, final FlowModel flowModel, File backupFile) throws IOException, ReadException {
		if (flowModel.isDirtyAfterRestore()) {
			// Saves as new session not to lose current flow model.
			if (!writeCurrentFlowBackup(flowModel, false)) {
				throw new IOException("Failed to back up the current flow.");
			}
		}
		flowModel.setDirty(false); // Should not confirm dirty state when opening backup, and it's already backed up.
		resourceManager.unload(flowModel);

		LockFile upd = getLockFile(flowModel);
		upd.lock();
		try {
			ZipFile zf = new ZipFile(backupFile);
			try {
				Enumeration<? extends ZipEntry> ze = zf.entries();
				while (ze.hasMoreElements()) {
					ZipEntry entry = ze.nextElement();
					if (!entry.isDirectory() && DEFAULT_RFLOW.equals(entry.getName())) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(zf.getInputStream(entry), "UTF-8"));
						try {
							FlowModel flowMode = Rflow.getInstance().getActions().openFlowFile(reader, flowModel.getWorkingFile(), false, null, null);
							flowMode.setDirty(true);
							flowMode.setDirtyAfterRestore(false);
						} finally {
							reader.close();
						}
					}
				}
			} finally {
				zf.close();
			}
		} finally {
			upd.release();
		}
		fireBackupChangedEvent();
	}


	/**
	 * Returns temporary entries first, then persistent ones, each newest first. Files whose names
	 * don't parse as dates are left out. Persistent entries carry their config tag, or null when
	 * the entry isn't protected.
	 */
	public static synchronized List<BackupEntry> readEntries(FlowModel flowModel) throws IOException {
		LockFile upd = getLockFile(flowModel);
		upd.lock();
		try {
			Map<String, String> config = readConfig(flowModel);

			File tempBackupFolder = getTempBackupFolder(flowModel);
			File backupFolder = getBackupFolder(flowModel);

			File[] backupFiles = getBackupFiles(tempBackupFolder);
			File[] savedFiles = getBackupFiles(backupFolder);

			List<BackupEntry> entries = new ArrayList<>();
			for (File file : backupFiles) {
				if (file.isFile()) {
					try {
						getDate(file);
						entries.add(new BackupEntry(file.getName(), true));
					} catch (Exception e) {
						// ignore
					}
				}
			}
			for (File file : savedFiles) {
				if (file.isFile()) {
					String tag = config.get(file.getName());
					try {
						getDate(file);
						entries.add(new BackupEntry(file.getName(), false, tag));
					} catch (Exception e) {
						// ignore
					}
				}
			}

			return entries;
		} finally {
			upd.release();
		}
	}


	/**
	 * A missing file yields an empty map. Each line is split at its first tab, so tags may contain
	 * tabs. Lines without a tab are skipped, and a repeated name keeps its last tag. The lock is
	 * not taken here, because callers already hold it.
	 */
	private static Map<String, String> readConfig(FlowModel flowModel) throws IOException {
		Map<String, String> config = new HashMap<>();
		File configFile = new File(getBackupFolder(flowModel), CONFIG);
		if (!configFile.exists()) { // when no file
			return config;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(configFile), "UTF-8"));

		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.split("\t", 2);
				if (parts.length < 2) {
					continue;
				}
				config.put(parts[0], parts[1]);
			}
		} finally {
			reader.close();
		}

		return config;
	}


	/**
	 * The file is rewritten, not merged, so entries must hold every protected persistent entry.
	 * Temporary and unprotected entries are dropped.
	 */
	public static synchronized void writeConfig(FlowModel flowModel, List<BackupEntry> entries) throws Exception {
		/* Writes file name and tag on one line.
		 *   format: file_name TAB tag LF
		 */
		LockFile upd = getLockFile(flowModel);
		upd.lock();
		try {
			File bkFolder = getBackupFolder(flowModel);
			File config = new File(bkFolder, CONFIG);
			File bkConfig = new File(bkFolder, CONFIG + ".tmp");

			// Removes a leftover copy from a failed earlier run, because moveFile refuses to
			// overwrite an existing destination.
			if (bkConfig.exists()) {
				FileUtils.forceDelete(bkConfig);
			}
			if (config.exists()) {
				FileUtils.moveFile(config, bkConfig); // backup
			}

			try {
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(config), "UTF-8"));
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
				// Remove backup
				FileUtils.deleteQuietly(bkConfig);
			} catch (Exception e) {
				// Remove broken new file and backup back.
				if (config.exists()) {
					FileUtils.deleteQuietly(config);
				}
				if (bkConfig.exists()) {
					FileUtils.moveFile(bkConfig, config);
				}
				throw e;
			}

		} finally {
			upd.release();
		}
		fireBackupChangedEvent();
	}


	/**
	 * forceDelete throws on the first file it cannot delete. Later entries are then left in place,
	 * and no event is fired, although the lock is released.
	 */
	public static synchronized void removeBackupFile(FlowModel flowModel, BackupEntry[] entries) throws IOException {
		LockFile upd = getLockFile(flowModel);
		upd.lock();
		try {
			for (BackupEntry entry : entries) {
				File file = getFile(flowModel, entry);
				FileUtils.forceDelete(file);
			}
		} finally {
			upd.release();
		}
		fireBackupChangedEvent();
	}


	/**
	 * Discards the success flag, unlike the restore path, which aborts on failure.
	 */
	public static void backupCurrentFlow(FlowModel flowModel, boolean temporary) {
		writeCurrentFlowBackup(flowModel, temporary);
	}


	/**
	 * Serializes to a .tmp sibling first and replaces the backup file only after the write
	 * succeeds. A failed write therefore leaves the previous backup file intact. Returns false if
	 * the folder can't be created or serialization fails. A failed zip also returns false, but the
	 * dirty-for-backup flag is still cleared.
	 */
	private static boolean writeCurrentFlowBackup(FlowModel flowModel, boolean temporary) {
		File bkFile = flowModel.getBackupFile();
		if (!bkFile.getParentFile().exists()) {
			if (!bkFile.getParentFile().mkdirs()) {
				return false;
			}
		}
		File tempSaveFile = new File(bkFile.getParentFile(), bkFile.getName() + ".tmp");

		ElementWriter[] writers = new ElementWriter[]{ new GraphWriter(flowModel.getLayout().fullCopy(),
				flowModel.getFlowSetting(), flowModel.getRootTask(), flowModel.getFlowProperties()) };
		FlowDataWriter elementWriter = new FlowDataWriter();

		try {
			if (tempSaveFile.exists()) {
				FileUtils.forceDelete(tempSaveFile);
			}
			elementWriter.write(tempSaveFile, writers);

			if (bkFile.exists()) {
				FileUtils.forceDelete(bkFile);
			}
			FileUtils.moveFile(tempSaveFile, bkFile);

			boolean saved = true;
			try {
				if (temporary) {
					BackupManager.saveToTempBackup(flowModel, bkFile);
				} else {
					BackupManager.saveToBackup(flowModel, bkFile);
				}
				fireBackupChangedEvent();
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Failed to save backup file.", e);
				saved = false;
			}
			flowModel.setDirtyForBackup(false);
			return saved;
		} catch (IOException | XMLException e) {
			LOGGER.log(Level.SEVERE, "Exception while trying to save backup file. ", e);
			return false;
		}
	}


	private static void fireBackupChangedEvent() {
		EventManager.getInstance().dispatchEvent(new BackupChangedEvent());
	}

	/**
	 * Reverses natural name order, so with timestamp names the newest archive sorts first.
	 */
	private static class FileSorter implements Comparator<File>
	{
		@Override
		public int compare(File o1, File o2) {
			return o1.getName().compareTo(o2.getName()) * -1;
		}
	}

}
