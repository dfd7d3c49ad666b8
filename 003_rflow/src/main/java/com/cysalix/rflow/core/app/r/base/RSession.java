/*
 * Runs an embedded R engine as its own process that talks to an application process over two
 * Thrift connections. main parses the options, optionally starts file logging, and opens a framed
 * binary client connection to chost:cport. It then builds the R engine, whose callbacks go out
 * through that client, and serves R requests on a loopback thread-pool server until that server is
 * stopped. A daemon monitor pings the application and calls shutdown if it stops answering.
 * shutdown stops the monitor and server, closes the log, then asks R to quit, all through the
 * static fields shared below.
 */
package com.cysalix.rflow.core.app.r.base;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.rosuda.JRI.Rengine;

public class RSession {
   private static final Logger LOGGER = Logger.getLogger(RSession.class.getName());
   /**
    * Stays null until main builds the engine, so shutdown checks it before asking R to quit.
    */
   private static EmbeddedRClient rClient;
   private static TServer server;
   /**
    * Shared by the R callbacks, the RJava interface, the monitor and getAppClient, all of which
    * use the single connection opened in main.
    */
   private static AppRpcClient appClient;
   private static AppProcessMonitor appProcessMonitor;
   private static boolean debug = false;

   public static void main(String[] args) {
      Options opts = new Options();
      opts.addOption(Option.builder("env").argName("env").hasArg().build());
      opts.addOption(Option.builder("port").hasArg().argName("number").desc("port number").build());
      // chost is required, so leaving it out makes parse throw a ParseException, which prints the
      // help text and returns before anything starts.
      opts.addOption(Option.builder("chost").hasArg().argName("clienthost").desc("client host name").required().build());
      opts.addOption(Option.builder("cport").hasArg().argName("number").desc("client port number").build());
      opts.addOption(Option.builder("log").hasArg().argName("Log Path").desc("Path to output log").build());
      opts.addOption("wait", false, "wait till appication side server starts");
      opts.addOption("debug", false, "show R debug outputs");
      opts.addOption(Option.builder("stacksize").hasArg().desc("R thread stack size (bytes)").build());
      opts.addOption(Option.builder("rargs").hasArgs().desc("R arguments").build());
      CommandLine cl = null;
      String clientHost = null;
      int port = 0;
      int clientPort = 0;
      String logPath = null;
      boolean wait = false;
      // The default is 24576 * 1024 = 25,165,824 bytes, and it is used both for the R engine and
      // for every RPC worker thread.
      long stackSize = 24576L*1024L;
      String[] rArgs = null;

      try {
         CommandLineParser parser = new DefaultParser();
         cl = parser.parse(opts, args);
         if (cl.hasOption("port")) {
            // A non-numeric value throws NumberFormatException, which the ParseException handler
            // below does not catch.
            port = Integer.parseInt(cl.getOptionValue("port"));
         }

         if (cl.hasOption("cport")) {
            clientPort = Integer.parseInt(cl.getOptionValue("cport"));
         }

         if (cl.hasOption("log")) {
            logPath = cl.getOptionValue("log");
         }

         wait = cl.hasOption("wait");
         if (cl.hasOption("debug")) {
            // This is set before the engine is created further down, so R debug output is on from
            // the engine's start.
            Rengine.DEBUG = 2;
            debug = true;
         }

         if (cl.hasOption("stacksize")) {
            stackSize = Long.parseLong(cl.getOptionValue("stacksize"));
         }

         if (cl.hasOption("rargs")) {
            rArgs = cl.getOptionValues("rargs");
         }
      } catch (ParseException e) {
         HelpFormatter formatter = new HelpFormatter();
         formatter.printHelp("rsession", opts);
         return;
      }

      if (logPath != null) {
         // Logging starts before any connection attempt, so a setup failure reported below can
         // reach the log file.
         RSessionLogManager.getInstance().init(logPath);
      }

      try {
         clientHost = cl.getOptionValue("chost");
         TSocket socket = new TSocket(clientHost, clientPort);
         TTransport trans = new TFramedTransport(socket);
         // Both strict flags are true; the server side below uses the same framed transport and
         // strict binary protocol.
         TProtocol prot = new TBinaryProtocol(trans, true, true);
         AppRpcInterface.Client client = new AppRpcInterface.Client(prot);
         appClient = new AppRpcClient(client);
         // With -wait, failed opens are retried once a second with no limit; without it, the first
         // failure ends setup through the catch below.
         if (wait) {
            // Retry until the application side server accepts the connection
            while(true) {
               try {
                  trans.open();
                  break;
               } catch (Exception e) {
                  Thread.sleep(1000L);
               }
            }
         } else {
            trans.open();
         }

         RServerCallBacks callBacks = new RServerCallBacks(appClient);
         rClient = new EmbeddedRClient(rArgs, stackSize, callBacks);
         RClient.setRJavaInterface(new RServerRJava(appClient));
         // The engine only exists once EmbeddedRClient has been constructed, so the callbacks get
         // it afterwards rather than in their constructor.
         callBacks.setEngine(rClient.getEngine());
         RServerRpc handler = new RServerRpc(rClient);
         RServerRpcInterface.Processor<RServerRpc> processor = new RServerRpcInterface.Processor<RServerRpc>(handler);
         // Binding to the loopback address means only processes on this machine can connect; a
         // port of 0 lets the operating system choose a free one.
         TServerSocket serverSocket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
         // Core size 1, an effectively unbounded maximum and a SynchronousQueue mean a request
         // that finds no idle worker gets a new thread at once; extra threads die after 60 seconds
         // idle.
         ThreadPoolExecutor executorService = new ThreadPoolExecutor(1, 2147483647, 60L, TimeUnit.SECONDS, new SynchronousQueue(), new RServerRpcThreadFactory(stackSize));
         TThreadPoolServer.Args serverArgs = new TThreadPoolServer.Args(serverSocket);
         serverArgs = serverArgs.processor(processor);
         serverArgs = serverArgs.transportFactory(new TFramedTransport.Factory());
         serverArgs = serverArgs.protocolFactory(new org.apache.thrift.protocol.TBinaryProtocol.Factory(true, true));
         serverArgs = serverArgs.executorService(executorService);
         server = new TThreadPoolServer(serverArgs);
         // The monitor must start before serve, because serve blocks this thread until the server
         // is stopped.
         appProcessMonitor = new AppProcessMonitor(appClient);
         appProcessMonitor.start();
         server.serve();
      } catch (Exception e) {
         // Any setup or serve failure is logged, and main then returns.
         LOGGER.log(Level.SEVERE, "Failed to initialize R process.", e);
      }

   }

