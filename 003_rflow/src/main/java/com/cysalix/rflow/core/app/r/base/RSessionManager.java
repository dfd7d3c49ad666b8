/*
 * Runs R in a child JVM and keeps it connected to this program over RPC, or sets up an embedded R
 * that shares this JVM. start only records the connection settings and builds the child's command;
 * restart, queued on a single-thread executor, shuts down any old session, launches the child,
 * connects the client with retries and runs R's setup. A reader thread echoes the child's output.
 * When the child's output ends without a requested shutdown, the reader reports ABNORMAL_END and
 * queues a restart. Handlers receive RSessionEvent values for each of these steps. A shutdown hook
 * stops the child when this JVM exits.
 */
package com.cysalix.rflow.core.app.r.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.LogManager;
import com.cysalix.rflow.core.base.PluginManager;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.base.UserFolder;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.util.ThreadUtility;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.util.OSUtility;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.ui.app.r.RJavaUI;
import com.cysalix.rflow.ui.common.event.Event;
import com.cysalix.rflow.ui.common.event.EventHandler;
import com.cysalix.rflow.ui.common.event.EventSupport;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.thrift.transport.TTransportException;
import org.rosuda.JRI.Rengine;

/**
 * Implements Runnable so that the instance itself is the body of the JVM shutdown hook registered
 * in the constructor.
 */
