package com.cysalix.rflow.core.app.r.base;

import com.cysalix.rflow.core.base.LogFileFormatter;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements log file system<p>
 * <p>
 * Only one log file system can exist at a time.
 */
public class RSessionLogManager {
   /**
    * The only instance of this class.
    */
   private static final RSessionLogManager instance = new RSessionLogManager();

   /**
    * Root logger
    */
   private Logger rootLogger;

   /**
    * Cannot be instantiated outside of this class.
    */
   private RSessionLogManager() {
   }

   /**
    * Returns instance of this class
    *
    * @return instance of this class
    */
   public static RSessionLogManager getInstance() {
      return instance;
   }

   /**
    * Starts logging.
    *
    * @param logPath Path to the log file
    */
   public void init(String logPath) {
      // A null or empty path leaves logging off, so close() has no handlers to close.
      if (logPath == null || logPath.isEmpty()) {
         return;
      }

      try {
         // Relative paths are rejected; the exception is reported only in debug mode, and logging
         // stays off.
         if (!Paths.get(logPath).isAbsolute()) {
            throw new IOException("Invalid log path: " + logPath);
         } else {
            // Handlers go on the "com.cysalix" logger, so every logger under that name writes to
            // the file and none passes records to the console.
            rootLogger = Logger.getLogger("com.cysalix");
            rootLogger.setUseParentHandlers(false);
            rootLogger.setLevel(Level.ALL);
            // One file of at most 2097152 bytes (2 MiB) in append mode. With a count of 1 there
            // are no backups, so a full file starts over.
            FileHandler log_file_hander = new FileHandler(logPath, 2097152, 1, true);
            log_file_hander.setEncoding("UTF-8");
            // The logger accepts all levels, but the handler writes only FINE and above.
            log_file_hander.setLevel(Level.FINE);
            log_file_hander.setFormatter(new LogFileFormatter());
            rootLogger.addHandler(log_file_hander);
         }
      } catch (Exception e) {
         if (RSession.debug()) {
            System.err.println("Failed to start log: " + e.getMessage());
         }
      }

   }

   /**
    * Finishes logging and dispose files and others
    */
   public void close() {
      // Closes the handlers but does not remove them from the logger.
      if (rootLogger != null) {
         Handler[] handlers = rootLogger.getHandlers();

         for (Handler handler : handlers) {
            handler.close();
         }
      }

   }
}
