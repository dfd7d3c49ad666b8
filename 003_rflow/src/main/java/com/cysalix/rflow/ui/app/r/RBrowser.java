package com.cysalix.rflow.ui.app.r;

/**
 * The Interface RBrowser.
 */
public interface RBrowser {
	
	/**
	 * Open.
	 *
	 * @param address the address
	 * @param newTab the new tab
	 */
	public void open(String address, boolean newTab);
	
}
