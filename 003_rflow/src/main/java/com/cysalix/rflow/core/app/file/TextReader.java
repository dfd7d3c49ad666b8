/*
 * Base for row readers with one-row lookahead: hasNext caches a row from next() and nextLine hands
 * it out first. rowNum counts only rows returned by nextLine, and next() returns null at the end.
 */
package com.cysalix.rflow.core.app.file;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public abstract class TextReader implements Closeable {

	protected int rowNum;

	private List<String> cachedLine;

	public int getRowNum() {
		return rowNum;
	}

	public boolean hasNext() throws IOException {
		if(cachedLine != null) {
			return true;
		}

		cachedLine = next();
		return cachedLine != null;
	}

	public List<String> nextLine() throws IOException {
		if(cachedLine != null) {
			rowNum++;
			List<String> row = cachedLine;
			cachedLine = null;
			return row;
		}
		else {
			List<String> row = next();
			if(row != null) {
				rowNum++;
			}

			return row;
		}
	}

	protected abstract List<String> next() throws IOException;
}
