/*
 * A text area UI for the R editor that supplies its own editor kit and wires Substance's
 * state-transition animation into the text area. The kit's icon row header is a
 * CodingIconRowHeader given the error icon. The constructor builds a button model that mirrors the
 * area's enabled state and a tracker that repaints through Substance's text-component callback.
 * installListeners adds the rollover listener, the tracker's model and focus listeners, and an
 * enabled-property listener. uninstallListeners removes the tracker's listeners and the property
 * listener.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.ui.component.CodingTextAreaUI;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaEditorKit;
import org.fife.ui.rtextarea.IconRowHeader;
import org.fife.ui.rtextarea.RTextArea;
import org.pushingpixels.substance.internal.animation.StateTransitionTracker;
import org.pushingpixels.substance.internal.animation.TransitionAwareUI;
import org.pushingpixels.substance.internal.utils.RolloverTextControlListener;
import org.pushingpixels.substance.internal.utils.SubstanceCoreUtilities;
import org.pushingpixels.trident.swing.SwingRepaintCallback;

/**
 * Substance UI for {@link RflowCodingTextArea}.
 */
public class RflowCodingTextAreaUI extends CodingTextAreaUI
    implements TransitionAwareUI {

  /**
   * Loaded once and shared by every UI instance for the row header's error marks.
   */
  private static final Icon ERROR_ICON = FileResource.getIcon(FileResource.ERROR);

  private StateTransitionTracker stateTransitionTracker;
  private ButtonModel transitionModel;
  private RolloverTextControlListener substanceRolloverListener;
  private PropertyChangeListener substancePropertyChangeListener;

  /**
   * Each UI instance holds its own kit, and getEditorKit returns it for every component.
   */
  private EditorKit kit = new RSyntaxTextAreaEditorKit() {
    @Override
    public IconRowHeader createIconRowHeader(RTextArea textArea) {
      return new CodingIconRowHeader((RSyntaxTextArea) textArea, ERROR_ICON);
    }
  };

  /**
   * Use it in lieu of {@code createUI}.
   *
   * @param c JComponent
   */
  public RflowCodingTextAreaUI(JComponent c) {
    super(c);
    // create substance transition model
    transitionModel = new DefaultButtonModel();
    // All interaction flags start false; enabled is copied from the area so the first animation
    // state matches it.
    transitionModel.setArmed(false);
    transitionModel.setSelected(false);
    transitionModel.setPressed(false);
    transitionModel.setRollover(false);
    transitionModel.setEnabled(textArea.isEnabled());

    // textArea is the field filled in by the superclass constructor, which is why the tracker is
    // built after super(c).
    stateTransitionTracker = new StateTransitionTracker(textArea,
        transitionModel);
    stateTransitionTracker.setRepaintCallback(
        new StateTransitionTracker.RepaintCallback() {
          @Override
          public SwingRepaintCallback getRepaintCallback() {
            // The callback is looked up on each request rather than cached.
            return SubstanceCoreUtilities
                .getTextComponentRepaintCallback(textArea);
          }
        }
    );
  }

  /**
   * Returns the EditorKit the specified component's UI should use for
   * reading/writing the document.
   *
   * @param c The component.
   * @return The editor kit.
   */
  public EditorKit getEditorKit(JTextComponent c) {
    return kit;
  }

  @Override
  protected void installListeners() {
    super.installListeners();

    // substance transition listener
    substanceRolloverListener = new RolloverTextControlListener(textArea,
        this, transitionModel);
    substanceRolloverListener.registerListeners();
    stateTransitionTracker.registerModelListeners();
    stateTransitionTracker.registerFocusListeners();
    this.substancePropertyChangeListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        if ("enabled".equals(evt.getPropertyName())) {
          // Keeps the transition model's enabled flag in step with the area whenever its enabled
          // property changes.
          transitionModel.setEnabled(textArea.isEnabled());
        }
      }
    };
    textArea.addPropertyChangeListener(substancePropertyChangeListener);
  }

  @Override
  protected void uninstallListeners() {
    // The tracker's listeners and the property listener are removed before the superclass cleanup
    // runs.
    stateTransitionTracker.unregisterModelListeners();
    stateTransitionTracker.unregisterFocusListeners();
    textArea.removePropertyChangeListener(substancePropertyChangeListener);
    substancePropertyChangeListener = null;

    super.uninstallListeners();
  }

  @Override
  protected void paintBackground(Graphics g) {
    super.paintBackground(g);
  }

  //// TransitionAwareUI

  @Override
  public boolean isInside(MouseEvent mouseEvent) {
    // Every mouse event counts as inside the component for rollover tracking.
    return true;
  }

  public StateTransitionTracker getTransitionTracker() {
    return stateTransitionTracker;
  }
}
