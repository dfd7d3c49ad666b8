/*
 * Shows a preview of the operation from the latest preview-run event, and dims it when the flow
 * node that requested it is no longer selected or visible. The three event handlers are registered
 * only while the view is displayable. A preview-run event either refreshes the current preview or
 * builds a new one through the widget factory. Selection and active-view events only change the
 * enabled flag, which the layer painter reads to draw a translucent overlay.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEvent;
import com.cysalix.rflow.core.flow.FlowNodeSelectionEventHandler;
import com.cysalix.rflow.core.node.OpExecutor;
import com.cysalix.rflow.node.base.SubflowNodeView;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.base.Preview;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.SwitchPanel;
import com.cysalix.rflow.ui.common.event.EventManager;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.flow.FlowBrowseView;
import com.cysalix.rflow.ui.flow.FlowViewer;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.plaf.LayerUI;

public class PreviewRunView extends View implements PreviewRunEventHandler, FlowNodeSelectionEventHandler,
        ActiveViewEventHandler {

    private SwitchPanel switchPanel;
    /**
     * Operation whose preview is shown. It and flowNode stay null until the first preview-run
     * event that has a preview widget node; while they are unset, the two other handlers keep the
     * view enabled or return early.
     */
    private Operation uiModel;
    private FlowNode flowNode;
    private boolean enabled = true;

    public PreviewRunView() {
        setTitle(Messages.getString("View.Preview.title"));
        setIcon(Icons.getIcon("16/page_white_magnify.png"));
        setIconOnly(true);

        switchPanel = new SwitchPanel();
        // Wrapping the switch panel in a JLayer lets the overlay be painted over whichever preview
        // component is swapped in, without changing that component.
        add(new JLayer<>(switchPanel, new PreviewLayerUI()), BorderLayout.CENTER);
    }

    @Override
    protected void viewDidBecomeDisplayable() {
        super.viewDidBecomeDisplayable();

        EventManager.getInstance().registerEventHandler(PreviewRunEvent.class, this);
        EventManager.getInstance().registerEventHandler(FlowNodeSelectionEvent.class, this);
        EventManager.getInstance().registerEventHandler(ActiveViewEvent.class, this);
    }

    @Override
    protected void viewDidBecomeUndisplayable() {
        super.viewDidBecomeUndisplayable();

        EventManager.getInstance().removeEventHandler(PreviewRunEvent.class, this);
        EventManager.getInstance().removeEventHandler(FlowNodeSelectionEvent.class, this);
        EventManager.getInstance().removeEventHandler(ActiveViewEvent.class, this);
    }

    @Override
    public void handlePreviewRunEvent(PreviewRunEvent event) {
        Operation uiModel = event.getOperation();
        WidgetNode previewWidgetNode = uiModel.getPreviewWidgetNode();
        // Operations without a preview widget node are ignored, leaving the current preview and
        // the enabled state unchanged.
        if (previewWidgetNode == null) {
            return;
        }

        // When the same operation arrives again, the preview already shown is refreshed rather
        // than rebuilt.
        if (Objects.equals(this.uiModel, uiModel)) {
            ((Preview) switchPanel.get()).refresh();
        } else {
            this.uiModel = uiModel;
            this.flowNode = event.getNode();

            // Each new preview gets its own executor, passed to the widget through the node's
            // properties. The auto-refresh entry stores the settings key itself, not its current
            // value.
            OpExecutor executor = new OpExecutor(uiModel);
            ValueMap properties = new ValueMap();
            properties.putValue(OpExecutor.PROPERTY_EXECUTOR, executor);
            properties.putValue(Preview.AUTO_REFRESH_KEY, Settings.PREVIEW_AUTO_REFRESH);
            previewWidgetNode.setProperties(properties);

            Component component = WidgetFactory.getInstance().create(uiModel, previewWidgetNode);
            if (component instanceof Preview) {
                switchPanel.set(component);

                // if auto refresh is false, refresh at the first time.
                if (!Rflow.settings().getValue(Settings.PREVIEW_AUTO_REFRESH)) {
                    ((Preview) component).refresh();
                }
            }
        }

        // Both branches bring the view to the front and clear the dimming.
        toFront();
        enabled(true);
    }

    private class PreviewLayerUI extends LayerUI<JComponent> {
        @Override
        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);

            if (!enabled) {
                // Drawing on a copy keeps the composite and colour changes out of later painting.
                // SRC_ATOP at 0.4 blends white at 40% only over pixels already drawn, which fades
                // the preview rather than hiding it.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.4f));
                g2.setColor(Color.WHITE);
                g2.fillRect(0, 0, c.getWidth(), c.getHeight());
                g2.dispose();
            }
        }
    }

    @Override
    public void flowSelectionChanged(FlowNodeSelectionEvent e) {
        if (uiModel == null || flowNode == null) {
            enabled(true);
            return;
        }

        // The view stays enabled only if the newly selected node is a UI node wrapping the same
        // operation as the current preview. No selection, or any other node, dims it.
        FlowNode flowNode = e.getState().getSelectedNode();
        if (flowNode != null && flowNode.getModel() instanceof UINodeModel) {
            Operation uiModel = ((UINodeModel) flowNode.getModel()).getModel();
            if (Objects.equals(this.uiModel, uiModel)) {
                enabled(true);
                return;
            }
        }

        enabled(false);
    }

    /**
     * Repaints only when the flag actually changes, so repeated events with the same outcome
     * trigger no repaint.
     */
    private void enabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            repaint();
        }
    }

    @Override
    public void activeViewChanged(ActiveViewEvent e) {
        if (flowNode == null) {
            return;
        }

        // Finds the view showing the flow that contains the previewed node; if that flow has no
        // open view, the preview is dimmed.
        View flowView = Rflow.mainView().getView(flowNode.getParentNode());
        if (flowView == null) {
            enabled(false);
            return;
        }
        // The view stays enabled only when that flow view is showing a subflow and the previewed
        // node is picked in at least one of its viewers. A hidden view, or any other kind of node
        // view, dims the preview.
        if (flowView.isShowing() && flowView instanceof FlowBrowseView) {
            FlowBrowseView flowBrowseView = (FlowBrowseView) flowView;
            if (flowBrowseView.getFlowNodeView() instanceof SubflowNodeView) {
                SubflowNodeView subflowNodeView = (SubflowNodeView) flowBrowseView.getFlowNodeView();
                FlowViewer[] flowViewers = subflowNodeView.getViewers();

                for (FlowViewer flowViewer : flowViewers) {
                    if (flowViewer.getPickedState().isPicked(flowNode)) {
                        enabled(true);
                        return;
                    }
                }
            }
        }

        enabled(false);
    }

}
