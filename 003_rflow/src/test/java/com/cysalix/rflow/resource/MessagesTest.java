package com.cysalix.rflow.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Texts come from the bundle with their arguments in place; a key the bundle lacks shows as
 * "!key!" instead of failing.
 */
public class MessagesTest {

	@Test
	public void formatsArgumentsAndMarksMissingKeys() {
		assertEquals("Syntax error at line 12", Messages.format("Error.syntax_error_at", 12));
		// getStringWithDots gives the bundle text with the dots added.
		assertEquals("Open Flow...", Messages.getStringWithDots("Action.open_flow"));

		assertFalse(Messages.containsKey("Sample.no_such_sample"));
		assertEquals("!Sample.no_such_sample!", Messages.getString("Sample.no_such_sample"));
		// A missing key gives the marked key even when arguments are passed; the arguments are
		// dropped.
		assertEquals("!No.such_key!", Messages.format("No.such_key", "x"));
	}
}
