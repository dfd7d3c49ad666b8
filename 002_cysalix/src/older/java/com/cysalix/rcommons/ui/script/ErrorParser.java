/*
 * Parser that reports at most one notice, for the syntax error it was built with. Each parse
 * clears old notices and marks every line as parsed. When the error has detailed information, it
 * turns the error's one-based row and its column into a document offset and adds a one-character
 * notice there.
 */
package com.cysalix.rcommons.ui.script;

import com.cysalix.rcommons.RCommons;
import com.cysalix.rcommons.script.RSyntaxError;

import java.awt.FontMetrics;
import java.util.logging.Level;

import javax.swing.text.Element;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.parser.AbstractParser;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParseResult;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParserNotice;
import org.fife.ui.rsyntaxtextarea.parser.ParseResult;

public class ErrorParser extends AbstractParser {

	private DefaultParseResult result = new DefaultParseResult(this);
	private RSyntaxError error;
	private FontMetrics fm;
	
	public ErrorParser(RSyntaxError error, FontMetrics fm) {
		this.error = error;
		this.fm = fm;
	}
	
	public ParseResult parse(RSyntaxDocument doc, String style) {

		result.clearNotices();
		result.setParsedLines(0, doc.getDefaultRootElement().getElementCount() - 1);
		
		if (error.isDetailedInfomation()) {
			
			try {
				// The row is one-based, so row 1 selects element 0.
				Element e = doc.getDefaultRootElement().getElement(error.getRow() - 1);
				if (e != null) {
					int offset = RScriptUtility.columnToOffset(doc, fm, e.getStartOffset(), error.getColumn());
					result.addNotice(new DefaultParserNotice(this, error.getDetailMessage(), error.getRow() - 1, e.getStartOffset() + offset, 1));
				}
			} catch (Exception e) {
				// A failure is logged and the result is still returned without a notice.
				RCommons.LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		
		return result;
	}
}
