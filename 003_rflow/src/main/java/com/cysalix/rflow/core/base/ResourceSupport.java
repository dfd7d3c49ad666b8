/*
 * Holds the dirty flag and a resource's own handler list, for a Resource that delegates to it.
 * Every event is built with the given source, so handlers see the owning resource rather than this
 * helper. The name, file, load and unload hooks are empty defaults.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.ui.common.event.EventSupport;

import java.io.File;

/**
 * Resourceを容易に実装できるようにするためのサポートクラスです。<br>
 * このクラスに実装されていないメソッドを実装する必要があります。
 * 
 */
public class ResourceSupport implements Resource {

	/** ダーティ状態を保持します。 */
	private boolean dirty;

	/** リソースのイベントをディスパッチするためのソースです。 */
	private Resource source;

	/** リソースの状態変化を通知するためのイベントサポートです。 */
	private EventSupport<ResourceEvent, ResourceEventHandler> eventSupport = new EventSupport<ResourceEvent, ResourceEventHandler>();

	/**
	 * リソースサポートを生成します。
	 * 
	 * @param source
	 *            リソースのイベントをディスパッチするためのソースです。
	 */
	public ResourceSupport(Resource source) {
		// This is the value that ResourceEvent.getResource returns and that is(...) compares
		// against.
		this.source = source;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void setDirty(boolean dirty) {
		// Only a real change fires DIRTY_CHANGED; setting true twice fires the event once.
		if (this.dirty != dirty) {
			this.dirty = dirty;
			dispatchResourceEvent(ResourceEvent.DIRTY_CHANGED);
		}
	}

	@Override
	public void addResourceEventHandler(ResourceEventHandler handler) {
		eventSupport.addEventHandler(handler);
	}

	@Override
	public void removeResourceEventHandler(ResourceEventHandler handler) {
		eventSupport.removeEventHandler(handler);
	}

	@Override
	public void dispatchResourceEvent(int type) {
		// A new event is built on each call, and the type value is passed through unchecked.
		eventSupport.dispatchEvent(new ResourceEvent(type, source));
	}

	@Override
	public String getResourceName() {
		// Returns null here, and getFile does the same, so callers must handle null.
		return null;
	}

	@Override
	public void resourceLoad() {
	}

	@Override
	public void resourceUnload(boolean newProjectSaveMode) {
	}

	@Override
	public File getFile() {
		return null;
	}

}
