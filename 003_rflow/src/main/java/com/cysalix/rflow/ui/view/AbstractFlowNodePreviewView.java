/*
 * Shows a preview view for the current flow-node selection inside a SwitchPanel and tracks whether
 * keyboard focus is inside it. setSelectedNode picks a node view from the model controller for one
 * node, a multi-node script view when several nodes form a flow segment, or nothing. setView
 * always unloads the old view before loading the new one. While displayable, the class listens for
 * focus-owner changes and walks up from the new owner to decide whether it is active. It then
 * dispatches a change event, calls the setActive hook and records the enclosing FlowViewer, which
 * notifies the main view.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowSegment;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.base.SubflowNodeView;
import com.cysalix.rflow.ui.app.r.RMultiNodesScriptView;
import com.cysalix.rflow.ui.common.component.SwitchPanel;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.ChangeEventSupport;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.flow.FlowNodeView;
import com.cysalix.rflow.ui.flow.FlowViewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

@SuppressWarnings("serial")
public class AbstractFlowNodePreviewView extends View implements PropertyChangeListener {

	/**
	 * Used both to register with the focus manager and to filter events in propertyChange.
	 */
	private static final String FOCUS_OWNER = "focusOwner";

	private SwitchPanel switchPanel;
	private FlowViewer activerViewer;
	private boolean active;

	/**
	 * Stays null unless the current selection produced a view.
	 */
	private Set<FlowNode> nodes;

	private ChangeEventSupport changeEventSupport = new ChangeEventSupport(this);

	public AbstractFlowNodePreviewView() {
		switchPanel = new SwitchPanel();
		add(switchPanel, BorderLayout.CENTER);
	}

	public void startEditing() {
		View view = getView();
		if (view instanceof FlowNodeView) {
			((FlowNodeView)view).startEditing();
		}
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * The old view is unloaded first so it always gets unloadView; passing null just clears the
	 * panel.
	 */
	private void setView(View view) {
		unloadCurrentView();
		switchPanel.set(view);
		if (view != null) {
			view.loadView();
		}
	}
	
	private void unloadCurrentView() {
		Component c = switchPanel.get();
		if (c instanceof View) {
			((View)c).unloadView();
		}
	}

	public View getView() {
		Component c = switchPanel.get();
		if (c instanceof View) {
			return (View)c;
		}
		return null;
	}

	public Set<FlowNode> getNodes() {
		return nodes;
	}

	public FlowViewer getActiveViewer() {
		return activerViewer;
	}

	/**
	 * The identity check keeps repeated sets of the same viewer from firing a main-view change.
	 */
	private void setActiveViewer(FlowViewer viewer) {
		if (activerViewer == viewer) {
			return;
		}
		activerViewer = viewer;
		Rflow.mainView().fireActiveViewerChanged();
	}

	@Override
	protected void viewDidBecomeDisplayable() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(FOCUS_OWNER, this);
	}

	@Override
	protected void viewDidBecomeUndisplayable() {
		// Stops focus events from reaching a hidden view and unloads whatever view is shown.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(FOCUS_OWNER, this);
		unloadCurrentView();
	}

	public void setSelectedNode(Set<FlowNode> selectedNodes) {
		// Both resets come first, so an empty selection or a multi-selection without a segment
		// leaves nodes null and no active viewer.
		nodes = null;
		
		setActiveViewer(null);
		if (selectedNodes == null || selectedNodes.isEmpty()) {
			setView(null);
		} else if(selectedNodes.size() == 1){
			FlowNode selected = selectedNodes.iterator().next();
			
			FlowNodeView nodeView = NodeModelManager.getModelController(selected.getModel().getClass()).createView(selected, true);

			// Marks the viewers inside a subflow preview as child views.
			if (nodeView instanceof SubflowNodeView) {
				FlowViewer[] viewers = ((SubflowNodeView)nodeView).getViewers();
				for (FlowViewer viewer : viewers) {
					viewer.setChildView(true);
				}
			}
			
			nodes = selectedNodes;
			
			setView(nodeView);
			
		}else{
			
			// A null segment means the selected nodes do not form one segment, so nothing is
			// shown.
			FlowSegment flowSegment = FlowUtil.getFlowSegment(selectedNodes);
			if(flowSegment != null){
				nodes = selectedNodes;
				setView(new RMultiNodesScriptView(selectedNodes, flowSegment, true));
			}else{
				setView(null);
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (FOCUS_OWNER.equals(evt.getPropertyName())) {
			Boolean focus = null;
			FlowViewer viewer = null;
			// The walk stops at this (focus inside, true) or at the parent (focus elsewhere in the
			// same container, false). If the chain ends without either, focus stays null and
			// nothing changes. Each FlowViewer met overwrites viewer, so the outermost one below
			// this is kept.
			if (evt.getNewValue() instanceof Component) {
				Component c = (Component) evt.getNewValue();
				while (c != null) {
					if (c instanceof FlowViewer) {
						viewer = (FlowViewer)c;
					}
					if (c == this) {
						focus = true;
						break;
					}
					if (c == getParent()) {
						focus = false;
						break;
					}
					c = c.getParent();
				}
			}

			if (focus != null) {
				// The field is set before dispatching so handlers that call isActive see the new
				// value. The event fires even when the value has not changed.
				active = focus;
				changeEventSupport.dispatchEvent();
				setActive(focus.booleanValue());
				setActiveViewer(focus.booleanValue() ? viewer : null);
			}
		}
	}

	/**
	 * Hook for subclasses that runs after the change event; empty here.
	 */
	protected void setActive(boolean active) {
	}

	public void addEventHandler(ChangeEventHandler handler) {
		changeEventSupport.addEventHandler(handler);
	}

	public void removeEventHandler(ChangeEventHandler handler) {
		changeEventSupport.removeEventHandler(handler);
	}
}