   public static boolean debug() {
      return debug;
   }

   /**
    * Returns at once; after a 25 ms pause a separate thread stops the monitor and server, closes
    * the log handlers and quits R without saving, so log records written after that point do not
    * reach the file.
    */
   public static void shutdown() {
      (new Thread(new Runnable() {
         public void run() {
            try {
               Thread.sleep(25L);
            } catch (InterruptedException e) {
            }

            RSession.stopServer();
            RSessionLogManager.getInstance().close();
            if (RSession.rClient != null) {
               RSession.rClient.eval("base::q(save=\"no\")");
            }

         }
      }, "RSession-Shutdown")).start();
   }

   /**
    * The null checks let this run even if main failed before creating the monitor or server.
    */
   static void stopServer() {
      if (appProcessMonitor != null) {
         appProcessMonitor.stopMonitor();
      }

      if (server != null) {
         server.stop();
      }

   }

   public static AppRpcInterface.Iface getAppClient() {
      return appClient;
   }

   /**
    * Gives each RPC worker the configured stack size and a numbered name (RServerRPC-1,
    * RServerRPC-2, ...), and forces it to non-daemon with normal priority 5.
    */
   private static class RServerRpcThreadFactory implements ThreadFactory {
      private AtomicInteger threadCounter;
      private ThreadGroup group;
      private long stackSize;

      public RServerRpcThreadFactory(long stackSize) {
         this.threadCounter = new AtomicInteger(1);
         this.stackSize = stackSize;
         SecurityManager s = System.getSecurityManager();
         // The security manager's thread group is used when one is installed, and the creating
         // thread's group otherwise.
         this.group = s != null ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
      }

      public Thread newThread(Runnable r) {
         Thread t = new Thread(this.group, r, "RServerRPC-" + this.threadCounter.getAndIncrement(), this.stackSize);
         if (t.isDaemon()) {
            t.setDaemon(false);
         }

         if (t.getPriority() != 5) {
            t.setPriority(5);
         }

         return t;
      }
   }

   private static class AppProcessMonitor extends Thread {
      private AppRpcClient client;
      private boolean stopped;

      public AppProcessMonitor(AppRpcClient client) {
         super("AppProcessMonitor");
         this.setDaemon(true);
         this.client = client;
      }

      /**
       * The interrupt cuts short the six-second sleep, so the loop sees the stopped flag sooner.
       */
      public void stopMonitor() {
         this.stopped = true;
         this.interrupt();
      }

      public void run() {
         // Shut down after 5 consecutive failed pings of the app process
         int failCount = 0;
         while (failCount < 5 && !this.stopped) {
            try {
               // An interrupted sleep still falls through to one more ping before the loop
               // condition is checked again.
               Thread.sleep(6000L);
            } catch (InterruptedException e) {
            }

            try {
               this.client.state();
               failCount = 0;
            } catch (TException e) {
               // Only the first failure of a streak goes to the log; with -debug every failure is
               // also printed with its count.
               if (failCount == 0) {
                  RSession.LOGGER.log(Level.SEVERE, "App process didn't respond", e);
               }

               failCount++;
               if (RSession.debug()) {
                  System.err.println("App process didn't respond: " + failCount);
                  e.printStackTrace();
               }
            }
         }

         // A stop requested through stopMonitor ends the thread quietly, with no shutdown or exit.
         if (this.stopped) {
            return;
         }
         RSession.LOGGER.info("App process didn't respond. Starts shutdown.");
         if (RSession.debug()) {
            System.err.println("App process didn't respond. Starts shutdown.");
         }

         // shutdown works on its own thread, so the five-second sleep gives it time to stop the
         // server and quit R before exit(1) ends the process.
         RSession.shutdown();

         try {
            Thread.sleep(5000L);
         } catch (InterruptedException e) {
         }

         System.exit(1);
      }
   }
}
