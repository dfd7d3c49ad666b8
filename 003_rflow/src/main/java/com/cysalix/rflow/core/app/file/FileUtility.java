/*
 * Static helpers for files on disk, for entries inside zip archives and for sniffing text content.
 * When a path does not exist on disk, size, directory checks and input streams fall back to
 * ZipFileUtility and ZipInfo, so a path inside a zip can be read like a file. The detect and guess
 * methods mostly read through createInputStream, which unwraps gzip files and positions zip files
 * at their first entry. They inspect one buffer of data and return the caller's default on any
 * error. safeSave writes through a temp file while FileManager is told to ignore the affected
 * directories.
 */
package com.cysalix.rflow.core.app.file;

import com.cysalix.rflow.core.base.FileManager;
import com.cysalix.rflow.core.common.util.Archive;
import com.cysalix.rflow.core.common.util.ZipFileInputStreamWrapper;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.ui.common.component.SaveToFile;
import com.cysalix.rflow.ui.common.item.ItemEvent;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.mozilla.universalchardet.UniversalDetector;

public class FileUtility {

	/**
	 * Sorts directories before files, then by name ignoring case.
	 */
	public static final Comparator<File> NAME_COMPARATOR = new Comparator<File>() {

		@Override
		public int compare(File o1, File o2) {
			// The XOR is true only when exactly one side is a directory, so a folder 'b' comes
			// before a file 'a'.
			if(o1.isDirectory() ^ o2.isDirectory()) {
				return o1.isDirectory() ? -1 : 1;
			}
			else {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		}
	};

	/**
	 * Returns path relative to base when it lies below base, and path unchanged otherwise. It
	 * returns an empty path when both are equal and path itself when base is null.
	 */
	public static File makeAbstractPath(File base, File path) {
		if(base == null) {
			return path;
		}
		else if(base.equals(path)) {
			return new File("");
		}

		String basePath = base.getAbsolutePath();
		String targetPath = path.getAbsolutePath();
		File result = path;
		if(isChild(base, path)) {
			// Skips the base prefix plus one separator character, so base /a/b and path
			// /a/b/c/d.txt give c/d.txt.
			result = new File(targetPath.substring(basePath.length() + 1, targetPath.length()));
		}

		return result;
	}

	/**
	 * First rejects the child on a case-insensitive prefix test of the absolute paths. It then
	 * walks up the child's parents comparing each with File.equals, so one ancestor must equal
	 * parentDir as File compares them.
	 */
	public static boolean isChild(File parentDir, File child) {
		String basePath = parentDir.getAbsolutePath().toLowerCase();
		String targetPath = child.getAbsolutePath().toLowerCase();
		if(!targetPath.startsWith(basePath)) {
			return false;
		}
		else {
			File t = child;
			// The child itself is compared first, so a child equal to parentDir also returns true;
			// the loop stops before reaching the root.
			while(t.getParentFile() != null) {
				if(parentDir.equals(t)) {
					return true;
				}

				t = t.getParentFile();
			}

			return false;
		}
	}

	public static File getUniqueNumberFile(File parent, String base, String separater, int totalDigit, boolean separateFirst) {
		return getUniqueNumberFile(parent, base, "", separater, totalDigit, separateFirst);
	}

	/**
	 * Builds parent/base[separater NNN]ext with the counter zero-padded to totalDigit digits and
	 * returns the first name that does not exist. With separateFirst the first candidate has no
	 * number, so base, base_001, base_002 are tried in turn; without it numbering starts at
	 * base_001.
	 */
	public static File getUniqueNumberFile(File parent, String base, String separater, String ext, int totalDigit, boolean separateFirst) {
		if(totalDigit < 1) {
			throw new IllegalArgumentException();
		}

		String pattern = "";
		for(int i = 0; i < totalDigit; i++) {
			pattern += "0";
		}

		// A pattern of zeros pads with leading zeros but does not truncate: with 3 digits, 7
		// becomes 007 and 1234 stays 1234.
		DecimalFormat fmt = new DecimalFormat(pattern);

		int n = 1;
		String suffix;
		if(separateFirst) {
			suffix = "";
		}
		else {
			suffix = separater + fmt.format(n++);
		}

		File target = new File(parent, base + suffix + ext);
		// The counter stops below 100000; if the last candidate also exists, the method throws
		// instead of looping further.
		while(target.exists() && n < 100000) {
			target = new File(parent, base + separater + fmt.format(n++) + ext);
		}

		if(target.exists()) {
			throw new RuntimeException("Failed to find unique name file");
		}

		return target;
	}

	/**
	 * The writer only ever writes to a fresh temp file, and the target is replaced by moves
	 * afterwards. An exception from writer.save therefore leaves an existing saveTo untouched.
	 */
	public static void safeSave(Path saveTo, Path tempDir, SaveToFile writer) throws IOException {
		// Check arguments
		if(Files.exists(saveTo) && !Files.isRegularFile(saveTo)) {
			throw new IllegalArgumentException("'saveTo' must be file");
		}

		if(Files.exists(tempDir) && !Files.isDirectory(tempDir)) {
			throw new IllegalArgumentException("'tempDir' must be directory");
		}

		// Setup
		boolean exists = false;
		FileManager mgr = FileManager.getInstance();
		Path parent = saveTo.getParent();
		// Both the target directory and tempDir are muted in FileManager while files are created
		// and moved. The finally block unmutes them and sends one item event for saveTo.
		mgr.ignorePath(parent, true);
		mgr.ignorePath(tempDir, true);

		try {
			Files.createDirectories(tempDir);

			// The temp name starts with the target file name, followed by a random part and .tmp
			// from createTempFile.
			Path temp = Files.createTempFile(tempDir, saveTo.getFileName().toString(), ".tmp");
			writer.save(temp);
			if(Files.exists(saveTo)) {
				exists = true;
				// The old file is first moved to a backup beside it so the new file can take its
				// place. The backup is deleted only after that second move succeeds.
				Path bkup = Files.createTempFile(saveTo.getParent(), saveTo.getFileName().toString(), ".tmp");
				Files.move(saveTo, bkup, StandardCopyOption.REPLACE_EXISTING);
				Files.move(temp, saveTo);

				// Remove backup file
				deleteQuietly(bkup);
			}
			else {
				Files.move(temp, saveTo);
			}
		}
		finally {
			// This runs even when saving failed; the event type differs depending on whether
			// saveTo existed before.
			mgr.dispatchItemEvent(new ItemEvent(mgr, exists ? 0 : 2, FileManager.pathToString(saveTo)));
			mgr.ignorePath(tempDir, false);
			mgr.ignorePath(parent, false);
		}
	}

	public static void deleteQuietly(Path path) {
		try {
			Files.deleteIfExists(path);
		}
		catch(IOException e) {
			// Ignore;
		}
	}

	/**
	 * Merges src into dst recursively. A subdirectory whose name already exists as a directory in
	 * dst is merged, other subdirectories are moved whole, and same-named files in dst are
	 * replaced. A directory/file name clash throws IOException and leaves in dst whatever was
	 * already moved.
	 */
	public static void moveDirectoryContents(File src, File dst) throws IOException {
		File[] files = src.listFiles();
		// listFiles gives null when src is not a readable directory, and then nothing is moved.
		if(files == null) {
			return;
		}

		for(File f: files) {
			if(f.isDirectory()) {
				File to = new File(dst, f.getName());
				if(to.exists()) {
					if(to.isDirectory()) {
						moveDirectoryContents(f, to);
					}
					else {
						throw new IOException("Failed to move directory contents. Collision of same name directory and file.");
					}
				}
				else {
					FileUtils.moveDirectoryToDirectory(f, dst, true);
				}
			}
			else {
				File to = new File(dst, f.getName());
				if(to.exists()) {
					if(to.isFile()) {
						// The existing file is deleted first because FileUtils.moveFileToDirectory
						// refuses to overwrite.
						FileUtils.forceDelete(to);
					}
					else {
						throw new IOException("Failed to move directory contents. Collision of same name directory and file.");
					}
				}

				FileUtils.moveFileToDirectory(f, dst, true);
			}
		}
	}

	/**
	 * Files.deleteIfExists fails on a non-empty directory and that exception is swallowed, so only
	 * empty directories are removed.
	 */
	public static void removeDirectoryIfEmpty(File dir) {
		try {
			if(dir.isDirectory()) {
				Files.deleteIfExists(dir.toPath());
			}
		}
		catch(IOException e) {
			// Ignore
		}
	}

	/**
	 * Replaces each whitespace character and each listed character with one underscore, so 'a b:c'
	 * becomes 'a_b_c'.
	 */
	public static String toLegalFileName(String name) {
		// Replace whitespace and following characters:
		// '/', '\', ':', '*', '?', '"', '<', '>', '|'
		return name.replaceAll("[\\s/:\\*\\?\"<>\\|\\\\]", "_");
	}

	/**
	 * Does nothing on platforms other than Windows.
	 */
	public static void openWithSystemEditor(File f) throws IOException {
		if(Platform.isWindowsFamily()) {
			// Let the desktop open the file with its associated application
			Desktop.getDesktop().open(f.getAbsoluteFile());
		}
	}

	/**
	 * On Windows or macOS with a trash available, the file goes to the trash. Otherwise it is
	 * force-deleted, recursively for directories.
	 */
	public static void removeFile(File file) throws IOException {
		if(Platform.isWindowsFamily() || Platform.isMac()) {
			if(com.sun.jna.platform.FileUtils.getInstance().hasTrash()) {
				com.sun.jna.platform.FileUtils.getInstance().moveToTrash(new File[] { file });
				return;
			}
		}

		FileUtils.forceDelete(file);
	}

	/**
	 * Unlike removeFile, deletion continues past failures. It then throws one IOException listing
	 * every file that could not be removed.
	 */
	public static void removeFiles(File[] files) throws IOException {
		if(Platform.isWindowsFamily() || Platform.isMac()) {
			if(com.sun.jna.platform.FileUtils.getInstance().hasTrash()) {
				com.sun.jna.platform.FileUtils.getInstance().moveToTrash(files);
				return;
			}
		}

		List<File> failedFiles = new ArrayList<File>();
		for(File f: files) {
			try {
				FileUtils.forceDelete(f);
			}
			catch(IOException e) {
				failedFiles.add(f);
			}
		}

		if(failedFiles.size() > 0) {
			throw new IOException("The following files could not be removed: " + failedFiles);
		}
	}

	/**
	 * Returns the length of an existing file, or the size of the matching zip entry when the path
	 * lies inside a zip. A missing entry or a read error gives 0.
	 */
	public static long getFileSize(File file) {
		if(file.exists()) {
			return file.length();
		}

		// Check zip file
		File zipFile = ZipFileUtility.getParentZipFile(file);
		if(zipFile == null) {
			return 0;
		}
		else {
			// The ZipFile is opened for each call and closed by try-with-resources.
			try(ZipFile zip = ZipInfo.get(zipFile).createZipFile()) {
				ZipArchiveEntry entry = ZipFileUtility.getEntry(zip, file, zipFile);
				if(entry == null) {
					return 0;
				}
				else {
					return entry.getSize();
				}
			}
			catch(IOException e) {
				return 0;
			}
		}
	}

	/**
	 * Returns true if the file site is directory.
	 * This method also supports zip internal file.
	 */
	public static boolean isZipDirectory(File file) throws IOException {
		// A path that exists on disk counts as not a zip directory, even when it is a directory.
		if(file.exists()) {
			return false;
		}

		File zipFile = ZipFileUtility.getParentZipFile(file);
		if(zipFile == null) {
			throw new FileNotFoundException();
		}

		try(ZipFile zip = ZipInfo.get(zipFile).createZipFile()) {
			ZipArchiveEntry entry = ZipFileUtility.getEntry(zip, file, zipFile);
			// A path under the zip with no entry of its own is reported as a directory.
			if(entry == null) {
				return true;
			}
			else {
				return entry.isDirectory();
			}
		}
	}

	/**
	 * Chooses the stream by content, not extension: a zip file on disk is positioned at its first
	 * entry, a gzip file is decompressed and anything else is read raw. A missing path inside a
	 * zip gets its entry stream wrapped together with the ZipFile. The caller must close the
	 * returned stream.
	 */
	public static InputStream createInputStream(File file) throws IOException {
		File pzip;
		ZipArchiveEntry entry;
		if(file.exists()) {
			Archive archive = FileUtility.detectArchive(file);
			if(archive == null) {
				return new FileInputStream(file);
			}

			switch(archive) {
			case ZIP:
				ZipInputStream zin = new ZipInputStream(new FileInputStream(file));
				zin.getNextEntry();
				return zin;
			case GZIP:
				return new GZIPInputStream(new FileInputStream(file));
			default:
				return new FileInputStream(file);
			}
		}
		else if((pzip = ZipFileUtility.getParentZipFile(file)) != null) {
			ZipFile zip = ZipInfo.get(pzip).createZipFile();
			entry = ZipFileUtility.getEntry(zip, file, pzip);
			if(entry == null) {
				// The ZipFile is closed here because no wrapper takes it over on this path.
				zip.close();
				throw new FileNotFoundException();
			}
			else {
				return new ZipFileInputStreamWrapper(zip, zip.getInputStream(entry));
			}
		}
		else {
			throw new FileNotFoundException();
		}
	}

	/**
	 * Reads the first four bytes. Files shorter than that, unreadable files and unknown headers
	 * all give null.
	 */
	public static Archive detectArchive(File file) {
		try(FileInputStream input = new FileInputStream(file)) {
			Archive type = null;
			byte[] magic = new byte[4];
			if(input.read(magic) == magic.length) {
				// ZIP needs all four bytes to match, while GZIP checks only the first two.
				if(magic[0] == 'P' && magic[1] == 'K' && magic[2] == 003 && magic[3] == 004) {
					type = Archive.ZIP;
				}
				else if(magic[0] == 0x1F && magic[1] == (byte)0x8B) {
					type = Archive.GZIP;
				}
			}
			return type;
		}
		catch(IOException e) {
			return null;
		}
	}

	/**
	 * This method supports text files, and supports text file within zip.
	 */
	public static Charset detectEncoding(File file, Charset defaultCharset) {
		try(InputStream in = createInputStream(file)) {
			return detectEncoding(in, defaultCharset);
		}
		catch(Throwable e) {
			return defaultCharset;
		}
	}

	/**
	 * Feeds at most one read of up to 4096 bytes to the detector, so detection rests on the start
	 * of the stream. A null result or an unsupported charset name falls back to defaultCharset.
	 */
	private static Charset detectEncoding(InputStream in, Charset defaultCharset) {
		try {
			byte[] buffer = new byte[4096];

			UniversalDetector detector = null;
			try {
				detector = new UniversalDetector(null);

				int n;
				if((n = in.read(buffer)) > 0 && !detector.isDone()) {
					detector.handleData(buffer, 0, n);
				}
				detector.dataEnd();

				String csname = detector.getDetectedCharset();
				if(csname == null) {
					return defaultCharset;
				}
				else {
					return Charset.forName(csname);
				}
			}
			finally {
				if(detector != null) {
					detector.reset();
				}
			}
		}
		catch(Throwable e) {
			return defaultCharset;
		}
	}

	/**
	 * Returns the first line break in the first read of up to 4096 bytes: CR LF, a lone CR or LF.
	 * Unlike the other detectors, it opens the file directly with FileInputStream.
	 */
	public static String detectNewline(File file, String defaultNewline) {
		try {
			byte[] buffer = new byte[4096];

			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				int n;
				if((n = in.read(buffer)) > 0) {
					for(int i = 0; i < n; i++) {
						switch(buffer[i]) {
						case '\r':
							// A CR at the end of the buffer is returned as a lone CR.
							if(++i >= n) {
								return "\r";
							}
							else if(buffer[i] == '\n') {
								return "\r\n";
							}
							else {
								return "\r";
							}
						case '\n':
							return "\n";
						}
					}
				}

				return defaultNewline;
			}
			finally {
				if(in != null) {
					in.close();
				}
			}
		}
		catch(Throwable e) {
			return defaultNewline;
		}
	}

