/*
 * Builds new, preconfigured MyFileFilter instances for the file types handled in file choosers: R
 * sources, rflow documents, PNG, JPEG, EMF, SVG, EPS and YAML. Each factory adds the accepted
 * extensions, given without a dot, then sets the description from the Messages bundle. Every call
 * returns its own instance, so callers can change one filter without touching another.
 */
package com.cysalix.rflow.ui.common.util;

import com.cysalix.rflow.resource.Messages;

/**
 * This is a factory class for generating MyFileFilter.
 *
 */
public class FileFilterFactory {
	public static MyFileFilter createRFileFilter() {
		MyFileFilter filter = new MyFileFilter();
		filter.addExtention("R");
		// The text is looked up when the filter is created, so the filter keeps the string of the
		// locale active at that moment.
		filter.setDescription(Messages.getString("FileFilter.rsource")); //$NON-NLS-1$
		return filter;
	}

	public static MyFileFilter createRflowFileFilter() {
		MyFileFilter filter = new MyFileFilter();
		filter.addExtention("rflow"); //$NON-NLS-1$
		filter.setDescription(Messages.getString("FileFilter.rflow")); //$NON-NLS-1$
		return filter;
	}

	public static MyFileFilter createPngFileFilter() {
		MyFileFilter filter = new MyFileFilter();
		filter.addExtention("png"); //$NON-NLS-1$
		filter.setDescription(Messages.getString("FileFilter.png")); //$NON-NLS-1$
		return filter;
	}

	/**
	 * Both spellings are added, under a single description.
	 */
	public static MyFileFilter createJpegFileFilter() {
		MyFileFilter filter = new MyFileFilter();
		filter.addExtention("jpg"); //$NON-NLS-1$
		filter.addExtention("jpeg"); //$NON-NLS-1$
		filter.setDescription(Messages.getString("FileFilter.jpeg")); //$NON-NLS-1$
		return filter;
	}

	public static MyFileFilter createEmfFileFilter() {
		MyFileFilter filter = new MyFileFilter();
		filter.addExtention("emf"); //$NON-NLS-1$
		filter.setDescription(Messages.getString("FileFilter.emf")); //$NON-NLS-1$
		return filter;
	}

	public static MyFileFilter createSvgFileFilter() {
		MyFileFilter filter = new MyFileFilter();
		filter.addExtention("svg"); //$NON-NLS-1$
		filter.setDescription(Messages.getString("FileFilter.svg")); //$NON-NLS-1$
		return filter;
	}

	public static MyFileFilter createEpsFileFilter() {
		MyFileFilter filter = new MyFileFilter();
		filter.addExtention("eps"); //$NON-NLS-1$
		filter.setDescription(Messages.getString("FileFilter.eps")); //$NON-NLS-1$
		return filter;
	}

	public static MyFileFilter createYamlFileFilter() {
		MyFileFilter filter = new MyFileFilter();
		filter.addExtention("yaml"); //$NON-NLS-1$
		filter.addExtention("yml"); //$NON-NLS-1$
		// Unlike the other factories, this description is a fixed English string, not a Messages
		// lookup.
		filter.setDescription("YAML File"); //$NON-NLS-1$
		return filter;
	}
}
