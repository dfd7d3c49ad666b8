/*
 * Helpers for writing, locating and unpacking zip archives on disk. saveSingleFileToZip packs one
 * file into a new archive. getParentZipFile, getInnerPath and getEntry work together to map a path
 * that points inside an archive to the archive on disk and to the matching entry name. extract
 * unpacks every entry of an already opened ZipFile under a target directory. Paths are compared in
 * Unix form, so path() is applied before any prefix arithmetic.
 */
package com.cysalix.rflow.core.app.file;

import com.cysalix.rflow.core.common.util.Archive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class ZipFileUtility {

    public static void saveSingleFileToZip(File file, File zipFile, String outputName) throws IOException {
        // The archive's parent directory is created first so the FileOutputStream below does not
        // fail on a missing folder; an existing file at zipFile is truncated and replaced.
        FileUtils.forceMkdir(zipFile.getParentFile());

        ZipOutputStream outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            ZipEntry entry = new ZipEntry(outputName);
            try {
                outputStream.putNextEntry(entry);
                byte[] buffer = new byte[1024];
                // Copies in 1 KB chunks until read reports end of input; the single entry is named
                // outputName, not after the source file.
                for (int read; (read = inputStream.read(buffer)) > 0;) {
                    outputStream.write(buffer, 0, read);
                }
            } finally {

                inputStream.close();
            }

            outputStream.closeEntry();
        } finally {

            // Closing the zip stream also finishes the archive, so it runs even when copying
            // fails.
            outputStream.close();
        }
    }

    public static boolean isZipExtension(File file) {
        // Only the path text is tested, case-sensitively: data.ZIP yields false and the file's
        // content is never examined.
        return file.getPath().endsWith(".zip");
    }

    public static String path(String path) {
        return FilenameUtils.separatorsToUnix(path);
    }

    /**
     * 指定のファイルが含まれる、最も深い場所にあるzipファイルを返します。
     * 例えば、以下に存在する may.xlsx に対し c:/data.zip を返します。
     * c:/data.zip/spread/may.xlsx
     * c:/data.zip/spreadsheet.zip/may.xlsx
     * もしファイルが存在する場合は null を返します。
     * @param file ファイル
     * @return ファイルが含まれる、最も深いzipファイル。
     */
    public static File getParentZipFile(File file) {
        if (file.exists()) {
            return null;
        }

        //最も深いzip file
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }

        if (file == null)
            return null;

        if (FileUtility.detectArchive(file) == Archive.ZIP) {
            return file;
        }
        return null;
    }

    /**
     * 指定されたzip file中のパスを取得します。
     * @param what 対象
     * @param zipFile zipfile
     * @return zip file中のパス (Linux形式)
     */
    public static String getInnerPath(File what, File zipFile) {
        String zipFileUnixPath = path(zipFile.getAbsolutePath());
        String targetUnixPath = path(what.getAbsolutePath());

        // Precondition: what lies under zipFile. For /w/data.zip and /w/data.zip/spread/may.xlsx
        // the prefix is 11 characters, plus one for the slash, giving spread/may.xlsx; a target
        // path that is not longer than the prefix makes substring throw.
        String innerPath = targetUnixPath.substring(zipFileUnixPath.length() + 1); //include separator

        return innerPath;
    }

    /**
     * 指定のファイルまたはディレクトリに一致する ZipArchiveEntry を取得します。
     * @param zipFile ZipFile
     * @param fileOrDir zip file 中のファイルまたはディレクトリ
     * @param baseDir ZipFileが存在する位置
     * @return ファイルまたはディレクトリが存在する場合は entry を、存在しない場合は null をかえす。
     */
    public static ZipArchiveEntry getEntry(ZipFile zipFile, File fileOrDir, File baseDir) {
        String innerPath = getInnerPath(fileOrDir, baseDir);
        ZipArchiveEntry entry = zipFile.getEntry(innerPath); // for file
        if (entry == null) {
            // Directory entries are stored with a trailing slash, so a miss on the bare name is
            // retried as, for example, spread/ before null is returned.
            entry = zipFile.getEntry(innerPath + "/"); // for directory
        }
        return entry;
    }

    /**
     * 指定のディレクトリにZipFile展開します。
     * @param zipFile zip file
     * @param destDir 展開先ディレクトリ
     * @throws IOException ディレクトリ作成、ファイル出力時に発生。
     */
    public static void extract(ZipFile zipFile, Path destDir) throws IOException {
        Enumeration<ZipArchiveEntry> e = zipFile.getEntries();

        while (e.hasMoreElements()) {
            ZipArchiveEntry entry = e.nextElement();

            // normalize collapses .. segments so the prefix test below sees where the entry would
            // really be written.
            Path entryDest = destDir.resolve(entry.getName()).normalize();
            // 展開先ディレクトリの外へ書き出すエントリは拒否する
            if (!entryDest.startsWith(destDir.normalize())) {
                throw new IOException("Invalid zip entry: " + entry.getName());
            }

            if (entry.isDirectory()) {

                Files.createDirectories(entryDest);
            } else {

                // Parent folders are created for each file because an archive need not contain a
                // separate directory entry before its files.
                Files.createDirectories(entryDest.getParent());

                try (OutputStream os = Files.newOutputStream(entryDest);
                        InputStream input = zipFile.getInputStream(entry)) {
                    IOUtils.copy(input, os);
                }
            }
        }
    }
}
