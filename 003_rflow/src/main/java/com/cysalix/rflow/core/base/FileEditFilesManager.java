/*
 * Keeps a map from file IDs to the names of backup files or temporary directories inside a base
 * directory that each subclass supplies, and stores that map as map.yaml in the same directory.
 * The map is filled from map.yaml when project start is reported with index 0, and cleared without
 * writing when the project ends. backup and createTempDirectory add an entry and rewrite map.yaml
 * before they return. The removal methods drop entries, rewrite map.yaml and delete the files, and
 * cleanup sweeps both stale entries and files that are not listed. Most methods are synchronized
 * on the instance.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.util.YamlEx;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * ファイル編集ファイルとディレクトリを管理する抽象クラス
 *
 */
public abstract class FileEditFilesManager implements RflowEventHandler {
    private static final Logger LOGGER = Logger.getLogger(FileEditFilesManager.class.getName());

    /**
     * key: FileEdit ID, value: ファイル名
     */
    private Map<String, String> map = new HashMap<>(4);

    /**
     * コンストラクタ
     */
    protected FileEditFilesManager() {
        // Registering here is what lets each subclass instance receive the project start and end
        // events, which are the only calls that run load and unload.
        Rflow.getInstance().addRflowEventHandler(this);
    }

    /**
     * 管理対象のベースディレクトリのパスを取得します
     *
     * @return ベースディレクトリのパス
     */
    protected abstract Path getDirectory();

    /**
     * map.yamlファイルのパスを取得します
     *
     * @return map.yamlファイルのパス
     */
    private Path getMapFile() {
        // map.yaml sits among the backups it lists, so hasBackup and cleanup have to skip it when
        // they scan the directory.
        return getDirectory().resolve("map.yaml");
    }

    /**
     * 指定したファイル編集のファイルIDを取得します
     *
     * @param fileEdit ファイル編集。ファイルがnullの場合は新規ファイルとして扱います
     * @return ファイルID
     */
    public static String getFileID(FileEdit fileEdit) {
        // The ID is the edit's class name, then "::", then a location part, so two kinds of edit
        // on the same file keep separate entries. For example, an edit of class p.Flow on a file
        // outside the project gives "p.Flow::C:/work/a.flow". A file under the project location
        // gives "p.Flow::projecthome:" followed by the project's own path form of the file. An
        // edit with no file gives its file edit ID.
        File file = fileEdit.getFile();
        String id = "";
        if (file != null) {
            if (FileUtility.isChild(Rflow.project().getLocation(), file)) {
                id = "projecthome:" + Rflow.project().toProjectAbstractPath(file);
            } else {
                // Turning backslashes into forward slashes makes the same path always yield the
                // same ID string.
                id = FilenameUtils.separatorsToUnix(file.getAbsolutePath());
            }
        } else {
            // 新規ファイルの場合はオブジェクトID
            id = fileEdit.getFileEditID();
        }
        return fileEdit.getClass().getName() + "::" + id;
    }

    /**
     * 管理対象のマップをロードします
     */
    @SuppressWarnings("unchecked")
    private synchronized void load() {
        // Clearing first means a missing or unreadable map.yaml leaves an empty map rather than
        // entries from an earlier project.
        map.clear();

        Path path = getMapFile();
        if (Files.notExists(path)) {
            return;
        }

        try {
            Object loaded = new YamlEx().load(path.toFile());
            // Only a root that passes typeCheck as a Map is merged. Read and YAML errors are
            // logged and leave the map empty.
            Map<String, String> contexts = (Map<String, String>) YamlEx.typeCheck(Map.class, loaded);
            map.putAll(contexts);
        } catch (IOException | YAMLException e) {
            LOGGER.log(Level.SEVERE, "Failed to read " + path, e);
        }
    }

    /**
     * 管理対象のマップをアンロードします
     */
    public synchronized void unload() {
        map.clear();
    }

    /**
     * プロジェクト配下から管理対象のファイル/ディレクトリの存在をチェックします
     *
     * @return ファイル/ディレクトリの存在がある場合true, ない場合false
     */
    public boolean hasBackup() {
        // An empty map answers false without touching the disk, so files in the directory count
        // only once load has filled the map.
        if (map.isEmpty()) {
            return false;
        }
        try {
            Path mapFile = getMapFile();
            // Any directory entry other than map.yaml counts. A subdirectory counts only when
            // FlowModel.isRecoveryFile accepts it, and an exception from that check counts as no.
            // A failure to list the directory gives false.
            return Files.list(getDirectory())
                    .filter(p -> {
                        // ディレクトリはリカバリファイルの場合のみカウント
                        if (Files.isDirectory(p)) {
                            try {
                                return FlowModel.isRecoveryFile(p);
                            } catch (Exception ex) { }
                            return false;
                        }
                        return !mapFile.equals(p);
                    }).count() > 0;
        } catch (IOException e) { }
        return false;
    }