	public static String detectSeparator(File file, String defaultValue) {
		try(InputStream in = createInputStream(file)) {
			return detectSeparator(in, defaultValue);
		}
		catch(Throwable e) {
			return defaultValue;
		}
	}

	/**
	 * Counts spaces, tabs, commas and newlines in the first read of up to 4096 bytes and returns
	 * the most frequent as a string. 'a,b,c\n' has two commas and one newline, so it gives ','. A
	 * NUL byte means binary data and gives null; with no candidates found, defaultValue is
	 * returned.
	 */
	public static String detectSeparator(InputStream in, String defaultValue) {
		try {
			byte[] buffer = new byte[4096];
			Map<Character, MutableInt> found = new HashMap<>();

			char ch;
			MutableInt num;
			int n1;
			if((n1 = in.read(buffer)) > 0) {
				for(int i = 0; i < n1; i++) {
					// Each byte is cast straight to char, so only single-byte separators are
					// recognized.
					switch(ch = (char)buffer[i]) {
					case '\0':
						// Found binary
						return null;
					case ' ':
					case '\t':
					case ',':
					case '\n':
						num = found.get(ch);
						if(num == null) {
							num = new MutableInt(0);
							found.put(ch, num);
						}
						num.increment();
						break;
					}
				}
			}

			String separator = defaultValue;
			int bestFound = 0;
			for(Map.Entry<Character, MutableInt> e: found.entrySet()) {
				if(bestFound < e.getValue().intValue()) {
					separator = e.getKey().toString();
					bestFound = e.getValue().intValue();
				}
			}

			return separator;
		}
		catch(Throwable e) {
			return defaultValue;
		}
	}

