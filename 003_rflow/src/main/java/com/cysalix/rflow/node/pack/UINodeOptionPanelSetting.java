/*
 * Layout setting for node option panels; the main tab's preferred size defaults to 400 by 400.
 */
package com.cysalix.rflow.node.pack;

import java.awt.Dimension;

public class UINodeOptionPanelSetting {
	public Dimension size = new Dimension(400, 400);
}
