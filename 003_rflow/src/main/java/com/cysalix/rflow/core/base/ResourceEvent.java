package com.cysalix.rflow.core.base;

import com.cysalix.rflow.ui.common.event.Event;

/**
 * リソースに関するイベントを表すクラスです。
 * 
 */
public class ResourceEvent extends Event<ResourceEventHandler> {

	/** リソースロードの通知であることを表す状態値です。 */
	public static int LOAD = 0;

	/** リソースアンロードの通知であることを表す状態値です。 */
	public static int UNLOAD = 1;

	/** リソースのダーティ状態の変化の通知であることを表す状態値です。 */
	public static int DIRTY_CHANGED = 2;

	/** リソースの変更の通知であることを表す状態値です。 */
	public static int RESOURCE_CHANGED = 3;

	/** 状態値です。 */
	private int state;

	/** イベントを持つリソースです。 */
	private Resource resource;

	/**
	 * イベントを構築します。
	 * 
	 * @param state
	 *            状態値です。
	 * @param resource
	 *            リソースです。
	 */
	public ResourceEvent(int state, Resource resource) {
		// The state is stored without range checking, so a value outside LOAD to RESOURCE_CHANGED
		// makes every isXxx method return false.
		this.state = state;
		this.resource = resource;
	}

	/**
	 * リソースを返します。
	 * 
	 * @return リソースです。
	 */
	public Resource getResource() {
		return resource;
	}

	/**
	 * 指定されたリソースと変更元リソースが等しいかどうかを返します。
	 * 
	 * @param resource
	 *            リソースです。
	 * @return 指定されたリソースと変更元リソースが等しい場合はtrueです。
	 */
	public boolean is(Resource resource) {
		// Throws NullPointerException when the event was built with a null resource; a null
		// argument just returns false.
		return this.resource.equals(resource);
	}

	/**
	 * リソースロードの通知の場合は真です。
	 * 
	 * @return リソースロードの通知の場合は真です。
	 */
	public boolean isLoad() {
		return state == LOAD;
	}

	/**
	 * リソースアンロードの通知の場合は真です。
	 * 
	 * @return リソースアンロードの通知の場合は真です。
	 */
	public boolean isUnload() {
		return state == UNLOAD;
	}

	/**
	 * リソースのダーティ状態の変化の通知の場合は真です。
	 * 
	 * @return リソースのダーティ状態の変化の通知の場合は真です。
	 */
	public boolean isDirtyChanged() {
		return state == DIRTY_CHANGED;
	}

	/**
	 * リソースの変更の通知の場合は真です。
	 * 
	 * @return リソースの変更の通知の場合は真です。
	 */
	public boolean isResourceChanged() {
		return state == RESOURCE_CHANGED;
	}

	@Override
	public void dispatch(ResourceEventHandler handler) {
		// Every event kind reaches the same handler method, so handlers must branch on isLoad,
		// isUnload and the other checks themselves.
		handler.resourceStateChanged(this);
	}

}