	public static String detectSeparator2(File file) {
		try(InputStream in = createInputStream(file)) {
			return detectSeparator2(in);
		}
		catch(Throwable e) {
			return null;
		}
	}

	/**
	 * Splits the first read of up to 512 KB into rows at each newline and counts space, tab, comma
	 * and semicolon per row. A character is kept only if its total is at least the row count and
	 * its per-row counts stay near their average. Among the kept characters, the highest total
	 * wins. A NUL byte, or no row with a candidate, gives null.
	 */
	public static String detectSeparator2(InputStream in) {
		try {
			byte[] buffer = new byte[512 * 1024];
			List<Multiset<Character>> separators = new ArrayList<>();

			// Collect all rows and characters
			Multiset<Character> row = HashMultiset.create();
			int n1;
			if((n1 = in.read(buffer)) > 0) {
				for(int i = 0; i < n1; i++) {
					char ch = (char)buffer[i];
					switch(ch) {
					case '\0':
						// Found binary
						return null;
					case ' ':
					case '\t':
					case ',':
					case ';':
						// A row joins the list only when its first candidate character is seen, so
						// rows without any are left out.
						if(row.isEmpty()) {
							separators.add(row);
						}

						row.add(ch);
						break;
					case '\n':
						row = HashMultiset.create();
						break;
					}
				}
			}

			// Not found enough rows
			if(separators.size() < 1) {
				return null;
			}
			else if(separators.size() > 2) {
				// Last row might be un-match
				separators.remove(separators.size() - 1);
			}

			// Create all found characters
			Multiset<Character> allCharacters = HashMultiset.create();
			for(Multiset<Character> e: separators) {
				for(Multiset.Entry<Character> e1: e.entrySet()) {
					allCharacters.add(e1.getElement(), e1.getCount());
				}
			}

			// Filter characters that appears in almost all rows
			Set<Character> found = new HashSet<>();
			for(Multiset.Entry<Character> e: allCharacters.entrySet()) {
				// The count equals e.getCount() here, so a character needs on average at least one
				// occurrence per row.
				if(allCharacters.count(e.getElement()) < separators.size()) {
					continue;
				}

				// Rows with 2, 2 and 3 commas give a total of 7, an average of 2.33 and a summed
				// deviation of 0.33+0.33+0.67 = 1.33.
				final double avg = e.getCount() / (double)separators.size();

				// Sum abs of each row's difference
				double diff = 0;
				for(Multiset<Character> r: separators) {
					diff += Math.abs(avg - r.count(e.getElement()));
				}

				// The limit uses integer division, so with 3 rows it is 1. The 1.33 above rejects
				// the comma, while counts of 2, 2 and 2 give 0 and keep it.
				if(diff < (separators.size() / 2)) {
					found.add(e.getElement());
				}
			}

			// Get maximum totals and most roughly appears
			int maxTotal = 0;
			Character result = null;
			for(Character c: found) {
				if(maxTotal < allCharacters.count(c)) {
					result = c;
					maxTotal = allCharacters.count(c);
				}
			}

			return result == null ? null : result.toString();
		}
		catch(Throwable e) {
			return null;
		}
	}

