/*
 * Models the two tunnel nodes, "in" and "out", each kept as one shared instance created on first
 * request. Both draw as the same ellipse and give an empty command. Configuring and retitling are
 * refused. copy() returns the instance itself, and equals() holds only for that same instance.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.exception.CanceledException;
import com.cysalix.rflow.node.AbstractNodeModel;
import com.cysalix.rflow.node.NodeModel;

import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.Ellipse2D;

public class TunnelNodeModel extends AbstractNodeModel {

	/**
	 * The ellipse is 11 wide and 22 tall, spanning x from -5 to 6 and y from -11 to 11 around the
	 * node origin.
	 */
	private static final Shape ellipseShape = new Ellipse2D.Double(-5, -11, 11,
			22);

	private int type;

	private static final int IN = 0;

	private static final int OUT = 1;

	private static TunnelNodeModel inModel = null;

	private static TunnelNodeModel outModel = null;

	private TunnelNodeModel(int type) {
		this.type = type;
	}

	public static TunnelNodeModel getInTunnelModel() {
		if (inModel == null) {
			// Built on the first call; later calls return this same object.
			inModel = new TunnelNodeModel(IN);
		}
		return inModel;
	}

	public static TunnelNodeModel getOutTunnelModel() {
		if (outModel == null) {
			outModel = new TunnelNodeModel(OUT);
		}
		return outModel;
	}

	@Override
	public NodeModel showConfigDialog(Window parent) throws CanceledException {
		// Opening the dialog always throws CanceledException, so callers always see a cancel.
		throw new CanceledException();
	}

	public String getCommand() {
		return "";
	}

	@Override
	protected String getDefaultTitle() {
		switch (type) {
		case IN:
			return "in";
		case OUT:
			return "out";
		default:
			// Reached only for a type other than IN or OUT, which neither getter passes.
			return null;
		}
	}

	@Override
	public void setTitle(String title) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Shape getShape() {
		return ellipseShape;
	}

	public boolean isInModel() {
		if (type == IN) {
			return true;
		}

		return false;
	}

	public boolean isOutModel() {
		if (type == OUT) {
			return true;
		}

		return false;
	}

	@Override
	public NodeModel copy() {
		// このモデルは1つしか持たないので
		// コピーを作る必要がない
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		// True only when obj is this very instance and super.equals also agrees.
		if (this == obj && super.equals(obj)) {
			return true;
		}

		return false;
	}
}
