/*
 * String map that holds a task's title, comment and main flag under fixed keys. The typed setters
 * fire bean property-change events, but only when the value actually changes. Plain Map calls such
 * as put bypass those events. copy gives an independent map with no listeners, which is why
 * NodeTask.setProperty moves listeners over by hand.
 */
package com.cysalix.rflow.core.flow.task;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;

import org.apache.commons.lang3.ObjectUtils;

@SuppressWarnings("serial")
public class NodeTaskProperty extends HashMap<String, String> {

	/**
	 * Events carry this map as their source.
	 */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(
			this);
	public static final String MAIN = "main";
	public static final String TITLE = "title";
	public static final String COMMENT = "comment";

	/**
	 * Shallow HashMap clone; the new map gets its own PropertyChangeSupport, with no listeners and
	 * the copy as source.
	 */
	public NodeTaskProperty copy() {
		NodeTaskProperty copy = (NodeTaskProperty) this.clone();
		copy.propertyChangeSupport = new PropertyChangeSupport(copy);
		return copy;
	}

	/**
	 * Main is stored by key presence alone; isMain never reads the "true" value. Old and new
	 * values are fired as Booleans.
	 */
	public void setMain(boolean newIsMain) {
		boolean oldIsMain = isMain();
		if (oldIsMain == newIsMain)
			return;
		if (newIsMain)
			put(MAIN, "true");
		else
			remove(MAIN);

		firePropertyChange(MAIN, oldIsMain, newIsMain);
	}

	public boolean isMain() {
		return containsKey(MAIN);
	}

	/**
	 * A missing title reads as "", so setTitle("") on a fresh map stores nothing and fires
	 * nothing.
	 */
	public String getTitle() {
		return getOrDefault(TITLE, "");
	}

	public void setTitle(String newTitle) {
		String oldTitle = getTitle();
		// Null-safe comparison; an unchanged value returns before any put or event.
		if (ObjectUtils.equals(oldTitle, newTitle))
			return;

		put(TITLE, newTitle);
		firePropertyChange(TITLE, oldTitle, newTitle);
	}

	public String getComment() {
		return getOrDefault(COMMENT, "");
	}

	public void setComment(String newComment) {
		String oldComment = getComment();
		if (ObjectUtils.equals(oldComment, newComment))
			return;

		put(COMMENT, newComment);
		firePropertyChange(COMMENT, oldComment, newComment);
	}

	// ***********************************************************************
	// PropertyChange
	// ***********************************************************************
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public PropertyChangeListener[] getPropertyChangeListeners() {
		return propertyChangeSupport.getPropertyChangeListeners();
	}

	/**
	 * PropertyChangeSupport sends no event when the old and new values are equal and non-null.
	 */
	public void firePropertyChange(String propertyName, Object oldValue,
			Object newValue) {
		propertyChangeSupport.firePropertyChange(propertyName, oldValue,
				newValue);
	}
}
