/*
 * Loads two versions of a text into a DiffView, using a subclass that records the two text areas
 * it creates, then waits for the highlights and counts them by type.
 */
package com.cysalix.rflow.ui.view;

import static org.junit.Assert.assertEquals;

import com.cysalix.rflow.ui.common.component.CodingTextArea;
import com.cysalix.rflow.ui.common.component.Highlight;
import com.cysalix.rflow.ui.common.component.LineHighlight;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class DiffViewTest {

	/**
	 * A null highlight list counts as zero.
	 */
	private static int count(CodingTextArea area, Class<?> type) {
		int n = 0;
		if (area.getHighlights() != null) {
			for (Highlight h : area.getHighlights()) {
				n += type.isInstance(h) ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void marksChangedLinesAndTheChangedWordsInThem() throws Exception {
		// The areas are kept in creation order; the test takes the first as the left side and the
		// second as the right.
		List<CodingTextArea> areas = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> new DiffView() {
			@Override
			protected CodingTextArea createCodingTextArea() {
				CodingTextArea area = new CodingTextArea();
				areas.add(area);
				return area;
			}
		}.load("old", "a <- 1\nb <- 2\nc\n", "new", "a <- 1\nb <- 3\nc\nd\n"));
		CodingTextArea left = areas.get(0);
		CodingTextArea right = areas.get(1);
		// Highlights arrive after load returns, so this polls every 50 ms, up to 100 times (about
		// 5 seconds), until the right side has three.
		for (int i = 0; i < 100 && count(right, Highlight.class) < 3; i++) {
			Thread.sleep(50);
		}
		// An empty task flushes events already queued on the event thread before the text and
		// highlights are read.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("a <- 1\nb <- 3\nc\nd\n", right.getText());
		// line 2 replaced: a line mark and the word "2" on the left; "3" on the right
		assertEquals(1, count(left, LineHighlight.class));
		assertEquals(2, count(left, Highlight.class));
		// and the inserted line "d" is marked on the right only
		assertEquals(2, count(right, LineHighlight.class));
		assertEquals(3, count(right, Highlight.class));
	}
}
