/*
 * Feeds the values "Fred" and "Tom" to a guesser built with an empty set and expects the R type
 * "character".
 */
package com.cysalix.rflow.core.app.r.base;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class RTypeGuesserTest {

	@Test
	public void namesStartingWithFOrTAreCharacter() {
		RTypeGuesser guesser = new RTypeGuesser(Collections.emptySet());
		guesser.input("Fred");
		guesser.input("Tom");
		assertEquals("character", guesser.getGuess());
	}
}
