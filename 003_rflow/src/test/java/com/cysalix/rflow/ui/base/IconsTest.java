package com.cysalix.rflow.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.junit.Test;

/**
 * Icons load from the class path by their "16/..." and "32/..." names; a name without an image
 * gives a blank icon of its size, which can still be overlaid and grayed.
 */
public class IconsTest {

	@Test
	public void loadsIconsAndSurvivesMissingNames() {
		ImageIcon add = Icons.getIcon("16/add.png");
		assertEquals(16, add.getIconWidth());
		// The description carries the resource path the image was loaded from.
		assertTrue(add.getDescription().endsWith("/com/cysalix/rflow/resource/icon/16/add.png"));
		assertEquals(32, Icons.getIcon("32/script.png").getIconHeight());

		// A missing name still gives a blank icon of the size its 32/ prefix names.
		Icon missing = Icons.getIcon("32/no_such_icon.png");
		assertEquals(32, missing.getIconWidth());
		// A missing overlay image still yields an icon, and it keeps the base icon's 32-pixel
		// width.
		Icon overlaid = Icons.getOverlaidIcon(missing, "16/no_such_overlay.png", 10, 7, 6);
		assertEquals(32, overlaid.getIconWidth());
		// A missing name given by path still gives a grayed icon rather than null.
		assertNotNull(Icons.getDisabledIcon("16/no_such_icon.png"));
	}
}
