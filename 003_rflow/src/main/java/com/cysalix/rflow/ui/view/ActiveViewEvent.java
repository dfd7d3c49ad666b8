/*
 * Immutable event that carries the active view, its file edit, whether that edit changed and the
 * active flow node. dispatch hands the event to an ActiveViewEventHandler.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.ui.common.event.Event;
import com.cysalix.rflow.ui.common.view.View;

public class ActiveViewEvent extends Event<ActiveViewEventHandler> {
	private View activeView;
	private FileEdit activeFileEdit;
	private boolean activeFileEditChanged;
	private FlowNode activeNode;

	public ActiveViewEvent(View activeView, FileEdit activeFileEdit, boolean activeFileEditChanged, FlowNode activeNode) {
		this.activeView = activeView;
		this.activeFileEdit = activeFileEdit;
		this.activeFileEditChanged = activeFileEditChanged;
		this.activeNode = activeNode;
	}

	public View getActiveView() {
		return activeView;
	}

	public FileEdit getActiveFileEdit() {
		return activeFileEdit;
	}

	/**
	 * Returns null when there is no edit or it is not of the requested class, so callers can test
	 * the type and cast in one call.
	 */
	public <T extends FileEdit> T getActiveFileEdit(Class<T> clazz) {
		if (activeFileEdit == null || !clazz.isInstance(activeFileEdit)) {
			return null;
		}
		return clazz.cast(activeFileEdit);
	}

	public boolean isActiveFileEditChanged() {
		return activeFileEditChanged;
	}

	public FlowNode getActiveNode() {
		return activeNode;
	}

	@Override
	public void dispatch(ActiveViewEventHandler handler) {
		handler.activeViewChanged(this);
	}
}
