/*
 * Shows a subflow node as one FlowViewer per SubflowSet of its SubflowNodeModel, each with its own
 * toolbar, plus an R script tab for the node. createCenterView builds the viewers and their
 * ViewerListeners, and configureToolBar then reads that viewers array. loadView attaches the
 * listeners, which write each viewer's pan offset and size back into its set's ViewLayout.
 * activeViewerIndex picks which toolbar sits in the center panel and which viewer answers
 * getAction. unloadView detaches the listeners, unloads every viewer's model and drops the
 * node-model registration that loadView added.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.base.FileResource;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowSegment;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RMultiNodesScriptView;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.base.MenuActionProvider;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.common.view.ViewTabbedPane;
import com.cysalix.rflow.ui.flow.FlowNodeView;
import com.cysalix.rflow.ui.flow.FlowPanel;
import com.cysalix.rflow.ui.flow.FlowViewer;
import com.google.common.collect.Sets;

import edu.uci.ics.jung.visualization.transform.MutableTransformer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SubflowNodeView extends FlowNodeView
    implements NodeModelChangeListener, MenuActionProvider {

  private static final Icon RUN_BOX_ICON;

  static {

    // The box image is drawn into the top-left 12x12 area of a 16x16 transparent canvas, and the
    // run arrow is then overlaid on that canvas to form the run-box toolbar icon.
    BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

    Graphics2D g = bi.createGraphics();

    g.drawImage(FileResource.getIcon("img/node/box.png").getImage(),
        0,
        0,
        12,
        12,
        null);

    g.dispose();

    RUN_BOX_ICON =
        Icons.getOverlaidIcon(new ImageIcon(bi), "16/resultset_next.png", 14,
            4,
            2);

  }

  private FlowViewer[] viewers;
  private ViewerListener[] listeners;

  private int activeViewerIndex = 0;

  private JToolBar[] toolBars;

  private RMultiNodesScriptView scriptView;

  public SubflowNodeView(FlowNode node, boolean preview) {

    super(node, preview);

  }

  @Override
  public String getTitle() {

    // Not the root node
    if (!getNode().isRootNode()) {
      return super.getTitle();
    }

    final StringBuilder sb = new StringBuilder();

    final Optional<FlowModel> flowModelRref =
        getFlowModel();

    if (flowModelRref.isPresent()
        && flowModelRref.get().isDirty()) {
      sb.append("*");
    }

    sb.append(getNode().getTitle());

    return sb.toString();

  }

  @Override
  protected Icon getTabIcon() {

    return FileResource.getIcon("img/node/box.png", 16);

  }

  @Override
  protected Component createCenterView() {

    SubflowNodeModel.SubflowSet[] subflowSets =
        ((SubflowNodeModel) getNode().getModel()).getSubflowSets();

    viewers = new FlowViewer[subflowSets.length];

    listeners = new ViewerListener[viewers.length];

    for (int i = 0; i < subflowSets.length; i++) {

      final SubflowNodeModel.SubflowSet set = subflowSets[i];

      final Optional<FlowModel> flowModelRref =
          getFlowModel();

      // A node outside any FlowModel fails here. With zero subflow sets the loop never runs and
      // createSubflowView then fails on viewers[0], so at least one set is required.
      if (!flowModelRref.isPresent()) {
        throw new RuntimeException(
            "The node doesn't belong to a FlowModel");
      }

      FlowViewer viewer = new FlowViewer(flowModelRref.get());

      // Viewer and listener share the set's ViewLayout: the viewer starts from the stored layout
      // and size, and the listener later writes changes back into it.
      viewer.loadModel(set.getLayout());

      viewer.setPreferredSize(set.getLayout().getSize());

      viewers[i] = viewer;

      listeners[i] = new ViewerListener(set.getLayout());

    }

    return createSubflowView();

  }

  @Override
  protected Component createCenterTabbedPane(Component viewPane) {

    Component tabbedPane = super.createCenterTabbedPane(viewPane);

    // When the base pane isn't a ViewTabbedPane no script tab is added and scriptView stays null,
    // so getScriptView can return null.
    if (tabbedPane instanceof ViewTabbedPane) {

      HashSet<FlowNode> nodeSet = Sets.newHashSet(getNode());

      FlowSegment segment = FlowUtil.getFlowSegment(nodeSet);

      ViewTabbedPane tabs = (ViewTabbedPane) tabbedPane;

      scriptView =
          new RMultiNodesScriptView(nodeSet, segment, false);

      tabs.openView(scriptView, ViewOpenType.OPEN_NEW, false,
          tabs.getTabCount() - 1);

    }

    return tabbedPane;

  }

  @Override
  protected boolean isToolBar() {

    return true;

  }

  @Override
  protected void configureToolBar(JToolBar toolBar) {

    // Reads viewers, so createCenterView must already have run; toolbar i belongs to viewer i.
    this.toolBars = new JToolBar[viewers.length];

    for (int i = 0; i < toolBars.length; i++) {

      final JToolBar bar;

      // Index 0 reuses the toolbar supplied by the base class; the others are new, non-floatable
      // bars held until setActiveViewerIndex swaps one in.
      if (i == 0) {
        bar = toolBar;
      }
      else {
        bar = new JToolBar();
        bar.setFloatable(false);
      }

      toolBars[i] = bar;

      FlowViewer.ViewerActions actions = viewers[i].getViewerActions();

      // Button order is run box (non-root only), then RUN and RUN_CLEAR for open subflows, then
      // RUN_SELECTED always, then EDGE_MODE for open subflows.
      if (!getNode().isRootNode()) {
        final Action runBox = viewActions.get("RUN_SELECTED");
        runBox.putValue(Action.NAME, Messages.getString("Action.run_box"));
        runBox.putValue(Action.SMALL_ICON, RUN_BOX_ICON);
        bar.add(createToolBarButton(runBox));
      }

      if (getNode().getModel().isOpenSubflow()) {
        final JButton runButton = createToolBarButton(actions.get("RUN"));
        final JButton runClear = createToolBarButton(actions.get("RUN_CLEAR"));
        bar.add(runButton);
        bar.add(runClear);
      }

      bar.add(createToolBarButton(actions.get("RUN_SELECTED")));
      if (getNode().getModel().isOpenSubflow()) {
        bar.add(createToolBarButton(actions.get("EDGE_MODE")));
      }

    }

  }

  @Override
  protected JButton createToolBarButton(Action action) {
    JButton button = super.createToolBarButton(action);
    // With hideActionText set the button stops taking text from the action, so setText fixes the
    // label to the name at creation; later NAME changes on the action don't reach the button.
    if ((String) action.getValue(Action.NAME) != null) {
      button.setHideActionText(true);
      button.setText((String) action.getValue(Action.NAME));
    }
    return button;
  }

  protected Component createSubflowView() {

    return new FlowPanel(getNode(), getFirstViewer(), showCodeBar());

  }

  public FlowViewer[] getViewers() {

    return viewers;

  }

  public FlowViewer getFirstViewer() {

    return viewers[0];

  }

  protected RMultiNodesScriptView getScriptView() {

    return scriptView;

  }

  @Override
  public FlowViewer getActiveViewer() {

    return viewers[activeViewerIndex];

  }

  protected void setActiveViewerIndex(int index) {

    if (activeViewerIndex == index) {
      return;
    }

    activeViewerIndex = index;

    // Assumes the center panel uses BorderLayout with the current toolbar in NORTH; the old bar is
    // removed first so only one occupies that slot.
    BorderLayout layout = (BorderLayout) getCenterPanel().getLayout();
    getCenterPanel().remove(layout.getLayoutComponent(BorderLayout.NORTH));
    getCenterPanel().add(toolBars[index], BorderLayout.NORTH);

    // Without revalidate and repaint the swapped toolbar would not be laid out or drawn.
    getCenterPanel().revalidate();
    getCenterPanel().repaint();

  }

  protected boolean showCodeBar() {

    return isPreview();

  }

  @Override
  public void loadView() {

    super.loadView();

    for (int i = 0; i < viewers.length; i++) {

      final FlowViewer viewer = viewers[i];

      viewer.addChangeListener(listeners[i]);
      viewer.addComponentListener(listeners[i]);

    }

    // Registration is static, so the matching removal in unloadView is what stops this view
    // receiving callbacks.
    FlowNode.addNodeModelChangeListener(this);

  }

  @Override
  public void unloadView() {

    super.unloadView();

    for (int i = 0; i < viewers.length; i++) {

      final FlowViewer viewer = viewers[i];

      viewer.removeChangeListener(listeners[i]);
      viewer.removeComponentListener(listeners[i]);

      viewer.unloadModel();

    }

    FlowNode.removeNodeModelChangeListener(this);

  }

  /**
   * Keeps one subflow's ViewLayout in step with its viewer: pan changes update the offset and
   * resizes update the size.
   */
  private static class ViewerListener
      implements ComponentListener, ChangeListener {

    private ViewLayout layout;

    public ViewerListener(ViewLayout layout) {

      this.layout = layout;

    }

    @Override
    public void stateChanged(ChangeEvent e) {

      MutableTransformer mt =
          ((FlowViewer) e.getSource()).getLayoutTransformer();

      // Adds 0.5 and casts to int: 10.6 stores 11 and 10.4 stores 10, while -3.7 stores -3 because
      // the cast truncates toward zero.
      Point p = new Point((int) (mt.getTranslateX() + 0.5),
          (int) (mt.getTranslateY() + 0.5));

      layout.setOffset(p);

    }

    @Override
    public void componentResized(ComponentEvent e) {

      layout.setSize(e.getComponent().getSize());

    }

    @Override
    public void componentMoved(ComponentEvent e) {

      // Nothing to do

    }

    @Override
    public void componentShown(ComponentEvent e) {

      // Nothing to do

    }

    @Override
    public void componentHidden(ComponentEvent e) {

      // Nothing to do

    }

  }

  @Override
  public void nodeModelChanged(FlowNode node) {

    // Nothing to do

  }

  @Override
  public void subflowNodeModelChanged(FlowNode node) {

    // Events arrive for every node through the static listener list, so only this view's own node
    // reaches modelChanged.
    if (getNode().equals(node)) {
      modelChanged();
    }

  }

  /**
   * Empty hook for subclasses, run when this node's subflow model changes.
   */
  protected void modelChanged() {

    // Nothing to do

  }

  @Override
  public Action getAction(String key) {

    // Keys resolve against the active viewer, so the same key can give another viewer's action
    // after setActiveViewerIndex.
    return getActiveViewer().getAction(key);

  }

}
