/*
 * Event carrying a FileEdit and an integer state code; dispatch hands it to a handler's
 * fileEditStateChanged.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.ui.common.event.Event;

public class FileEditEvent extends Event<FileEditEventHandler> {
	/**
	 * State codes run from 0 to 4; there is no isReload helper, so RELOAD is detected by comparing
	 * getState with RELOAD.
	 */
	public static final int LOAD = 0;
	public static final int UNLOAD = 1;
	public static final int DIRTY_CHANGED = 2;
	public static final int RESOURCE_CHANGED = 3; // when new resource is assigned
	public static final int RELOAD = 4; // when resource is changed because it is updated

	private int state;
	private FileEdit resource;
	
	public FileEditEvent(int state, FileEdit resource) {
		this.state = state;
		this.resource = resource;
	}
	
	public FileEdit getResource() {
		return resource;
	}
	
	public int getState() {
		return state;
	}

	public boolean is(FileEdit fileEdit) {
		// Calls equals on the stored resource, so a null resource throws NullPointerException.
		return resource.equals(fileEdit);
	}

	public boolean isLoad() {
		return state == LOAD;
	}

	public boolean isUnload() {
		return state == UNLOAD;
	}
	
	public boolean isDirtyChanged() {
		return state == DIRTY_CHANGED;
	}
	
	public boolean isResourceChanged() {
		return state == RESOURCE_CHANGED;
	}
	
	@Override
	public void dispatch(FileEditEventHandler eventHandler) {
		eventHandler.fileEditStateChanged(this);
	}
}
