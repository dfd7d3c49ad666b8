/*
 * A UI delegate for R coding components that supplies an RSyntaxTextArea editor kit and drives
 * Substance's state animations. A button model mirrors the text area's enabled, rollover and focus
 * state for a StateTransitionTracker. The tracker repaints through Substance's text-component
 * repaint callback. installListeners wires the rollover, model, focus and enabled-property
 * listeners, and uninstallListeners detaches the tracker and property listeners before calling the
 * superclass.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.ui.common.component.CodingTextAreaUI;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JComponent;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaEditorKit;
import org.pushingpixels.substance.internal.animation.StateTransitionTracker;
import org.pushingpixels.substance.internal.animation.TransitionAwareUI;
import org.pushingpixels.substance.internal.utils.RolloverTextControlListener;
import org.pushingpixels.substance.internal.utils.SubstanceCoreUtilities;
import org.pushingpixels.trident.swing.SwingRepaintCallback;

public class RCodingTextAreaUI extends CodingTextAreaUI
		implements TransitionAwareUI {

	private StateTransitionTracker stateTransitionTracker;
	/**
	 * This button model belongs to no button. It only carries the text area's state for the
	 * tracker and the rollover listener.
	 */
	private ButtonModel transitionModel;
	private RolloverTextControlListener substanceRolloverListener;
	private PropertyChangeListener substancePropertyChangeListener;
	/**
	 * One editor kit per UI instance; getEditorKit returns it for any component passed in.
	 */
	private EditorKit kit = new RSyntaxTextAreaEditorKit();

	public RCodingTextAreaUI(JComponent tc) {
		super(tc);

		transitionModel = new DefaultButtonModel();
		transitionModel.setArmed(false);
		transitionModel.setSelected(false);
		transitionModel.setPressed(false);
		transitionModel.setRollover(false);
		// Enabled is copied once at construction. Later changes arrive through the "enabled"
		// property listener added in installListeners.
		transitionModel.setEnabled(textArea.isEnabled());

		stateTransitionTracker = new StateTransitionTracker(textArea, transitionModel);
		stateTransitionTracker.setRepaintCallback(new StateTransitionTracker.RepaintCallback() {
			@Override
			public SwingRepaintCallback getRepaintCallback() {
				// The repaint callback is looked up on each request and targets this UI's own text
				// area.
				return SubstanceCoreUtilities.getTextComponentRepaintCallback(RCodingTextAreaUI.this.textArea);
			}
		});
	}

	public EditorKit getEditorKit(JTextComponent tc) {
		return this.kit;
	}

	@Override
	protected void installListeners() {
		super.installListeners();

		// The rollover listener updates transitionModel when the mouse enters or leaves the text
		// area.
		substanceRolloverListener = new RolloverTextControlListener(textArea, this, transitionModel);
		substanceRolloverListener.registerListeners();
		stateTransitionTracker.registerModelListeners();
		stateTransitionTracker.registerFocusListeners();

		substancePropertyChangeListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				String propName = evt.getPropertyName();
				// Only the "enabled" property is mirrored. All other property changes are ignored
				// here.
				if ("enabled".equals(propName)) {
					transitionModel.setEnabled(textArea.isEnabled());
				}
			}
		};
		textArea.addPropertyChangeListener(substancePropertyChangeListener);
	}

	@Override
	protected void uninstallListeners() {
		stateTransitionTracker.unregisterModelListeners();
		stateTransitionTracker.unregisterFocusListeners();
		textArea.removePropertyChangeListener(substancePropertyChangeListener);
		substancePropertyChangeListener = null;
		// The superclass is uninstalled last, the reverse of the order used in installListeners.
		super.uninstallListeners();
	}

	@Override
	protected void paintBackground(Graphics g) {

		super.paintBackground(g);
	}

	/**
	 * Every mouse event counts as inside the component for rollover tracking.
	 */
	public boolean isInside(MouseEvent me) {
		return true;
	}

	public StateTransitionTracker getTransitionTracker() {
		return this.stateTransitionTracker;
	}
}
