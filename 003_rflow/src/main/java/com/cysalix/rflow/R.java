package com.cysalix.rflow;

import com.cysalix.rflow.core.app.r.base.RClient;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.console.CommandReceiver;
import com.cysalix.rflow.core.app.r.console.RConsole;
import com.cysalix.rflow.core.app.r.console.RQueryQueue;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.EventSupport;

/**
 * ロジックとUIの境目にある変数を集约するもの
 *
 */
public class R {

	private static RClient r;
	private static RConsole console;
	private static RInterface rInterface;
	private static EventSupport<ChangeEvent, ChangeEventHandler> eventSupport;
	
	static {
		rInterface = new RInterfaceImpl();
		eventSupport = new EventSupport<ChangeEvent, ChangeEventHandler>();
	}
	
	/**
	 * @param _r 設定するクライアント
	 */
	static void setClient(RClient _r) {
		r = _r;
		eventSupport.dispatchEvent(new ChangeEvent(_r));
	}

	/**
	 * @return the r
	 */
	public static RClient client() {
		return r;
	}

	/**
	 * @param _c 設定するコンソール
	 */
	static void setConsole(RConsole _c) {
		console = _c;
	}

	/**
	 * @return the console
	 */
	public static RConsole console() {
		return console;
	}
	
	public static CommandReceiver receiver() {
		return console.getReceiver();
	}

	public static RQueryQueue queryQueue() {
		return console.getRQueryQueue();
	}

	public static RInterface getInterface() {
		return rInterface;
	}
	
	public static void addEventHandler(ChangeEventHandler handler) {
		eventSupport.addEventHandler(handler);
	}

	public static void removeEventHandler(ChangeEventHandler handler) {
		eventSupport.removeEventHandler(handler);
	}
	
	private static class RInterfaceImpl implements RInterface {

		@Override
		public RClient client() {
			return R.client();
		}

		@Override
		public CommandReceiver receiver() {
			return R.receiver();
		}

		@Override
		public RQueryQueue queryQueue() {
			return R.queryQueue();
		}
		
	}

}