    /**
     * バックアップファイルのプレフィクスを表す文字列を取得します
     *
     * @param fileEdit ファイル編集
     * @return プレフィクス
     */
    private static String getBackupPrefix(FileEdit fileEdit) {
        // The prefix is passed to createTempFile and createTempDirectory. A file named a.flow
        // gives names starting with "a.flow". A new edit whose ID is "1f" gives names starting
        // with "new_1f".
        return fileEdit.getFile() == null
                ? "new_" + fileEdit.getFileEditID()
                : fileEdit.getFile().getName();
    }

    /**
     * バックアップを作成します
     *
     * @param fileEdit ファイル編集
     * @throws IOException バックアップ作成に失敗した場合
     */
    public synchronized void backup(FileEdit fileEdit) throws IOException {
        // Backs up only when the edit reports changes since its last backup and also allows a
        // backup.
        if (!fileEdit.isDirtyForBackup() || !fileEdit.canBackup()) {
            return;
        }

        Path backupDir = getDirectory();
        Files.createDirectories(backupDir);

        String fileID = getFileID(fileEdit);
        // An existing entry reuses its file name, so repeated backups of one ID overwrite the same
        // file.
        String name = map.get(fileID);
        if (name == null) {
            // createTempFile picks a unique name ending in ".bak". Only the bare file name is
            // stored, and it is resolved against getDirectory whenever it is used.
            name = Files.createTempFile(backupDir, getBackupPrefix(fileEdit),
                    ".bak").getFileName().toString();
            // The entry is written to map.yaml before the backup content. If saving the map fails,
            // the entry is taken back out and the exception reaches the caller.
            map.put(fileID, name);
            try {
                // マップファイルを更新
                FileUtility.safeSave(getMapFile(), getDirectory(),
                        p -> saveMap(p));
            } catch (IOException e) {
                // 記録されたマップをキャンセル
                map.remove(fileID);
                throw e;
            }
        }
        // The backup content itself is written by the edit's saveBackup, called through
        // FileUtility.safeSave.
        FileUtility.safeSave(backupDir.resolve(name), backupDir,
                p -> fileEdit.saveBackup(p));
        // The flag is cleared only after saveBackup returns, so an exception leaves it set and the
        // next call tries again.
        fileEdit.setDirtyForBackup(false);
    }

    /**
     * マップを指定したファイルに保存します
     *
     * @param file ファイル
     * @throws IOException ファイルの保存に失敗した場合
     */
    private void saveMap(Path file) throws IOException {
        // The whole map is written on every save, not just the changed entry.
        new YamlEx().dump(file.toFile(), map);
    }

    /**
     * 不要になったバックアップが存在する場合に削除します
     *
     * @param fileEdit ファイル編集
     */
    public synchronized void removeBackup(FileEdit fileEdit) {
        removeBackup(getFileID(fileEdit));
    }

    /**
     * 不要になったバックアップが存在する場合に削除します
     *
     * @param fileID ファイルID
     */
    public synchronized void removeBackup(String fileID) {
        Path backupDir = getDirectory();
        // With no directory there is nothing to delete, so every entry is dropped in memory only.
        if (Files.notExists(backupDir)) {
            map.clear();
            return;
        }

        String name = map.get(fileID);
        // An unknown ID changes nothing, not even map.yaml.
        if (name == null) {
            return;
        }
        // マップからファイル編集のエントリを除去
        map.remove(fileID);
        // The entry has already left memory, so it stays removed even if rewriting map.yaml or
        // deleting the file fails, because both failures are ignored.
        try {
            // マップファイルを更新
            FileUtility.safeSave(getMapFile(), getDirectory(),
                    p -> saveMap(p));
        } catch (IOException e) {
        }
        try {
            // バックアップファイルを除去
            Files.deleteIfExists(backupDir.resolve(name));
        } catch (IOException e) {
        }
    }

    /**
     * 指定したファイル編集のバックアップが存在する場合マップのエントリをクリアします
     *
     * @param fileEdit ファイル編集
     */
    public synchronized void clearBackupEntry(FileEdit fileEdit) {
        // Only the in-memory entry goes. map.yaml keeps it until the next rewrite, and once it is
        // unlisted its file is deleted by a later cleanup sweep.
        map.remove(getFileID(fileEdit));
    }

