/*
 * Checks R editing indentation in two ways: a document that records, per line, whether the next
 * line is to be indented, and RScriptUtility.correctIndentation applied to a selection. Both tests
 * first map "text/r" to RTokenMaker in the shared default factory, which the document then uses to
 * tokenize its text.
 */
package com.cysalix.rflow.core.app.r.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cysalix.rflow.ui.app.r.script.RScriptUtility;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;
import org.junit.Test;

public class IndentTest {

	@Test
	public void indentsAfterBraceAndFirstContinuationLineOnly() throws Exception {
		AbstractTokenMakerFactory tmf = (AbstractTokenMakerFactory) TokenMakerFactory.getDefaultInstance();
		tmf.putMapping("text/r", RTokenMaker.class.getName());
		RSyntaxDocumentWithIndentChanged doc = new RSyntaxDocumentWithIndentChanged(tmf, "text/r");
		doc.insertString(0, "f <- function(x) {\nx <- a +\n  b +\n  c\n", null);

		assertTrue(doc.getShouldIndentNextLine(0));
		assertTrue(doc.getShouldIndentNextLine(1));
		assertFalse(doc.getShouldIndentNextLine(2));
		assertFalse(doc.getShouldIndentNextLine(3));
	}

	@Test
	public void correctIndentationDropsOneLevelWhenNestedCallsCloseTogether() throws Exception {
		AbstractTokenMakerFactory tmf = (AbstractTokenMakerFactory) TokenMakerFactory.getDefaultInstance();
		tmf.putMapping("text/r", RTokenMaker.class.getName());
		RSyntaxTextArea area = new RSyntaxTextArea(new RSyntaxDocumentWithIndentChanged(tmf, "text/r"));
		area.setText("{\nf(g(\na))\nb\n}");
		area.selectAll();
		RScriptUtility.correctIndentation(area);

		// Trace: "f(g(" leaves two parentheses open, yet "a))" gets only one tab on top of the
		// brace's one, and once both close, "b" is back at one tab.
		assertEquals("{\n\tf(g(\n\t\ta))\n\tb\n}", area.getText());
	}
}
