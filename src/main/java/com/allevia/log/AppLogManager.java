/*
 * Writes the app's log lines into rolling files under an appLogs folder in the app's private files
 * directory, through one lazily created instance. Each write builds a LogItem. A background
 * DispatchQueue turns it into a timestamped, level-tagged line and hands it to a Logback logger at
 * INFO, whose single RollingFileAppender writes <package>-latest.log. The constructor fixes the
 * settings and calls initialize, which deleteArchivedFiles calls again after removing the .log
 * files. forceWrite skips the queue and appends straight to the same latest file.
 */
package com.allevia.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import com.allevia.MainApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class AppLogManager {
    /**
     * Holds the singleton; it is volatile so the double-checked locking in getInstance hands other
     * threads a fully built object.
     */
    private static volatile AppLogManager INSTANCE;

    private final Logger mLogger;
    private final DateFormat mDateFormat;
    /**
     * Background thread that runs the formatting and logger calls posted by writeToFile, one at a
     * time, in posting order.
     */
    private final DispatchQueue mLogQueue;
    //files
    private final String mFolderName;
    /**
     * These rolling settings are kept so that deleteArchivedFiles can rebuild the appender with
     * the same values.
     */
    private boolean mDailyRolling;
    private long mMaximumFileSize;
    private int mMaximumNumberOfFiles;
    private String mLogsDirectory;

    private AppLogManager() {
        this.mLogger = (Logger) LoggerFactory.getLogger(AppLogManager.class);
        this.mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        this.mLogQueue = new DispatchQueue("AppLogManager", true);
        //files
        this.mFolderName = "appLogs";
        this.mDailyRolling = true;
        // 25 * 1024 * 1024 = 26,214,400 bytes, the size at which a file rolls over.
        this.mMaximumFileSize = 25 * 1024 * 1024;//bytes
        // Serves as the days of history when rolling daily and as the highest file index when
        // rolling by size.
        this.mMaximumNumberOfFiles = 14 * 1;
        this.mLogsDirectory = null;

        // MainApplication.mApplicationContext must be set before the first getInstance call,
        // because the path comes from the app's files directory.
        final String path = MainApplication.mApplicationContext.getFilesDir().getAbsolutePath()
                + File.separator + mFolderName;
        this.mLogsDirectory = new File(path).getAbsolutePath();
        this.initialize(mDailyRolling, mMaximumFileSize, mMaximumNumberOfFiles, mLogsDirectory);
    }

    @Override
    protected void finalize() throws Throwable {
        mLogger.detachAndStopAllAppenders();
        mLogQueue.cleanupQueue();
        super.finalize();
    }

    public static AppLogManager getInstance() {
        // Reads the volatile field once into a local, so the path where the instance already
        // exists costs a single volatile read.
        AppLogManager localInstance = INSTANCE;
        if (localInstance == null) {
            synchronized (AppLogManager.class) {
                localInstance = INSTANCE;
                // Checked again under the lock, because another thread may have created the
                // instance while this one waited.
                if (localInstance == null) {
                    INSTANCE = localInstance = new AppLogManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Deletes every .log file in the logs directory, including the current latest file, and throws
     * at the first failed delete, leaving the appenders untouched. On success it stops all
     * appenders and runs initialize again; with no appender attached, initialize builds a new one
     * on a fresh latest file.
     */
    public void deleteArchivedFiles() throws Exception {
        for (File srcFile : getLogFiles()) {
            if (srcFile.delete()) continue;
            throw new Exception("File " + srcFile.getAbsolutePath() + " not delete");
        }
        mLogger.detachAndStopAllAppenders();
        this.initialize(this.mDailyRolling, this.mMaximumFileSize, this.mMaximumNumberOfFiles, this.mLogsDirectory);
    }

    /**
     * Returns the absolute paths of the .log files now in the logs directory, both the latest file
     * and the rolled ones.
     */
    public List<String> getLogFilePaths() {
        List<String> result = new ArrayList<>();
        for (File logFile : getLogFiles()) {
            result.add(logFile.getAbsolutePath());
        }
        return result;
    }

    /**
     * Only queues the line, so the call returns before the file is written.
     */
    public void write(LogLevel logLevel, String message, String stacktrace) {
        LogItem item = new LogItem(logLevel, message, stacktrace);
        this.writeToFile(item);
    }

    public void write(String fileID, LogItem logItem) {
        // Copies the item with the file id put in front of the message and keeps the original
        // time. For example, id 7 and message x give "FileId: 7. x", stamped with when the item
        // was made, not when it is written.
        LogItem item = new LogItem(logItem.level, "FileId: " + fileID + ". " + logItem.message, logItem.time);
        // The stacktrace is set separately because this constructor takes the time instead of it.
        item.stacktrace = logItem.stacktrace;
        this.writeToFile(item);
    }

    /**
     * Appends one formatted line synchronously with a FileWriter, outside Logback and its queue,
     * to the same <package>-latest.log the appender uses; the appLogs folder must already exist.
     * The writer is closed in finally even if the write fails, and IO errors go to the caller.
     */
    public static void forceWrite(LogLevel logLevel, String message, String stacktrace) throws NullPointerException, IOException {
        FileWriter fw = null;
        try {
            File privateDir = MainApplication.mApplicationContext.getFilesDir();
            String packageName = MainApplication.mApplicationContext.getPackageName();

            String path = privateDir.getAbsolutePath() + File.separator + "appLogs";
            File folder = new File(path);
            File file = new File(folder + File.separator + packageName + "-latest.log");

            LogItem logItem = new LogItem(logLevel, message, stacktrace);
            // Goes through getInstance, so a first use here also builds the manager and attaches
            // its appender.
            String logMessage = getInstance().createLogMessage(logItem);

            fw = new FileWriter(file, true);
            String logLine = logMessage + "\n";

            fw.write(logLine);
        } finally {
            if (fw != null) fw.close();
        }
    }
    //endregion

    //region private
    private void writeToFile(LogItem item) {
        // Formatting runs on the queue thread; an item whose level matches no case formats to an
        // empty string and is dropped.
        Runnable task = () -> {
            String logMessage = createLogMessage(item);
            if (!logMessage.isEmpty()) {
                // Logged at INFO, the level set on the logger in initialize, so every kept line
                // passes whatever its own level; the encoder writes only the message text.
                mLogger.info(logMessage);
            }
        };
        mLogQueue.postRunnable(task);
    }

    private File[] getLogFiles() {
        // Matching by suffix returns the latest file as well as rolled files named by either
        // rolling pattern.
        FilenameFilter logFileFilter = (dir, name) -> name.endsWith(".log");
        return new File(mLogsDirectory).listFiles(logFileFilter);
    }

    /**
     * Synchronized because SimpleDateFormat holds mutable state and this runs both on the queue
     * thread and in callers of forceWrite.
     */
    private synchronized String createLogMessage(LogItem item) {
        String date = mDateFormat.format(item.time);
        switch (item.level) {
            case DEBUG:
                return date + ": [Debug] " + item.message;
            case INFO:
                return date + ": [Info] " + item.message;
            case WARNING:
                return date + ": [Warning] " + item.message;
            case ERROR:
                // Only ERROR lines carry the stacktrace, added on a second line when it is neither
                // null nor empty.
                return date + ": [Error] " + item.message +
                        ((item.stacktrace != null && !item.stacktrace.isEmpty()) ? "\nStacktrace: " + item.stacktrace : "");
            default:
                return "";
        }
    }
    //endregion

    //region file logs
    private void initialize(boolean isDailyRolling, long maxFileSize, int maxNumberOfFiles, String logsDirectory) {
        // An appender already attached under this class's name whose file lies inside
        // logsDirectory is kept, and only its rolling policy is refitted. Otherwise a new appender
        // is built on <package>-latest.log with a message-only UTF-8 encoder, started, and made
        // the logger's only appender.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        String packageName = MainApplication.mApplicationContext.getPackageName();
        @SuppressWarnings("unchecked")
        RollingFileAppender<ILoggingEvent> fileAppender = (RollingFileAppender<ILoggingEvent>) mLogger.getAppender(this.getClass().getName());

        if (fileAppender != null && fileAppender.getFile().startsWith(logsDirectory)) {
            this.configureFileAppender(fileAppender, loggerContext, isDailyRolling, logsDirectory, packageName, maxFileSize, maxNumberOfFiles);
        } else {
            fileAppender = new RollingFileAppender<>();

            fileAppender.setContext(loggerContext);
            fileAppender.setFile(logsDirectory + File.separator + packageName + "-latest.log");
            fileAppender.setName(this.getClass().getName());

            this.configureFileAppender(fileAppender, loggerContext, isDailyRolling, logsDirectory, packageName, maxFileSize, maxNumberOfFiles);

            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(loggerContext);
            encoder.setCharset(StandardCharsets.UTF_8);
            encoder.setPattern("%msg%n");
            encoder.start();

            fileAppender.setEncoder(encoder);
            fileAppender.start();

            mLogger.setLevel(Level.INFO);
            // Detaching and stopping the others first leaves this appender as the logger's only
            // one.
            mLogger.detachAndStopAllAppenders();
            mLogger.addAppender(fileAppender);
        }
    }

    private void configureFileAppender(RollingFileAppender<ILoggingEvent> fileAppender, LoggerContext loggerContext, boolean isDailyRolling,
                                       String logsDirectory, String packageName, long maxFileSize, int maxNumberOfFiles) {
        // Daily rolling uses one size-and-time policy that also triggers rollover. Otherwise size
        // rolling is set only when maxFileSize is positive, and with zero or less no rolling
        // policy is set here.
        if (isDailyRolling) {
            fileAppender.setRollingPolicy(createDailyLoggerPolicy(loggerContext, logsDirectory, packageName, maxFileSize, maxNumberOfFiles, fileAppender));
        } else {
            if (maxFileSize > 0) {
                fileAppender.setRollingPolicy(createFixedWindowRollingPolicy(loggerContext, logsDirectory, packageName, maxNumberOfFiles, fileAppender));
                fileAppender.setTriggeringPolicy(createSizeBasedTriggeringPolicy(loggerContext, maxFileSize));
            }
        }
    }

    private SizeAndTimeBasedRollingPolicy<ILoggingEvent> createDailyLoggerPolicy(LoggerContext loggerContext, String logsDirectory, String packageName, long maxFileSize, int maxNumberOfFiles, RollingFileAppender<ILoggingEvent> fileAppender) {
        SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new SizeAndTimeBasedRollingPolicy<>();
        rollingPolicy.setContext(loggerContext);
        // %d{yyyy-MM-dd} names the day and %i numbers the size splits within that day.
        rollingPolicy.setFileNamePattern(logsDirectory + File.separator + packageName + "-%d{yyyy-MM-dd}.%i.log");
        rollingPolicy.setMaxFileSize(new FileSize(maxFileSize));
        // Caps all archives at files times size; with the defaults that is 14 * 26,214,400 =
        // 367,001,600 bytes. The int times long product is computed as long.
        rollingPolicy.setTotalSizeCap(new FileSize(maxNumberOfFiles * maxFileSize));
        rollingPolicy.setMaxHistory(maxNumberOfFiles);
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.start();
        return rollingPolicy;
    }

    private FixedWindowRollingPolicy createFixedWindowRollingPolicy(LoggerContext loggerContext, String logsDirectory, String packageName, int maxNumberOfFiles, RollingFileAppender<ILoggingEvent> fileAppender) {
        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setContext(loggerContext);
        // Rolled files are numbered 1 up to maxNumberOfFiles; on each rollover, the file at the
        // top index is dropped.
        rollingPolicy.setFileNamePattern(logsDirectory + File.separator + packageName + "-%i.log");
        rollingPolicy.setMinIndex(1);
        rollingPolicy.setMaxIndex(maxNumberOfFiles);
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.start();
        return rollingPolicy;
    }

    private SizeBasedTriggeringPolicy createSizeBasedTriggeringPolicy(LoggerContext loggerContext, long maxFileSize) {
        // Signals a rollover once the active file passes maxFileSize, for use with the fixed
        // window policy.
        SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
        triggeringPolicy.setContext(loggerContext);
        triggeringPolicy.setMaxFileSize(new FileSize(maxFileSize));
        triggeringPolicy.start();
        return triggeringPolicy;
    }
    //endregion
}
