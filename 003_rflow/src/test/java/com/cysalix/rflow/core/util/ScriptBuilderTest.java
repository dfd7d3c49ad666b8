/*
 * Checks the text ScriptBuilder produces, with "\n" as the line break, in two cases: R code added
 * line by line with indentation changes, and a multi-line block added indented.
 */
package com.cysalix.rflow.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Indentation of generated R script blocks.
 */
public class ScriptBuilderTest {

	@Test
	public void indentsNestedBlocks() {
		ScriptBuilder b = new ScriptBuilder("\n");
		b.appLnInd("f <- function(x) {");
		b.appendLn("if (is.data.frame(x)) {");
		b.indentLn("x <- x[, 1]");
		b.unLn_Ind("} else {");
		b.appendLn("x <- x[1]");
		b.unind_Ln("}");
		b.append("x");
		b.appendLn();
		b.unind_Ln("}");
		// Each level is two spaces, so the expected lines sit 0, 2, 4, 2, 4, 2, 2 and 0 spaces
		// deep.
		assertEquals("f <- function(x) {\n"
				+ "  if (is.data.frame(x)) {\n"
				+ "    x <- x[, 1]\n"
				+ "  } else {\n"
				+ "    x <- x[1]\n"
				+ "  }\n"
				+ "  x\n"
				+ "}\n", b.toString());
	}

	@Test
	public void appendIndentedShiftsEveryLineOfABlock() {
		ScriptBuilder b = new ScriptBuilder("\n");
		b.appendLn("for (i in 1:3) {");
		// Every line of the block gets one more level, so the print line's own two spaces become
		// four.
		b.appendIndented("if (i > 1) {\n  print(i)\n}");
		b.append("}");
		assertEquals("for (i in 1:3) {\n  if (i > 1) {\n    print(i)\n  }\n}", b.toString());
		// text in the middle of a line is not indented, nor are line breaks inside it
		b = new ScriptBuilder("\n");
		b.indent().append("cat(\"a\nb\")").append(';');
		assertEquals("  cat(\"a\nb\");", b.toString());
	}
}
