/*
 * Connects LoopNodeModel to saved properties and to the UI. getOptionProperties writes the loop
 * keyword and, where one is used, the condition. createModel reads those properties back, passing
 * "for" loops to the ForNodeModel controller and building a LoopNodeModel for the rest. createView
 * returns a tab that shows the condition widget above the loop body's flow panel.
 */
package com.cysalix.rflow.node.base;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.node.ModelCreationFailedException;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.ui.common.keyvalue.Widget;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.flow.FlowNodeView;
import com.cysalix.rflow.ui.flow.FlowPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Properties;

import javax.swing.JPanel;

import org.w3c.dom.Element;

public class LoopNodeModelController extends SubflowNodeModelController {

    @Override
    public Class<? extends NodeModel> getModelClass() {
        return LoopNodeModel.class;
    }

    @Override
    public Properties getOptionProperties(NodeModel model) {
        final LoopNodeModel loopModel = (LoopNodeModel) model;
        final Properties prop = new Properties();
        // A while loop with condition "i < 10" gives loop=while and condition=i < 10; repeat loops
        // write no condition property.
        prop.setProperty("loop", loopModel.getLoopType().getCode());
        if (loopModel.getLoopType().isCondition()) {
            prop.setProperty("condition", loopModel.getConditionString());
        }
        return prop;
    }

    @Override
    public NodeModel createModel(Properties props, Element element, String path, ViewLayout[] viewLayouts)
            throws ModelCreationFailedException {
        // A missing or unknown "loop" value makes toLoopType throw a RuntimeException instead of a
        // ModelCreationFailedException.
        final LoopType loopType = LoopType.toLoopType(props.getProperty("loop"));
        if (loopType == LoopType.FOR) {
            // FOR loops are built by ForNodeModel's controller with the same arguments.
            return NodeModelManager.getModelController(ForNodeModel.class).createModel(props, element, path, viewLayouts);
        }
        final String condition = props.getProperty("condition");
        // Creation fails when no view layout is given, or when a loop type that takes a condition
        // has none; the first layout becomes the loop body's layout.
        if (viewLayouts.length < 1 || loopType == null || loopType.isCondition() && condition == null) {
            throw new ModelCreationFailedException();
        }
        return new LoopNodeModel(loopType, condition, viewLayouts[0]);
    }

    @Override
    public FlowNodeView createView(FlowNode node, boolean preview) {
        return new LoopView(node, preview);
    }

    private static class LoopView extends ClosedSubflowNodeView {
        public LoopView(FlowNode node, boolean preview) {
            super(node, preview);
        }

        @Override
        protected boolean getTabIconOnly() {
            return false;
        }

        @Override
        protected String getTabTitle() {
            // The tab shows the loop keyword as text, since getTabIconOnly returns false.
            return ((LoopNodeModel) getNode().getModel()).getLoopType().getCode();
        }

        @Override
        protected Component createSubflowView() {
            final JPanel panel = new JPanel(new BorderLayout());
            final LoopNodeModel model = (LoopNodeModel) getNode().getModel();
            // The condition editor is added at the top only for loop types that take a condition;
            // the body's FlowPanel fills the center.
            if (model.getLoopType().isCondition()) {
                final Widget widget = (Widget) WidgetFactory.getInstance().create(model.getValueMap());
                setWidget(widget);
                panel.add(widget, BorderLayout.NORTH);
            }
            final FlowPanel flowPanel = new FlowPanel(getNode(), getFirstViewer(), showCodeBar());
            panel.add(flowPanel, BorderLayout.CENTER);
            return panel;
        }
    }
}
