package com.cysalix.rflow.core.app.r.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.base.Apps;
import com.cysalix.rflow.core.app.r.console.CommandReceiver;
import com.cysalix.rflow.core.app.r.console.RConsole;
import com.cysalix.rflow.core.app.r.console.RQueryQueue;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.common.item.ItemManagers;

import java.net.ServerSocket;

import org.apache.commons.lang3.ArrayUtils;

public class R {

    private static RSessionManager sessionManager = new RSessionManager();

    private static RClient r;
    private static RConsole console;

    private static RInterface rInterface = new RInterfaceImpl();

    private static EventSupport<ChangeEvent, ChangeEventHandler> eventSupport = new EventSupport<>();


    public static void initClient(RConsole console) {
        Settings settings = Rflow.settings();
        boolean isEmbedded = Rflow.develSettings().getValue(DevelSettings.KEY_R_PROCESS);

        RClient client;

        try {
            String[] options = settings.getValue(Settings.R_OPTIONS).split(" ");
            if (! Platform.isWindowsFamily()) {
                options = (String[]) ArrayUtils.add(options, "--interactive");
            }
            long stackSize = settings.getValue(Settings.STACK_SIZE);
            if (! isEmbedded) {
                client = new EmbeddedRClient(options, stackSize, console);
            } else {
                int rServerPort = settings.getValue(Settings.APP_SERVER_PORT);
                int rClientPort = settings.getValue(Settings.R_SERVER_PORT);
                if (rServerPort <= 0) {
                    rServerPort = RSessionManager.findAvailablePort();
                }
                ServerSocket rServerSocket;
                try {
                    rServerSocket = new ServerSocket(rServerPort);
                } catch (Exception e) {
                    rServerSocket = new ServerSocket(0);
                }
                if (rClientPort <= 0) {
                    rClientPort = RSessionManager.findAvailablePort();
                }
                client = new RpcRClient(rServerSocket, "localhost", rClientPort, console, settings.getValue(Settings.CREATE_R_SERVER), stackSize, options);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to init R", e);
        }
        ItemManagers.getInstance().add(Apps.R.getId(), client);
        R.setClient(client);
        R.setConsole(console);
    }

    public static RSessionManager sessionManager() {
        return sessionManager;
    }

    static void setClient(RClient r) {
        R.r = r;
        eventSupport.dispatchEvent(new ChangeEvent(r));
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


    public static void addEventHandler(ChangeEventHandler eventHandler) {
        eventSupport.addEventHandler(eventHandler);
    }

    public static void removeEventHandler(ChangeEventHandler eventHandler) {
        eventSupport.removeEventHandler(eventHandler);
    }

}
