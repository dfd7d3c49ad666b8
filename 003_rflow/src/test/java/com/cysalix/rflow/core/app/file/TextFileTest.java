/*
 * Tests how TextFile reads a small CSV file written to a temporary folder. The cases are quoted
 * values that hold commas or newlines, a skipped header row, paged reading with quoting off,
 * reading from a position, and a zipped file. Each test builds its file through csv(), which sets
 * the path and turns the header on before any reader is opened.
 */
package com.cysalix.rflow.core.app.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes ASCII, so string lengths equal byte offsets in the file, which the position test
	 * relies on.
	 */
	private TextFile csv(String content) throws IOException {
		File file = folder.newFile();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
		TextFile textFile = new TextFile();
		textFile.putValue(TextFile.FILE, file.getPath());
		textFile.putValue(TextFile.HEADER, true);
		return textFile;
	}

	@Test
	public void readsQuotedValuesAfterTheSkippedHeader() throws IOException {
		// The second record's quoted field runs over a line break, so one record spans two lines
		// of the file.
		TextFile textFile = csv("name,remark\n\"Smith, J\",said hi\nLee,\"two\nlines\"\n");
		assertArrayEquals(new String[] { "name", "remark" }, textFile.getColumnNames());
		try (TextReader reader = textFile.reader()) {
			assertEquals(Arrays.asList("Smith, J", "said hi"), reader.nextLine());
			assertEquals(Arrays.asList("Lee", "two\nlines"), reader.nextLine());
			// the trailing newline makes no row
			assertNull(reader.nextLine());
		}
	}

	@Test
	public void pagesFollowOnWhereTheLastEndedAndKeepQuotesWhenQuotingIsOff() throws IOException {
		TextFile textFile = csv("0,a\n1,\"x\"\n2,y\n3,z\n");
		// With the header off, "0,a" is a data row, so the first page holds rows 0 and 1.
		textFile.putValue(TextFile.HEADER, false);
		textFile.putValue(TextFile.QUOTED, TextFile.QUOTED_NONE);
		PageTextReader pages = textFile.pageReader(2, 2);
		List<String[]> page = pages.nextPage();
		assertEquals(2, page.size());
		// With quoting off, the quotes stay part of the value.
		assertArrayEquals(new String[] { "1", "\"x\"" }, page.get(1));
		// The second page carries on at row 2 rather than starting again.
		page = pages.nextPage();
		assertArrayEquals(new String[] { "2", "y" }, page.get(0));
		assertArrayEquals(new String[] { "3", "z" }, page.get(1));
	}

	@Test
	public void readerFromAPositionKeepsTheRecordThatStartsThere() throws IOException {
		TextFile textFile = csv("name,remark\na,1\nb,2\n");
		// "name,remark\n" is 12 characters and "a,1\n" is 4, so position 16 is where "b,2" begins.
		try (TextReader reader = textFile.reader("name,remark\na,1\n".length())) {
			assertEquals(Arrays.asList("b", "2"), reader.nextLine());
			assertNull(reader.nextLine());
		}
	}

	@Test
	public void readsTheRecordsOfAZippedFile() throws IOException {
		// The empty file only supplies a path; the zip stream then replaces its content.
		TextFile textFile = csv("");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(textFile.getFile()))) {
			zip.putNextEntry(new ZipEntry("data.csv"));
			zip.write("name,remark\nx,1\n".getBytes(StandardCharsets.US_ASCII));
			zip.closeEntry();
		}
		// The plain reader() call reads the zipped entry, and the header flag still skips
		// "name,remark".
		try (TextReader reader = textFile.reader()) {
			assertEquals(Arrays.asList("x", "1"), reader.nextLine());
			assertNull(reader.nextLine());
		}
	}
}
