/*
 * Lets a comment node be saved as two string properties, rebuilt from them, and edited in place on
 * the flow viewer instead of in a dialog. editOnViewer opens the comment, lays its text component
 * over the node's position on the viewer and hides the drawn node. An EditingHandler then waits
 * for the editor to lose focus or for the viewer to report a change. Either event removes the
 * editor, puts back the state the comment had before editing, notifies listeners that the model
 * changed, and deletes the node if the comment text is blank.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.ModelCreationFailedException;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.cysalix.rflow.ui.node.ShortNodeModelController;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Point2D;
import java.util.Properties;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class CommentNodeModelController extends ShortNodeModelController {

  /**
   * Property names shared by getOptionProperties and createModel; renaming one stops createModel
   * from finding values written under the old name.
   */
  private String
      KEY_COMMENT = "comment",
      KEY_STATE = "state";

  @Override
  public NodeModel createNewModel() {
    return new CommentNodeModel();
  }

  @Override
  public Properties getOptionProperties(NodeModel model) {
    CommentNodeModel m = (CommentNodeModel)model;
    Properties p = new Properties();
    p.setProperty(KEY_COMMENT, m.getComment());
    p.setProperty(KEY_STATE, m.getNodeComment().getState());
    return p;
  }

  @Override
  public NodeModel createModel(Properties properties, Element e, String typeID, ViewLayout[] layouts) throws ModelCreationFailedException {
    CommentNodeModel model = new CommentNodeModel();
    model.setComment(properties.getProperty(KEY_COMMENT, ""));
    // Missing properties fall back to an empty comment in the "opened" state.
    model.getNodeComment().setState(properties.getProperty(KEY_STATE, "opened"));
    return model;
  }

  @Override
  public Class<? extends NodeModel> getModelClass() {
    return CommentNodeModel.class;
  }

  @Override
  public Window createEditDialog(FlowViewer owner, FlowNode node, boolean enableStdOut, boolean undoable) {
    // Returns no dialog; comment text is edited directly on the viewer through editOnViewer.
    return null;
  }

  @Override
  public boolean canOpen() {
    return false;
  }

  @Override
  public boolean canEditOnViewer() {
    return true;
  }

  @Override
  public void editOnViewer(FlowViewer view, FlowNode node) {
    CommentNodeModel model = (CommentNodeModel)node.getModel();

    // The state is saved before it is forced to "opened" so that the handler can put it back when
    // editing ends.
    String editStartState = model.getNodeComment().getState();
    model.getNodeComment().setState("opened");
    model.getNodeComment().setEditing(true);

    JTextComponent comp = (JTextComponent)model.getComponent(false, false);
    // A missing component, or one already added to this viewer, returns here, so no second editor
    // or handler is added.
    if (comp == null || comp.getParent() == view) {
      return;
    }
    view.add(comp);

    Point2D nodeP = view.getGraphLayout().getLocation(node);
    if (nodeP == null) {
      return;
    }
    // The layout location is in graph coordinates; layoutTransform maps it to viewer coordinates
    // before getRect sizes the editor there.
    nodeP = view.layoutTransform(nodeP);

    comp.setBounds(model.getRect((int)nodeP.getX(), (int)nodeP.getY()));

    comp.requestFocusInWindow();
    // Hides the node's own rendering so only the overlaid editor shows.
    model.setVisible(false);

    // The handler is installed last, after the editor is on the viewer and has asked for focus.
    new EditingHandler(node, model, editStartState).install(comp, view);
  }

  private static class EditingHandler implements ChangeListener, FocusListener {

    private FlowNode node;
    private CommentNodeModel model;

    private String oldState;
    private Component component;
    private FlowViewer viewer;

    public EditingHandler(FlowNode node, CommentNodeModel model, String oldState) {
      this.node = node;
      this.model = model;
      this.oldState = oldState;
    }

    /**
     * Listens for both focus loss and viewer changes; whichever comes first ends the edit, and
     * restoreCommentState unregisters both.
     */
    private void install(Component component, FlowViewer viewer) {
      this.component = component;
      this.viewer = viewer;
      component.addFocusListener(this);
      viewer.addChangeListener(this);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
      // A viewer change removes the editor from its parent, as losing focus does.
      if (component.getParent() != null) {
        component.getParent().remove(component);
      }
      restoreCommentState();
    }

    @Override
    public void focusGained(FocusEvent e) {

    }

    @Override
    public void focusLost(FocusEvent e) {
      if (component.getParent() != null) {
        component.getParent().remove(component);
      }
      restoreCommentState();
    }

    /**
     * Shared end of editing for both events: the model is shown again, the saved state returns,
     * and editing is switched off before listeners are told.
     */
    private void restoreCommentState() {
      model.setVisible(true);
      model.getNodeComment().setState(oldState);
      model.getNodeComment().setEditing(false);
      FlowNode.fireNodeModelChanged(node);

      component.removeFocusListener(this);
      viewer.removeChangeListener(this);

      // A comment left blank removes its node rather than keeping an empty one.
      if (StringUtils.isBlank(model.getComment())) {
        viewer.deleteNode(new FlowNode[]{node});
      }
    }

  }

}
