/*
 * Split pane with no border around itself or its divider. An optional divider position, given as a
 * fraction, is applied on the first paint, once the pane has a size, rather than at construction.
 */
package com.cysalix.rflow.ui.component;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class FlatSplitPane extends JSplitPane {
	private Double initialDividerLocation;
	public FlatSplitPane() {
		init();
	}
	public FlatSplitPane(int newOrientation, boolean newContinuousLayout, Component newLeftComponent, Component newRightComponent) {
		super(newOrientation, newContinuousLayout, newLeftComponent, newRightComponent);
		init();
	}
	public FlatSplitPane(int newOrientation, boolean newContinuousLayout) {
		super(newOrientation, newContinuousLayout);
		init();
	}
	public FlatSplitPane(int newOrientation, Component newLeftComponent, Component newRightComponent) {
		super(newOrientation, newLeftComponent, newRightComponent);
		init();
	}
	public FlatSplitPane(int newOrientation) {
		super(newOrientation);
		init();
	}

	private void init() {
		// The custom divider ignores every setBorder call, so the look and feel cannot put a
		// border back on it.
		setUI(new BasicSplitPaneUI() {
			public BasicSplitPaneDivider createDefaultDivider() {
				return new BasicSplitPaneDivider(this) {
					public void setBorder(Border b) {
					}
				};
			}
		});
		setBorder(null);
	}

	public void setInitialDividerLocatioin(Double f) {
		this.initialDividerLocation = f;
	}

	@Override
	public void paint(Graphics g) {
		// Applied once and then cleared, so later paints keep wherever the user drags the divider;
		// 0.3 puts it at 30% of the pane.
		if (initialDividerLocation != null) {
			this.setDividerLocation(initialDividerLocation);
			initialDividerLocation = null;
		}
		super.paint(g);
	}
}
