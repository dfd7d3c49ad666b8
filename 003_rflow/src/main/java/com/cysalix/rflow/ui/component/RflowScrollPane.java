/*
 * A JScrollPane whose every constructor replaces the border with an empty one, so the pane draws
 * no outline of its own. Otherwise it behaves like the base class.
 */
package com.cysalix.rflow.ui.component;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

@SuppressWarnings("serial")
public class RflowScrollPane extends JScrollPane {

	public RflowScrollPane() {
		super();
		init();
	}

	public RflowScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
		super(view, vsbPolicy, hsbPolicy);
		init();
	}

	public RflowScrollPane(Component view) {
		super(view);
		init();
	}

	public RflowScrollPane(int vsbPolicy, int hsbPolicy) {
		super(vsbPolicy, hsbPolicy);
		init();
	}

	private void init() {
		setBorder(BorderFactory.createEmptyBorder());
	}
}
