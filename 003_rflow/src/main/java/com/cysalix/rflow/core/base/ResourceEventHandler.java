package com.cysalix.rflow.core.base;

import com.cysalix.rflow.ui.common.event.EventHandler;

/**
 * リソースに係わるイベントを受け取るリスナーインターフェースです。
 * 
 */
public interface ResourceEventHandler extends EventHandler {

	/**
	 * リソースの状態が変化した場合に通知が送られます。
	 * 
	 * @param event
	 *            イベントです。
	 */
	void resourceStateChanged(ResourceEvent event);

}