    /**
     * すべてのファイル編集の不要なバックアップファイルを削除します
     * <p>
     * 指定されたセットに含まれないファイル編集のバックアップファイルを除去します
     *
     * @param exceptionEditIDs 削除から除外するファイル編集IDのセット
     */
    public synchronized void cleanup(Set<String> exceptionEditIDs) {
        Path backupDir = getDirectory();
        if (Files.notExists(backupDir)) {
            map.clear();
            return;
        }

        // 指定されたセットに含まれないバックアップファイルを削除
        List<Entry<String, String>> exceptions = map.entrySet().stream()
                .filter(e -> !exceptionEditIDs.contains(e.getKey()))
                .collect(Collectors.toList());
        for (Entry<String, String> e : exceptions) {
            map.remove(e.getKey());
            try {
                Files.deleteIfExists(backupDir.resolve(e.getValue()));
            } catch (IOException ex) {
            }
        }
        // map.yaml is rewritten once, after all the removals.
        try {
            // マップファイルを更新
            FileUtility.safeSave(getMapFile(), getDirectory(),
                    p -> saveMap(p));
        } catch (IOException e) {
        }
        // マップにリストされていないバックアップを削除
        Set<String> fileNames = new HashSet<>(map.values());
        // This deletes every directory entry whose name is not a map value, except map.yaml. For
        // example, with values {a.bak} and a directory holding a.bak, b.bak and map.yaml, only
        // b.bak is deleted. deleteIfExists fails on a non-empty directory, that failure is
        // ignored, and such a directory stays.
        try {
            Path mapFile = getMapFile();
            Files.list(backupDir)
                    .filter(p -> !fileNames.contains(p.getFileName().toString()) && !p.equals(mapFile))
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (Exception ex) {
                        }
                    });
        } catch (IOException e) {
        }
    }

    /**
     * 指定したファイル編集のバックアップファイルパスを取得します
     *
     * @param fileEdit ファイル編集
     * @return バックアップファイルパス。バックアップがない場合はnullを返します
     */
    public synchronized Path getBackupFile(FileEdit fileEdit) {
        return getBackupFile(getFileID(fileEdit));
    }

    /**
     * 指定したファイルのバックアップファイルパスを取得します
     *
     * @param fileID ファイルID
     * @return バックアップファイルパス。バックアップがない場合はnullを返します
     */
    public synchronized Path getBackupFile(String fileID) {
        // The path is built from the map alone, without checking whether the file exists on disk.
        String name = map.get(fileID);
        if (name != null) {
            return getDirectory().resolve(name);
        }
        return null;
    }

    /**
     * ファイル編集のIDを更新します
     * <p>
     * 旧ファイルIDのバックアップエントリを現在のファイルIDに付け替えます
     *
     * @param oldID 旧ファイルID
     * @param fileEdit ファイル編集
     */
    public synchronized void updateBackupID(String oldID, FileEdit fileEdit) {
        // The old entry is taken out first, so equal IDs keep it; an ID with no entry changes
        // nothing. map.yaml is not rewritten here.
        String name = map.remove(oldID);
        if (name != null) {
            // The new key is computed from the edit's current state, for example after its file
            // was set.
            map.put(getFileID(fileEdit), name);
        }
    }

    /**
     * 指定したファイル編集に対応する一時ディレクトリを作成します
     *
     * @param fileEdit ファイル編集
     * @return 一時ディレクトリのパス
     * @throws IOException 一時ディレクトリ作成に失敗した場合
     */
    public synchronized Path createTempDirectory(FileEdit fileEdit) throws IOException {
        Path baseDir = getDirectory();
        // This uses the same entry bookkeeping as backup, but creates an empty directory instead
        // of a .bak file. An existing entry returns the same directory again.
        Files.createDirectories(baseDir);

        String fileID = getFileID(fileEdit);
        String name = map.get(fileID);
        if (name == null) {
            name = Files.createTempDirectory(baseDir, getBackupPrefix(fileEdit))
                    .getFileName().toString();
            map.put(fileID, name);
            try {
                // マップファイルを更新
                FileUtility.safeSave(getMapFile(), getDirectory(),
                        p -> saveMap(p));
            } catch (IOException e) {
                // 記録されたマップをキャンセル
                map.remove(fileID);
                throw e;
            }
        }
        return baseDir.resolve(name);
    }

    /**
     * 指定したファイル編集に対応する一時ディレクトリを削除します
     *
     * @param fileEdit ファイル編集
     */
    public synchronized void removeTempDirectory(FileEdit fileEdit) {
        Path baseDir = getDirectory();
        if (Files.notExists(baseDir)) {
            map.clear();
            return;
        }

        // マップからファイル編集のエントリを除去
        String fileID = getFileID(fileEdit);
        // An unknown ID returns early without rewriting map.yaml.
        String name = map.get(fileID);
        if (name == null) {
            return;
        }
        map.remove(fileID);
        try {
            // マップファイルを更新
            FileUtility.safeSave(getMapFile(), getDirectory(),
                    p -> saveMap(p));
        } catch (IOException e) {
        }
        try {
            // forceDelete removes the directory together with its contents. Any failure is ignored
            // after the entry is gone.
            FileUtils.forceDelete(baseDir.resolve(name).toFile());
        } catch (IOException e) {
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
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * com.cysalix.rflow.core.base.RflowEventHandler#rflowProjectDidStart(
     * int)
     */
    @Override
    public void rflowProjectDidStart(int index) {
        // Only the call with index 0 loads the map. Other indexes leave it unchanged.
        if (index == 0) {
            load();
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see com.cysalix.rflow.core.base.RflowEventHandler#rflowProjectWillEnd()
     */
    @Override
    public void rflowProjectWillEnd() {
        // The map is cleared without saving, so map.yaml keeps the entries for the next load.
        unload();
    }

}
