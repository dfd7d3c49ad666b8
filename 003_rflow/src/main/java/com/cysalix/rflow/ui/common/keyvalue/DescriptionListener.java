package com.cysalix.rflow.ui.common.keyvalue;

import javax.swing.JEditorPane;

/**
 * A choice or completion that is told when its description has been put into a description pane,
 * e.g. to scroll the pane to the part that concerns it.
 */
public interface DescriptionListener {

	/**
	 * Called once the pane already holds this listener's description.
	 */
	void descriptionDidSet(JEditorPane pane);
}
