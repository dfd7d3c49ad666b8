/*
 * A single-line syntax view that vertically centres its text and, inside an RCodingTextField,
 * scrolls it horizontally through that field's visibility model. The model-to-view, view-to-model,
 * insert and remove overrides first pass their allocation through adjustAllocation, so caret
 * placement and hit testing use the same shifted rectangle. After each insert or remove,
 * updateVisibilityModel recomputes the scroll range from the new preferred width.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.ui.common.component.CodingSyntaxView;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.BoundedRangeModel;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.ViewFactory;

public class RSyntaxFieldView extends CodingSyntaxView {

	public RSyntaxFieldView(Element elem) {
		super(elem);
	}
	
	/**
	 * Adjust allocation of the view (called from modelToView(), viewToModel() and the document update methods).
	 * @param a the given allocation to be adjusted
	 * @return adjusted shape rectangle
	 */
	protected Shape adjustAllocation(final Shape a) {
		if (a == null) {
			return null;
		}

		Rectangle alloc = a.getBounds();

		int vspan = (int) getPreferredSpan(Y_AXIS);
		int hspan = (int) getPreferredSpan(X_AXIS);

		if (alloc.height != vspan) {
			// vertically center the region
			int slop = alloc.height - vspan;
			// The height becomes the preferred span: height 25 and span 17 give a slop of 8, so y
			// moves down 4 and the height becomes 17.
			alloc.y += slop / 2;
			alloc.height -= slop;
		}

		// Update visibility model
		Container container = getContainer();
		if (!(container instanceof RCodingTextField)) {
			// don't adjust the horizontal region
			return alloc;
		}

		BoundedRangeModel v = ((RCodingTextField) container).getVisibility();
		int span = Math.max(hspan, alloc.width);
		int p0 = v.getValue();

		// The visible extent is one pixel narrower than the allocation, and the value is pulled
		// back so that value plus extent stays within span: width 100, text 300 and value 250 give
		// an extent of 99 and a p0 of 201.
		int viewSpan = Math.min(span, alloc.width - 1);
		if (p0 + viewSpan > span) {
			// horizontally move region
			p0 = span - viewSpan;
		}

		v.setRangeProperties(p0, viewSpan, v.getMinimum(), span, false);

		if (hspan < alloc.width) {
			// don't adjust the horizontal region
			return alloc;
		}

		// horizontally move region
		alloc.width = hspan;
		// The rectangle is widened to the full text and shifted left by the scroll value, so a
		// value of 201 moves the x origin 201 pixels left.
		alloc.x -= v.getValue();

		return alloc;
	}
	
	private void updateVisibilityModel() {
		Container container = getContainer();
		if (!(container instanceof RCodingTextField)) {
			return;
		}

		BoundedRangeModel v = ((RCodingTextField) container).getVisibility();
		int span = (int) getPreferredSpan(X_AXIS);
		int extent = v.getExtent();
		int maximum = Math.max(span, extent);

		// An unset extent of zero becomes the whole width, which makes the largest value zero and
		// resets scrolling to the start.
		extent = (extent == 0) ? maximum : extent;
		int maxValue = maximum - extent;
		
		int value = v.getValue();
		if (value + extent > maximum) {
			value = maximum - extent;
		}

		v.setRangeProperties(Math.max(0, Math.min(maxValue, value)), extent, 0, maximum, false);
	}

	@Override
	public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
		return super.modelToView(pos, adjustAllocation(a), b);
	}
	
	@Override
	public int viewToModel(float fx, float fy, Shape a, Position.Bias[] bias) {
		return super.viewToModel(fx, fy, adjustAllocation(a), bias);
	}

	@Override
	public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.insertUpdate(e, adjustAllocation(a), f);
		updateVisibilityModel();
	}
	
	@Override
	public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.removeUpdate(e, adjustAllocation(a), f);
		updateVisibilityModel();
	}
}