public class RSessionManager implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(RSessionManager.class.getName());
    private ProcessBuilder rProcessBuilder;
    private Process localSession;
    private ProcessStreamReader streamReader;
    /**
     * True while startProcess is launching and connecting; isSessionAlive reports false during
     * that time.
     */
    private boolean initializing;
    /**
     * Runs restart tasks and anything passed to execute one at a time, in submission order, so a
     * restart queued by the reader thread never overlaps one queued elsewhere.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor(ThreadUtility.threadFactory("RSessionManager-%d", false));

    private String chost;
    private int cport;
    /**
     * Passed to the child as -port, while chost and cport go as -chost and -cport.
     */
    private int port;
    private String[] rargs;

    private EventSupport<RSessionEvent, RSessionEventHandler> eventSupport = new EventSupport<>();

    RSessionManager() {
        Runtime.getRuntime().addShutdownHook(new Thread(this, "RSessionManager-ShutdownHook"));
    }

    /**
     * Launches nothing; the process is started by a later restart call, which rebuilds the command
     * from these stored values.
     */
    public void start(RpcRClient client, String rHome, String chost, int cport, int port, long stackSize, String[] rargs) throws IOException {
        this.chost = chost;
        this.cport = cport;
        this.port = port;
        this.rargs = rargs;
        initRProcessBuilder();
    }

    /**
     * Rebuilt on every non-embedded restart, so the stack size setting, log file and debug flag in
     * effect at that moment are used.
     */
    private void initRProcessBuilder() {
        File curJavaHomeDir = new File(System.getProperty("java.home"));
        // The child runs on the same Java installation as this JVM.
        File javaBinFile = new File(curJavaHomeDir, "bin/java");

        String classPath = getRAFClassPath(false);

        rProcessBuilder = new ProcessBuilder(javaBinFile.getPath(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-classpath", classPath,
                "com.cysalix.rflow.core.app.r.base.RSession",
                "-port", Integer.toString(port),
                "-chost", chost,
                "-cport", Integer.toString(cport),
                "-stacksize", Long.toString(Rflow.settings().getValue(Settings.STACK_SIZE).longValue())
        );

        if (LogManager.getInstance().getRProcessLogFile() != null) {
            rProcessBuilder.command().add("-log");
            rProcessBuilder.command().add(LogManager.getInstance().getRProcessLogFile().getAbsolutePath());
        }

        if (Rengine.DEBUG > 0) {
            rProcessBuilder.command().add("-debug");
        }
        // -rargs is the last option added, so its values end the command; startProcess relies on
        // this when it appends -q after it.
        if (rargs != null && rargs.length > 0) {
            rProcessBuilder.command().add("-rargs");

            for (String arg : rargs) {
                rProcessBuilder.command().add(arg);
            }
        }

        // On Linux R's own start script (R_HOME/bin/R) sets R's share, include and doc folders; R run
        // through that script tells them when this program was started without them.
        if (Platform.isLinux() && System.getenv("R_DOC_DIR") == null) {
            // Order must match the variables in the R expression below; split with limit -1 keeps
            // empty trailing fields, so "a\tb\t" gives three values with an empty R_DOC_DIR.
            String[] names = { "R_SHARE_DIR", "R_INCLUDE_DIR", "R_DOC_DIR" };
            try {
                String[] dirs = RSupport.askRcmd(RSupport.getRCommand(),
                        "cat(Sys.getenv(c(\"R_SHARE_DIR\", \"R_INCLUDE_DIR\", \"R_DOC_DIR\")), sep = \"\\t\")").split("\t", -1);
                for (int i = 0; i < names.length; i++) {
                    rProcessBuilder.environment().put(names[i], dirs[i]);
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to get R's environment.", e);
            }
        }

        rProcessBuilder.directory(Utility.programDir());
        // Merges stderr into stdout so the single ProcessStreamReader sees all of the child's
        // output.
        rProcessBuilder.redirectErrorStream(true);
    }

    /**
     * The class path for a JVM that hosts R: this JVM's class path, whole or (all false, for the R
     * process) as getClassPath() gives it, and rJava's java/boot folder, without which rJava can't
     * start in that JVM.
     */
    public static String getRAFClassPath(boolean all) {
        // all true takes every entry of this JVM's class path; false takes the filtered list from
        // getClassPath.
        String classPath = all ? StringUtils.join(Utility.getClassPaths(), File.pathSeparatorChar) : getClassPath();
        // R is asked where rJava is installed. Its output is either empty or
        // "<path separator><LibPath>/rJava/java/boot/", which can be appended directly to the class path.
        String expr = "(function(x){cat(if(\"rJava\" %in% row.names(x)) paste0(.Platform$path.sep, x[\"rJava\", \"LibPath\"], \"/rJava/java/boot/\") else \"\")})(installed.packages())";
        // If asking R fails or R prints nothing, lib stays null or empty and the class path is
        // returned unchanged.
        String lib = null;
        try {
            lib = RSupport.askRcmd(RSupport.getRCommand(), expr);
        } catch (Exception e) {
            // ignore this error
        }

        if (lib != null && !lib.isEmpty()) {
            classPath += lib;
        }
        return classPath;
    }

    /**
     * Drops entries under the ext folder other than ext/common, and all entries under the plugin
     * folder; for example ext/foo/a.jar is dropped while ext/common/b.jar is kept.
     */
    private static String getClassPath() {
        String[] paths = Utility.getClassPaths();
        List<String> pathList = new ArrayList<>();

        Path extPath = Paths.get(OSUtility.getShortPathNameForWindows(Utility.getPathStr("ext"))).toAbsolutePath();
        Path commonExtPath = extPath.resolve("common").toAbsolutePath();
        Path curPluginsPath = Paths.get(OSUtility.getShortPathNameForWindows(Utility.getPathStr("plugin"))).toAbsolutePath();


        for (int i = 0; i < paths.length; i++) {
            // Only the comparison uses the short, absolute form, so differently spelled Windows
            // paths still match; the original entry string is what gets kept.
            Path p = Paths.get(OSUtility.getShortPathNameForWindows(paths[i])).toAbsolutePath();
            if (p.startsWith(extPath) && !p.startsWith(commonExtPath)) {
                continue;
            }
            if (p.startsWith(curPluginsPath)) {
                continue;
            }
            pathList.add(paths[i]);
        }

        return StringUtils.join(pathList, File.pathSeparatorChar);
    }

    private void startProcess(RpcRClient client, boolean quiet) throws IOException {
        initializing = true;
        try {
            if (rProcessBuilder != null) {
                if (quiet) {
                    // Copies the command so that adding -q does not change the stored builder used
                    // by later non-quiet starts; the environment is copied too, since a new
                    // builder starts from this JVM's environment.
                    ProcessBuilder rProcessBuilderInQuiet = new ProcessBuilder(new ArrayList<>(rProcessBuilder.command()));

                    if (!rProcessBuilderInQuiet.command().contains("-rargs")) {
                        rProcessBuilderInQuiet.command().add("-rargs");
                    }
                    rProcessBuilderInQuiet.command().add("-q");

                    rProcessBuilderInQuiet.environment().putAll(rProcessBuilder.environment());
                    rProcessBuilderInQuiet.directory(Utility.programDir());
                    rProcessBuilderInQuiet.redirectErrorStream(true);
                    localSession = rProcessBuilderInQuiet.start();
                } else {
                    localSession = rProcessBuilder.start();
                }
                // A fresh reader per process, so the shuttingdown flag set on an earlier reader
                // does not carry over.
                streamReader = new ProcessStreamReader();
                streamReader.start();
            }

            // Up to 15 connection attempts; after each failure the loop sleeps 50 ms for the first
            // 10 and 500 ms for the rest, about 3 seconds in all.
            int count = 0;
            TTransportException ex = null;
            while (count < 15) {
                try {
                    client.connect();
                    break;
                } catch (TTransportException e) {
                    ex = e;
                }
                try {
                    if (count < 10) {
                        Thread.sleep(50);
                    } else {
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    // ignore
                }
                count++;
            }

            // Wraps the last transport error if one occurred, otherwise reports a plain connection
            // failure.
            if (!client.isConnected()) {
                if (ex != null) {
                    throw new IOException(ex);
                } else {
                    throw new IOException("Connection failed");
                }
            }
        } finally {
            // Cleared even when connecting fails, so isSessionAlive does not stay false for that
            // reason.
            initializing = false;
        }
    }

    /**
     * Echoes the child's output to this JVM's stdout until the stream closes, then tells a
     * requested shutdown apart from an unexpected exit by the shuttingdown flag.
     */
    private class ProcessStreamReader extends Thread {
        private boolean shuttingdown;

        public ProcessStreamReader() {
            super("RStreamReader");
        }

        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(localSession.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception while reading R server output stream.", e);
            }
            if (shuttingdown) {
                eventSupport.dispatchEvent(new RSessionEvent(RSessionEvent.END));
            } else {
                eventSupport.dispatchEvent(new RSessionEvent(RSessionEvent.ABNORMAL_END));

                // Queued on the executor; reset false makes the new child start with -q.
                restart(false);
            }
        }
    }

    /**
     * True once any child has been started, even if it has since exited.
     */
    public boolean isSessionEverAlive() {
        return localSession != null;
    }

    /**
     * False before the first start, while connecting, once shutdown has begun, or after the child
     * exits.
     */
    public boolean isSessionAlive() {
        return !isShuttingdown() && !initializing && localSession != null && localSession.isAlive();
    }

    private boolean isShuttingdown() {
        return streamReader != null && streamReader.shuttingdown;
    }

    /**
     * The task waits behind any queued restart and runs on the same single thread.
     */
    public void execute(Runnable runnable) {
        executorService.execute(runnable);
    }

    /**
     * reset true starts R without -q and is passed on to console and R setup; false adds -q.
     */
    public void restart(boolean reset) {
        execute(() -> {
            // Only an RPC-backed client runs in a separate process. An embedded R lives as long
            // as this JVM: it is not restarted, only set up at its first start.
            boolean embedded = !(R.client() instanceof RpcRClient);
            // An embedded R that is already set up is left alone, with no events sent.
            if (embedded && R.client().initialized) {
                return;
            }

            // RESTART is sent only if a previous child existed; a first start goes straight to
            // START.
            if (localSession != null) {
                eventSupport.dispatchEvent(new RSessionEvent(RSessionEvent.RESTART));
            }
            // Shutting down first sets the old reader's flag, so it reports END instead of queuing
            // another restart.
            shutdown();

            try {
                init(reset);

                if (!embedded) {
                    initRProcessBuilder();

                    startProcess((RpcRClient) R.client(), !reset);
                }

                initR(reset);

                // A failure to set the working directory does not undo the start; it is reported
                // as a separate event after START.
                boolean wdSet = WorkingDirectory.setRWorkingDirectory(WorkingDirectory.getWorkingDirectory());

                eventSupport.dispatchEvent(new RSessionEvent(RSessionEvent.START));

                if (!wdSet) {
                    eventSupport.dispatchEvent(new RSessionEvent(RSessionEvent.SET_WD_FAILED));
                }
            } catch (IOException | RuntimeException e) {
                // Any IOException or RuntimeException from setup ends in START_FAILED; nothing
                // retries from here.
                LOGGER.log(Level.SEVERE, "Failed to start R process", e);

                eventSupport.dispatchEvent(new RSessionEvent(RSessionEvent.START_FAILED));

            }
        });
    }

    public void waitFor() {
        // A no-op on the single FIFO thread completes only after every earlier task, so this
        // blocks until they are done; an interruption returns early.
        Future<?> f = executorService.submit(() -> 0);
        try {
            f.get();
        } catch (InterruptedException | ExecutionException e) {
            // ignore
        }
    }

    public void shutdown() {
        if (streamReader != null) {
            // Set before stopping the child, so the reader reports END and does not restart it.
            streamReader.shuttingdown = true;
        }
        if (localSession != null && localSession.isAlive()) {
            R.console().stopIfBusy();
            if (R.console().isDebugWaitingForInput()) {
                // Answers a debugger prompt with Q so R can leave the debugger and act on the
                // shutdown request.
                R.receiver().passCommand("Q");
            }
            try {
                R.client().shutdown();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Failed to shutdown R", e);
            }
        }
        // Waits up to 20 sleeps of 50 ms, about 1 second, for the child to exit; an interrupted
        // sleep does not count.
        int count = 0;
        while (localSession != null && localSession.isAlive() && count < 20) {
            try {
                Thread.sleep(50);
                count++;
            } catch (InterruptedException e) {
                // ignore
            }
        }
        if (localSession != null) {
            // Called whether or not the child has already exited after the wait.
            localSession.destroy();
        }
    }

    private static void init(boolean reset) {
        R.console().init(reset);
    }

    /**
     * Order of setup: log versions, run the user's init.R, set the CRAN mirror, the rJava UI and
     * the graphics size, set up the console, start the main loop, send the initial command, then
     * set up plugins.
     */
    public static void initR(boolean reset) {
        LOGGER.fine(R.client().getVersion());
        Map<String, String> packageVersions = R.client().getPackageVersions(RPackage.toNames(RClient.PACKAGES));
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, String> e : packageVersions.entrySet()) {
            message.append(e.getKey()).append(":").append(e.getValue()).append(" ");
        }
        LOGGER.fine(message.toString());

        File initFile = UserFolder.getUserDirFile("init.R");

        R.client().init(initFile, Utility.PROGRAM_DIR, false);

        String mirror = Rflow.settings().getValue(Settings.CRAN_MIRROR);
        // A null or empty mirror setting leaves R's mirror as it is; otherwise the quoted URL is
        // passed to an R call.
        if (mirror != null && !mirror.isEmpty()) {
            R.client().eval(".rflowReplaceCRANMirror(url = " + RUtility.quote(mirror) + ")");
        }

        RClient.setRJavaInterface(new RJavaUI());


        Dimension gdSize = Rflow.settings().getGDSettings().getSize();

        R.client().setGdSize(gdSize.width, gdSize.height);

        R.console().initR(reset);
        try {
            R.client().startMainLoop();
        } catch (Exception e) {
            // Wrapped as a RuntimeException so that restart catches it and sends START_FAILED.
            throw new RuntimeException("Failed to init R", e);
        }

        R.receiver().passCommand(R.client().getInitialCommand());

        PluginManager.getInstance().initR();
    }

    /**
     * Binding port 0 on loopback lets the system choose a free port; the socket is closed before
     * returning, so another program may take the port before it is used.
     */
    public static int findAvailablePort() throws IOException {
        int port = 0;

        try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }

        return port;
    }

    @Override
    public void run() { // This is invoked when JVM shutting down.
        // Acts only if a child is still running at JVM exit.
        if (localSession != null && localSession.isAlive()) {
            shutdown();
        }
    }

    public void addEventHandler(RSessionEventHandler eventHandler) {
        eventSupport.addEventHandler(eventHandler);
    }

    public void removeEventHandler(RSessionEventHandler eventHandler) {
        eventSupport.removeEventHandler(eventHandler);
    }


    public static interface RSessionEventHandler extends EventHandler {
        public void onRSessionEvent(RSessionEvent event);
    }

    /**
     * Type is one of the six int constants START through SET_WD_FAILED, numbered 0 to 5.
     */
    public static class RSessionEvent extends Event<RSessionEventHandler> {

        public static final int START = 0;
        public static final int RESTART = 1;
        public static final int END = 2;
        public static final int ABNORMAL_END = 3;
        public static final int START_FAILED = 4;
        public static final int SET_WD_FAILED = 5;

        private int type;

        public RSessionEvent(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        @Override
        public void dispatch(RSessionEventHandler eventHandler) {
            eventHandler.onRSessionEvent(this);
        }
    }
}
