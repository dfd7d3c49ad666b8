/*
 * Writes 1000 gzip-compressed CSV lines, opens them in a RandomAccessTable on the Swing thread and
 * reads the first shown cell through its private "table" field after seeking to two offsets in the
 * decompressed data. It checks that an offset inside a row shows that row first, and that an
 * offset past the data shows the last row.
 */
package com.cysalix.rflow.ui.app.file;

import static org.junit.Assert.assertEquals;

import com.cysalix.rflow.core.app.file.TextFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RandomAccessTableTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void gzipPagesStartAtALineHeadOfTheDecompressedData() throws Exception {
		File file = folder.newFile("rows.csv.gz");
		try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), StandardCharsets.US_ASCII)) {
			// Each line takes 7, 9 or 11 bytes for one-, two- or three-digit numbers, so the 1000
			// rows fill 70 + 810 + 9900 = 10780 decompressed bytes.
			for (int i = 0; i < 1000; i++) {
				w.write(i + ",row" + i + "\n");
			}
		}
		TextFile textFile = new TextFile();
		textFile.putValue(TextFile.FILE, file.getPath());
		textFile.putValue(TextFile.HEADER, false);
		// the decompressed offset 5000 lies in row 474, which starts at 4994
		Object[] firstRows = new Object[2];
		// invokeAndWait blocks until the Swing work ends, so firstRows is filled before the
		// assertions read it.
		SwingUtilities.invokeAndWait(() -> {
			RandomAccessTable table = new RandomAccessTable();
			table.setOutputFile(textFile);
			try {
				JTable view = (JTable) FieldUtils.readField(table, "table", true);
				table.setOutputPosition(5000);
				firstRows[0] = view.getValueAt(0, 0);
				// the slider's end lies past the data: the last row shows
				table.setOutputPosition(file.length() * 5);
				firstRows[1] = view.getValueAt(0, 0);
			} catch (IllegalAccessException e) {
				// The Runnable cannot throw the checked reflection exception, so it is rethrown as
				// a test failure.
				throw new AssertionError(e);
			}
		});
		assertEquals("474", firstRows[0]);
		assertEquals("999", firstRows[1]);
	}
}
