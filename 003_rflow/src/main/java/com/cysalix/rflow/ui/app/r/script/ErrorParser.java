/*
 * Turns one R syntax error into an RSyntaxTextArea parser notice. The error and the font metrics
 * are fixed at construction. Every parse call reuses the same result object: it clears the old
 * notices first, then adds at most one notice at the error's row and column.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.core.app.r.script.RSyntaxError;
import com.cysalix.rflow.ui.common.component.CodingUtility;

import java.awt.FontMetrics;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.Element;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.parser.AbstractParser;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParseResult;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParserNotice;
import org.fife.ui.rsyntaxtextarea.parser.ParseResult;

public class ErrorParser extends AbstractParser {
	private static final Logger LOGGER = Logger.getLogger(ErrorParser.class.getName());

	private RSyntaxError error;
	private DefaultParseResult result;
	private FontMetrics fm;

	public ErrorParser(final RSyntaxError error, final FontMetrics fm) {
		result = new DefaultParseResult(this);

		this.error = error;
		this.fm = fm;
	}

	@Override
	public ParseResult parse(RSyntaxDocument doc, String style) {
		result.clearNotices();
		result.setParsedLines(0, doc.getDefaultRootElement().getElementCount() - 1);

		if(error.isDetailedInfomation()) {
			try {
				// Rows from the error are 1-based, so row 3 reads element 2. A row past the last
				// line gives no element and therefore no notice. Other failures are logged below,
				// and the result is still returned.
				Element elem = doc.getDefaultRootElement().getElement(error.getRow() - 1); // 0-based
				if(elem != null) {
					// The column is turned into a character offset within the line using the font
					// metrics. That offset is added to the line's start to give the document
					// position of a one-character notice.
					int offset = CodingUtility.columnToOffset(doc, fm, elem.getStartOffset(), error.getColumn());
					result.addNotice(new DefaultParserNotice(this, error.getDetailMessage(), error.getRow() - 1, elem.getStartOffset() + offset, 1));
				}
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
		}	

		return result;
	}
}
