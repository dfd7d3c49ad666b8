package com.cysalix.rflow.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Version comparison, as used to update operations saved by older plugins and to detect program
 * updates.
 */
public class VersionTest {

	@Test
	public void comparesPartByPartWithBuildNumber() {
		Version saved = Version.parse("0.3.0");
		Version plugin = new Version(0, 3, 0, 1);
		assertTrue(plugin.isNewerThan(saved));
		assertFalse(saved.isNewerThan(plugin));
		// only the build differs: the version string is the same, so the node is not modified
		assertEquals(saved.getVersionString(), plugin.getVersionString());
		assertTrue(Version.ZERO.isOlderThan("0.1"));
		// Parts compare as numbers, not as text: 10 beats 9 in either place.
		assertTrue(new Version(0, 2, 10).isNewerThan(new Version(0, 2, 9)));
		// 0.3.1 is not older than 0.3, so a missing part never makes a version newer.
		assertFalse(new Version(0, 3, 1).isOlderThan("0.3"));
		assertTrue(Version.parse("0.10.0").isNewerThan(Version.parse("0.9.9")));
	}

	@Test
	public void textFormRoundTripsAndBadTextFallsBack() {
		Version v = new Version(0, 5, 0, 1);
		assertEquals("0.5.0.1", v.toString());
		assertEquals(0, v.compareTo(Version.parse(v.toString())));
		// Unreadable text and null both return the very default object passed in.
		assertSame(Version.ZERO, Version.parseOrDefault("x.y", Version.ZERO));
		assertSame(Version.ZERO, Version.parseOrDefault(null, Version.ZERO));
		// a stored version that can't be read counts as zero, so the running version is newer
		assertTrue(new Version(1, 0, 0).isNewerThan(""));
		// True only when the second version is newer than the first; equal versions give false.
		assertTrue(Version.isNewer("1.2.0", "1.3.0"));
		assertFalse(Version.isNewer("1.3.0", "1.3.0"));
	}

	@Test
	public void programVersionWithLabelAndDate() {
		// Text after the numbers splits into a label and a date. The year comes from the date and
		// is null when there is no date.
		Version v = Version.parse("1.3.0 beta 2 2017-12-01 10:00");
		assertEquals("1.3.0", v.getVersionString());
		assertEquals("beta 2", v.getLabel());
		assertEquals("2017-12-01 10:00", v.getDate());
		assertEquals("2017", v.getYear());
		assertEquals("1", v.getVersionMajor());
		assertNull(Version.parse("1.3.0").getYear());
	}
}
