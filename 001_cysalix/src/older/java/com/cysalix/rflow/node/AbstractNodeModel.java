/*
 * Base implementation of NodeModel that stores an optional title and a NodeProperty, derives its
 * icon and shape from a NodeShape, and leaves copying to subclasses. The copy constructor lets
 * subclasses duplicate the shared state. Editing goes through showConfigDialog, which looks up the
 * controller registered in NodeModelManager for the runtime class and returns the model that
 * controller hands back. Equality compares the effective title and the property.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.exception.CanceledException;
import com.cysalix.rflow.exception.IncompatibleCommandException;
import com.cysalix.rflow.flow.rendering.NodeShape;
import com.cysalix.rflow.util.ObjectUtilities;

import java.awt.Shape;
import java.awt.Window;

import javax.swing.Icon;

/**
 * 任意のNodeModelの基本実装です。
 */
public abstract class AbstractNodeModel implements NodeModel {
	/**
	 * Null means no explicit title: getTitle then falls back to getDefaultTitle and isTitle
	 * reports false.
	 */
	private String title;
	private NodeProperty property = new NodeProperty();

	public AbstractNodeModel() {
	}
	
	/**
	 * Copies the title only when it was set explicitly, so the copy keeps falling back to the
	 * default title. The property is copied rather than shared, so edits to the copy's property
	 * leave the source unchanged.
	 */
	protected AbstractNodeModel(NodeModel model) {
		if (model.isTitle()) {
			setTitle(new String(model.getTitle()));
		}
		
		property = model.getProperty().copy();
	}

	@Override
	public final String getTitle() {
		if (title == null) {
			return getDefaultTitle();
		} else {
			return title;
		}
	}
	
	protected String getDefaultTitle() {
		return "";
	}

	@Override
	public final boolean isTitle() {
		if (title != null) {
			return true;
		}
		return false;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public final NodeProperty getProperty() {
		return property;
	}
	
	@Override
	public final void setProperty(NodeProperty property) {
		if (property == null) {
			throw new IllegalArgumentException("property can't be null");
		}
		this.property = property;
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public Icon getSmallIcon() {
		return getNodeShape().getSmallIcon();
	}

	@Override
	public Shape getShape() {
		return getNodeShape().getShape();
	}
	
	/**
	 * Subclasses override this to change appearance; getSmallIcon and getShape both read from the
	 * value returned here.
	 */
	protected NodeShape getNodeShape() {
		return NodeShape.RECTANGLE;
	}

	@Override
	public Shape getGlassShape() {
		return NodeShape.getGlassShape();
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	/**
	 * Non-editable models reject the call; an editable model passes this check but stores nothing
	 * here.
	 */
	@Override
	public void setCommand(String command)
		throws IncompatibleCommandException {
		if (!isEditable()) {
			throw new UnsupportedOperationException(
				"cannot invoke this method if not editable");
		}
	}

	@Override
	public NodeModel showConfigDialog(Window parent) throws CanceledException {
		// The lookup uses the exact runtime class, so each concrete subclass needs its own
		// registration.
		return NodeModelManager.getModelController(getClass()).getNodeModel(this);
	}

	@Override
	public abstract NodeModel copy();
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NodeModel)) {
			return false;
		}
		
		NodeModel model = (NodeModel) obj;
		// Uses getTitle rather than the field, so an unset title whose default is "x" equals an
		// explicit title "x".
		if (!ObjectUtilities.equals(getTitle(), model.getTitle())) {
			return false;
		}
		
		if (!ObjectUtilities.equals(getProperty(), model.getProperty())) {
			return false;
		}
		
		return true;
	}

}
