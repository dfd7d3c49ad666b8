/*
 * Shows a busy indicator: a label whose icon switches between the DESKTOP_16 image and a grayed
 * copy of it as busy-state notifications arrive, starting grayed.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.FileResource;
import com.cysalix.rflow.console.BusyListener;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * shows whether something is busy
 */
public class BusyLabel extends JLabel implements BusyListener {

	private final Icon notBusy = new ImageIcon(GrayFilter.createDisabledImage(FileResource.DESKTOP_16.getImage()));
	private final Icon Busy = FileResource.DESKTOP_16;

	/**
	 * Constructor
	 */
	public BusyLabel() {
		super();
		setIcon(notBusy);
	}

	@Override
	public void busyStateChanged(final int which) {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Only the value 1 means busy; every other value, including 0 and negatives, shows
				// the grayed icon.
				if (which == 1) {
					setIcon(Busy);
				} else {
					setIcon(notBusy);
				}
			}
		});

	}

}
