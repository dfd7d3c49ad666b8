/*
 * Singleton that sets up logging for the "com.cysalix" logger tree when init is called. It adds
 * optional console output and a per-run log file named from the start time, and it derives a
 * companion "_r.log" path from that name. Before the file handler attaches, logSettings writes a
 * header of "#" lines with the version, locale, Java and OS properties, VM arguments and settings.
 * getDateFromFile reverses the naming to recover the start time. getRootLogger returns null until
 * init has run, and the two file getters also stay null unless init finds a free file name.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.ui.base.RflowActionLogger;
import com.cysalix.rflow.ui.common.component.LoggableAction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

/**
 * Rflow のログ管理
 *
 */
public class LogManager {
    private static final Logger LOGGER = Logger.getLogger(LogManager.class
            .getName());
    private static final LogManager INSTANCE = new LogManager();
    /**
     * Shared by both formatters for record timestamps.
     */
    public static final DateFormat DATEFORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Yields three underscore-separated fields (date, time, milliseconds), which getDateFromFile
     * relies on when parsing names back.
     */
    public static final DateFormat FILE_DATE_FORMAT = new SimpleDateFormat(
            "yyyyMMdd_HHmmss_SSS");

    public static final String LOG_SUFFIX = ".log";
    public static final String R_PROCESS_LOG_SUFFIX = "_r.log";

    private Logger rootLogger;
    private File logFile;
    private File rProcessLogFile;

    /**
     * インスタンスを取得する
     *
     * @return インスタンス
     */
    public static LogManager getInstance() {
        return INSTANCE;
    }

    /**
     * Rflowのpackage rootの Loggerを取得する。
     *
     * @return Logger
     */
    public Logger getRootLogger() {
        return rootLogger;
    }

    /**
     * ログファイルを取得
     *
     * @return ログファイル
     */
    public File getLogFile() {
        return logFile;
    }

    /**
     * Rのログファイルを取得
     *
     * @return Rログファイル
     */
    public File getRProcessLogFile() {
        return rProcessLogFile;
    }

    /**
     * 初期化 <br />
     *
     * 1)ログファイルを書き出す設定を行う。<br />
     * 2)アクションのログを取得するためのLoggerに、RflowActionLoggerを設定する
     *
     * @see RflowActionLogger
     */
    public void init() {
        rootLogger = Logger.getLogger("com.cysalix");
        // Handlers are attached to this logger and parent handlers are turned off, so records
        // under com.cysalix do not also reach the root logger's default handlers. Level.ALL leaves
        // the filtering to each handler.
        rootLogger.setUseParentHandlers(false);
        rootLogger.setLevel(Level.ALL);

        // Console output is opt-in through the system property err2Console=true, and it shows
        // CONFIG and above.
        if ("true".equals(System.getProperty("err2Console"))) {
            final ConsoleHandler handler = new java.util.logging.ConsoleHandler();
            handler.setLevel(Level.CONFIG);
            rootLogger.addHandler(handler);
        }

        final File logDir = UserFolder.getLogDir();
        logDir.mkdirs();
        // If the directory cannot be created, file logging is skipped and logFile stays null, but
        // the action logger below is still installed.
        if (logDir.exists()) {
            File logFile = null;
            final String nowDate = FILE_DATE_FORMAT.format(new Date());
            logFile = new File(logDir, nowDate + LOG_SUFFIX);
            // On a name clash the suffixes _1, _2, and so on are tried. If the base name and _1
            // through _1000 all exist, it gives up and leaves file logging off.
            for (int n = 1; logFile.exists(); n++) {
                logFile = new File(logDir, nowDate + "_" + n + LOG_SUFFIX);
                if (n > 1000) {
                    logFile = null;
                    break;
                }
            }
            if (logFile != null) {
                this.logFile = logFile;
                // The R log shares the base name, so "X.log" gives "X_r.log"; LogThread relies on
                // this pairing to archive both files together.
                rProcessLogFile = new File(logFile.getParentFile(),
                        FilenameUtils.removeExtension(logFile.getName())
                                + R_PROCESS_LOG_SUFFIX);
                try {
                    final String charset = "UTF-8";
                    // logSettings creates or overwrites the file first. The FileHandler then opens
                    // it in append mode (the last argument is true), so the header stays at the
                    // top. The handler also keeps a ".lck" file beside the log, which LogThread
                    // checks.
                    logSettings(logFile, charset);
                    final FileHandler handler = new FileHandler(logFile.getPath(),
                            2 * 1024 * 1024, 1, true);
                    handler.setEncoding(charset);
                    // The file receives FINE and above, a finer level than the console's CONFIG.
                    handler.setLevel(Level.FINE);
                    handler.setFormatter(new LogFileFormatter());
                    rootLogger.addHandler(handler);
                } catch (final IOException e) {
                    LOGGER.log(Level.SEVERE, "Failed to set log file handler.", e);
                }
            }
        }
        // Runs whether or not the file handler could be set up.
        LoggableAction.setLogger(RflowActionLogger.getInstance());
    }

    private void logSettings(File logFile, String charcode) throws IOException {
        final BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(logFile), charcode));
        try {
            // 設定のログを出力する
            writer.write(formatSettingLog("version", RflowVersion.get()
                    .toString()));
            writer.write(formatSettingLog("locale",
                    Rflow.SYSTEM_LOCALE.toString()));
            for (final String key : new String[] { "java.vendor",
                    "java.version", "os.arch", "os.name", "os.version" }) {
                // Properties that are not set are written with an empty value.
                writer.write(formatSettingLog(key, System.getProperty(key, "")));
            }
            writer.write("#VM arguments:\n");
            for (final String arg : ManagementFactory.getRuntimeMXBean()
                    .getInputArguments()) {
                writer.write("# ");
                writer.write(arg);
                writer.write('\n');
            }
            final String value = Rflow.settings().logValue();
            // Each line of the settings dump becomes its own "#" line; BufferedReader splits on
            // any line terminator.
            try (BufferedReader reader = new BufferedReader(new StringReader(value))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    writer.write('#');
                    writer.write(line);
                    writer.write('\n');
                }
            }
        } finally {
            writer.close();
        }
    }
    private String formatSettingLog(String key, String val) {
        final StringBuilder buf = new StringBuilder();
        buf.append("#");
        buf.append(key);
        buf.append("=");
        buf.append(val);
        buf.append("\n");
        return buf.toString();
    }

    /**
     * ファイル名からファイル名の日付部分の日付を取得します。
     *
     * @param logFile
     *        ログファイル
     * @return 日付
     */
    public Date getDateFromFile(File logFile) {
        if (logFile == null) {
            return null;
        }
        // Names with the collision suffix, or ending in "_r", split into four fields, and only the
        // first three are parsed; "X_Y_Z_r.log" is read as "X_Y_Z". Unparsable names return null.
        final String fileName = FilenameUtils.removeExtension(logFile
                .getName());
        try {
            String tmp = fileName;
            final String[] fields = tmp.split("_", 4);
            if (fields.length > 3) {
                tmp = fields[0] + "_" + fields[1] + "_" + fields[2];
            }
            return FILE_DATE_FORMAT.parse(tmp);
        } catch (final ParseException e) {
            return null;
        }
    }
}
