package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.core.base.ClassRef;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Icons from the class path under {@link ClassRef#ICON}, named like "16/add.png" or "32/script.png".
 * A name without a resource gives a blank icon of the size its folder names, so nothing fails on it.
 */
public class Icons {
	private static final Logger LOGGER = Logger.getLogger(Icons.class.getName());

	/** Overlay size used when the caller gives none. */
	private static final int OVERLAY_SIZE = 10;

	/**
	 * Neither cache is ever emptied. Blank icons are cached too, so a missing name logs its
	 * warning only once.
	 */
	private static final Map<String, ImageIcon> ICONS = new HashMap<String, ImageIcon>();
	private static final Map<String, ImageIcon> DISABLED_ICONS = new HashMap<String, ImageIcon>();

	private Icons() {
	}

	/**
	 * Synchronized on the class, which guards both caches.
	 */
	public static synchronized ImageIcon getIcon(String name) {
		if (name == null) {
			return null;
		}
		ImageIcon icon = ICONS.get(name);
		if (icon == null) {
			URL url = Icons.class.getResource(ClassRef.ICON + "/" + name);
			if (url != null) {
				icon = new ImageIcon(url);
			} else {
				LOGGER.warning("Icon not found: " + name);
				// Only a "32/" prefix gives 32. Any other name, such as "24/x.png", gets a 16x16
				// blank.
				int size = name.startsWith("32/") ? 32 : 16;
				icon = new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
			}
			ICONS.put(name, icon);
		}
		return icon;
	}

	public static Image getImage(String name) {
		return getIcon(name).getImage();
	}

	public static synchronized Icon getDisabledIcon(String name) {
		ImageIcon icon = DISABLED_ICONS.get(name);
		if (icon == null) {
			// The grayed image is cached apart from the normal one, under the same name.
			icon = new ImageIcon(GrayFilter.createDisabledImage(getImage(name)));
			DISABLED_ICONS.put(name, icon);
		}
		return icon;
	}

	/** The overlay in its default size at the lower right corner of the icon. */
	public static Icon getOverlaidIcon(Icon icon, String overlay) {
		return getOverlaidIcon(icon, overlay, OVERLAY_SIZE);
	}

	/** The overlay scaled to size at the lower right corner of the icon. */
	public static Icon getOverlaidIcon(Icon icon, String overlay, int size) {
		// With a 16x16 icon and the default size of 10, the overlay is drawn at (6, 6).
		return getOverlaidIcon(icon, overlay, size, icon.getIconWidth() - size, icon.getIconHeight() - size);
	}

	/** The overlay scaled to size, its upper left corner at (x, y) of the icon; no icon gives none. */
	public static Icon getOverlaidIcon(Icon icon, String overlay, int size, int x, int y) {
		if (icon == null) {
			return null;
		}
		// The result has the icon's size. Any part of the overlay beyond it is cut off.
		BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		// Smooths the overlay when it is scaled to size.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Some icons need a non-null component to paint; a throwaway label serves.
		icon.paintIcon(new JLabel(), g, 0, 0);
		g.drawImage(getImage(overlay), x, y, size, size, null);
		g.dispose();
		return new ImageIcon(img);
	}
}
