package com.cysalix.rflow.core.app.r.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.base.Apps;
import com.cysalix.rflow.core.app.r.console.CommandReceiver;
import com.cysalix.rflow.core.app.r.console.RConsole;
import com.cysalix.rflow.core.app.r.console.RQueryQueue;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.common.item.ItemManagers;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.commons.lang3.ArrayUtils;

/**
 * R interface
 * 
 * <p>
 * Initial R process and communication attributes.
 * <p>
 * Save current R client and console. These attributes can be changed during execution. 
 */
public class R {

	private static RSessionManager sessionManager = new RSessionManager();


	private static RClient r;

	private static RConsole console;

	private static RInterface rInterface = new RInterfaceImpl();

	private static RPackageManager packageManager = new RPackageManager();


	private static EventSupport<ChangeEvent, ChangeEventHandler> eventSupport = new EventSupport<>();


	/**
	 * Initial R process and communication attributes.
	 * <p>
	 * Creates either an embedded R client or an RPC client talking to a separate R process
	 * over the loopback address, then registers the client and console.
	 * 
	 * @param console
	 */
	public static void initClient(RConsole console) {
		Settings settings = Rflow.settings();
		boolean rProcess = Rflow.develSettings().getValue(DevelSettings.KEY_R_PROCESS).booleanValue();

		RClient r;
		try {
			String[] args = settings.getValue(Settings.R_OPTIONS).split(" ");
			if (!Platform.isWindowsFamily()) {
				args = ArrayUtils.add(args, "--interactive");
			}
			long stackSize = settings.getValue(Settings.STACK_SIZE).longValue();
			if (!rProcess) {
				r = new EmbeddedRClient(args, stackSize, console);
			} else {
				int appPort = settings.getValue(Settings.APP_SERVER_PORT).intValue();
				int rPort = settings.getValue(Settings.R_SERVER_PORT).intValue();
				if (appPort <= 0) {
					appPort = RSessionManager.findAvailablePort();
				}
				ServerSocket appSocket;
				try {
					appSocket = new ServerSocket(appPort, 50, InetAddress.getLoopbackAddress());
				} catch (Exception e) {
					appSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
				}
				if (rPort <= 0) {
					rPort = RSessionManager.findAvailablePort();
				}
				r = new RpcRClient(appSocket, InetAddress.getLoopbackAddress().getHostAddress(),
						rPort, console, settings.getValue(Settings.CREATE_R_SERVER).booleanValue(), stackSize, args);
			}
		} catch (Exception e) {
			throw new RuntimeException("Failed to init R", e);
		}
		ItemManagers.getInstance().add(Apps.R.getId(), r);
		setClient(r);
		setConsole(console);
		
		// Listen for settings changes
		Rflow.settings().addEventHandler(new SettingsListener());
	}

	public static RSessionManager sessionManager() {
		return sessionManager;
	}

	static void setClient(RClient client) {
		r = client;
		eventSupport.dispatchEvent(new ChangeEvent(client));
	}

	public static RClient client() {
		return r;
	}

	static void setConsole(RConsole console) {
		R.console = console;
	}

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

	public static RPackageManager packageManager() {
		return packageManager;
	}

	public static void addEventHandler(ChangeEventHandler h) {
		eventSupport.addEventHandler(h);
	}

	public static void removeEventHandler(ChangeEventHandler h) {
		eventSupport.removeEventHandler(h);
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
	
	
	private static class SettingsListener implements ValueChangeEventHandler {

		@Override
		public void valueChanged(ValueChangeEvent event) {
			if(Settings.USE_RFLOW_VIEW.equals(event.getKey())) {
				// The "rflow view" setting has changed - update the .USE_RFLOW_VIEW entry in the rflow
				// environment accordingly 
				String query = r.assignInRflowEnv(
						RUtility.quote(".USE_RFLOW_VIEW"), 
						RUtility.toRBoolean(Rflow.settings().getValue(Settings.USE_RFLOW_VIEW).booleanValue())
						);
				R.queryQueue().addQuery(() -> R.client().silentTimeoutEval(query));
			}
		}

	}

}
