package com.cysalix.rflow.ui.flow;

import edu.uci.ics.jung.visualization.control.GraphMousePlugin;
import edu.uci.ics.jung.visualization.control.PluggableGraphMouse;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

/**
 * PluggableGraphMouse repaints the whole viewer after every mouse event. A plain mouse move
 * changes nothing by itself (the viewer repaints roll-overs through its flow state), so moves are
 * passed to the plugins without that repaint.
 */
public class AdjustedPluggableGraphMouse extends PluggableGraphMouse {
	/**
	 * Holds the plugins that listen for motion, in the order they were added, so mouseMoved can
	 * reach them without the superclass.
	 */
	private final List<MouseMotionListener> motionPlugins = new ArrayList<MouseMotionListener>();

	@Override
	public void add(GraphMousePlugin plugin) {
		super.add(plugin);
		if (plugin instanceof MouseMotionListener) {
			motionPlugins.add((MouseMotionListener) plugin);
		}
	}

	@Override
	public void remove(GraphMousePlugin plugin) {
		super.remove(plugin);
		// Removing a plugin that never listened for motion leaves this list unchanged.
		motionPlugins.remove(plugin);
	}

	/**
	 * There is no call to super and no repaint. Plugins are asked in the order they were added,
	 * and the first one to consume the event stops the rest.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		for (MouseMotionListener plugin : motionPlugins) {
			plugin.mouseMoved(e);
			if (e.isConsumed()) {
				break;
			}
		}
	}
}
