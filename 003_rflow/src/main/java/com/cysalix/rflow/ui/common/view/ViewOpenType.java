/*
 * Modes for opening a view in a tab pane; dropped flow nodes use OPEN_NEW.
 */
package com.cysalix.rflow.ui.common.view;

public enum ViewOpenType {
	OPEN, OPEN_NEW, OPEN_OR_MOVE
}