	/**
	 * Splits the first two lines with separator as a regular expression and returns true once a
	 * column both starts and ends with quote. If neither line has such a column, it returns false.
	 * Fewer than two lines, or any error, returns defaultValue.
	 */
	public static boolean detectQuoted(File file, Charset charset, String separator, String quote, boolean defaultValue) {
		try {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
				for(int i = 0; i < 2; i++) {
					String line = reader.readLine();
					if(line == null) {
						return defaultValue;
					}

					for(String col: line.split(separator)) {
						if(col.startsWith(quote) && col.endsWith(quote)) {
							return true;
						}
					}
				}

				return false;
			}
			finally {
				if(reader != null) {
					reader.close();
				}
			}
		}
		catch(Throwable e) {
			return defaultValue;
		}
	}

	public static boolean guessHeader(File file, Charset defaultCharset, String separator) {
		try(InputStream in = createInputStream(file)) {
			return guessHeader(in, defaultCharset, separator);
		}
		catch(Throwable e) {
			return false;
		}
	}

	/**
	 * Looks only at the first line, which counts as a header when no column parses as a number and
	 * no column after the first is empty. With ',' as separator, 'id,name' is a header but 'id,3'
	 * and 'id,,x' are not. A null charset means the platform default; empty input or any error
	 * gives false.
	 */
	public static boolean guessHeader(InputStream in, Charset charset, String separator) {
		if(charset == null) {
			charset = Charset.defaultCharset();
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in, charset));
			String line = reader.readLine();
			if(line == null) {
				return false;
			}
			String[] cols = line.split(separator);
			for(int i = 0; i < cols.length; i++) {
				String col = cols[i];
				if(i > 0 && col.length() == 0) {
					// If column is empty at second or later, can not be header
					return false;
				}

				try {
					Double.parseDouble(col);

					// It is not header if numeric value found
					return false;
				}
				catch(Exception e) {
					// Fine, this not is numeric value
				}
			}

			return true;
		}
		catch(Throwable e) {
			// Any error means guess false
			return false;
		}
	}

	/**
	 * Tries t<millis>-0 up to t<millis>-999 under baseDir and returns the first directory that
	 * mkdirs creates. mkdirs returns false for an existing name, so taken names are skipped.
	 */
	public static File createTempDir(File baseDir) throws IOException {
		String prefix = "t" + System.currentTimeMillis() + "-";
		for(int i = 0; i < 1000; i++) {
			File dir = new File(baseDir, prefix + i);
			if(dir.mkdirs()) {
				return dir;
			}
		}

		throw new IOException("Failed to create temp directory.");
	}

	/**
	 * Turns CR LF and lone CR into LF in one pass, so 'a\r\nb\rc' becomes 'a\nb\nc'. The output
	 * never grows, so a buffer of the input's length is enough.
	 */
	public static String replaceToLF(String s) {
		char[] buff = new char[s.length()];
		int l = 0;
		for(int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if(ch == '\r') {
				// Check next char
				if(i + 1 < s.length() && s.charAt(i + 1) == '\n') {
					i++;
				}

				ch = '\n';
			}

			buff[l++] = ch;
		}

		return new String(buff, 0, l);
	}
}
