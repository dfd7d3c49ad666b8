/*
 * Tests ArgList's filtering against a list of defaults, and RScriptUtility's handling of calls
 * whose first argument is in brackets. defaults() gives x with an empty default and na.rm with
 * FALSE.
 */
package com.cysalix.rflow.core.app.r.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cysalix.rflow.ui.app.r.script.RScriptUtility;

import org.junit.Test;

public class ArgListTest {

	private static ArgList defaults() {
		ArgList defaults = new ArgList();
		defaults.add(new ArgEntry("x", ""));
		defaults.add(new ArgEntry("na.rm", "FALSE"));
		return defaults;
	}

	@Test
	public void leavesOutArgumentsThatKeepTheirDefault() {
		ArgList args = new ArgList(defaults());
		args.add(new ArgEntry("na.rm", "FALSE"));
		args.add(new ArgEntry("x", "data"));
		args.add(new ArgEntry("trim", "0.1"));

		// na.rm equals its default and is left out. x differs from its default and trim has none,
		// so both stay, in the order they were added.
		ArgList listed = args.list(true, false);
		assertEquals(2, listed.size());
		assertEquals("x", listed.get(0).getParam());
		assertEquals("trim", listed.get(1).getParam());
	}

	@Test
	public void allArgumentsAddsTheMissingDefaults() {
		ArgList args = new ArgList(defaults());
		args.add(new ArgEntry("x", "data"));

		// Only x was set; na.rm is added after it with its default FALSE.
		ArgList listed = args.list(false, true);
		assertEquals(2, listed.size());
		assertEquals("na.rm", listed.get(1).getParam());
		assertEquals("FALSE", listed.get(1).getValue());
	}

	@Test
	public void firstArgumentInBracketsKeepsTheArgumentsAfterIt() {
		// The bracketed first argument counts as one value, so c is still read as the second
		// argument.
		ArgList args = RScriptUtility.getArgList(RScriptUtility.getTokenList("f((a + b), c)"));
		assertEquals(2, args.size());
		assertEquals("(a + b)", args.get(0).getValue());
		assertEquals("c", args.get(1).getValue());
	}

	@Test
	public void callStaysCurrentAfterABracketedFirstArgument() {
		// The call is unclosed and the cursor is at its end; once the inner bracket closes, f is
		// still the current call.
		String code = "f((a + b), ";
		RScriptUtility.CurrentFunctionInfo info = RScriptUtility.getCurrentFunction(RScriptUtility.getTokenList(code),
				code.length());
		assertNotNull(info);
		assertEquals("f", info.getFunctionFullName());
	}
}
