/*
 * Split pane whose divider and outer pane draw no border, with a 6-pixel divider; every
 * constructor ends in init to apply this. A proportional divider location can be stored and is
 * applied on the first paint after it is set, when the pane already has a size.
 */
package com.cysalix.rflow.ui.common.component;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane without borders around the pane and its divider.
 */
public class FlatSplitPane extends JSplitPane {
	private Double initialDividerLocation;

	public FlatSplitPane() {
		super();
		init();
	}

	public FlatSplitPane(int newOrientation, boolean newContinuousLayout, Component newLeftComponent,
			Component newRightComponent) {
		super(newOrientation, newContinuousLayout, newLeftComponent,
				newRightComponent);
		init();
	}

	public FlatSplitPane(int newOrientation, boolean newContinuousLayout) {
		super(newOrientation, newContinuousLayout);
		init();
	}

	public FlatSplitPane(int newOrientation, Component newLeftComponent,
			Component newRightComponent) {
		super(newOrientation, newLeftComponent, newRightComponent);
		init();
	}

	public FlatSplitPane(int newOrientation) {
		super(newOrientation);
		init();
	}

	public FlatSplitPane(Component leftComponent, Component rightCompone) {
		// This two-component form always splits horizontally with continuous layout.
		super(JSplitPane.HORIZONTAL_SPLIT, true, leftComponent, rightCompone);
		init();
	}

	public FlatSplitPane(Component leftComponent, Component rightCompone,
			int initialLeftSize) {
		this(leftComponent, rightCompone);
		// An absolute pixel position, applied at once rather than deferred.
		this.setDividerLocation(initialLeftSize);
	}

	private void init() {
		// Replaces the look-and-feel UI so that createDefaultDivider yields a divider whose
		// setBorder does nothing, keeping it borderless whatever border is applied later.
		this.setUI(new BasicSplitPaneUI() {
			@Override
			public BasicSplitPaneDivider createDefaultDivider() {
				return new BasicSplitPaneDivider(this) {
					@Override
					public void setBorder(Border b) {
					}
				};
			}
		});
		this.setBorder(null);
		this.setDividerSize(6);
	}

	/**
	 * Takes a fraction such as 0.3, which on a 1000-pixel wide pane puts the divider near 300.
	 */
	public void setInitialDividerLocatioin(Double initialDividerLocation) {
		this.initialDividerLocation = initialDividerLocation;
	}

	@Override
	public void paint(Graphics g) {
		// Applied once and then cleared, so later paints do not undo divider moves made
		// afterwards.
		if (initialDividerLocation != null) {
			setDividerLocation(initialDividerLocation);
			initialDividerLocation = null;
		}
		super.paint(g);
	}
}
