package com.calrovan.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Centralized logging utility for the Skip App.
 * Writes session headers and leveled log lines to a daily log file.
 * Supports multiple log levels.
 */
public class Logger {
    
    private static Logger instance;
    private Context context;
    private String sessionId;
    private String logsFolder;
    private SimpleDateFormat dateFormatter;
    private SimpleDateFormat timeFormatter;
    private SimpleDateFormat fileFormatter;
    private String sessionStartDateTime;
    
    /**
     * Private constructor for Logger (Singleton pattern).
     *
     * @param context Application context
     */
    private Logger(Context context) {
        this.context = context;
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // The session ID and the folder must be set before the constructor ends, because
        // logStartSession writes both into the header.
        this.sessionId = getSessionId();
        this.logsFolder = getLogsFolder();
        
        // Create date formatters for consistent logging format (UTC timezone)
        this.dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        this.dateFormatter.setTimeZone(utc);
        this.timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
        this.timeFormatter.setTimeZone(utc);
        this.fileFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // All three formatters use UTC, so line times and the daily file name agree whatever the
        // device time zone.
        this.fileFormatter.setTimeZone(utc);
        
        // Set session start date and time at the beginning
        this.sessionStartDateTime = this.dateFormatter.format(new Date());
        
        // Log the start session information
        logStartSession();
    }
    
    /**
     * Get the singleton instance of Logger.
     *
     * @param context Application context
     * @return Logger instance
     */
    public static synchronized Logger getInstance(Context context) {
        if (instance == null) {
            // The first call also writes the session header, so it does file I/O on the calling
            // thread; contexts passed to later calls are ignored.
            instance = new Logger(context);
        }
        return instance;
    }
    
    /**
     * Logs the start session information with session details.
     * Includes session ID, start date/time, app version, OS version, and logs folder.
     */
    private void logStartSession() {
        Date now = new Date();
        
        // Update session start date and time
        this.sessionStartDateTime = this.dateFormatter.format(now);
        
        // Get app version
        String appVersion;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "Unknown";
            // Failing to read the package should not stop the header, so it is still written with
            // "Unknown".
            Log.e("Logger", "Could not get app version", e);
        }
        
        // Get OS version
        String osVersion = "Android " + Build.VERSION.RELEASE;
        
        // Create directory if it doesn't exist
        File folder = new File(this.logsFolder);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        
        // Create file with current date
        String fileName = "flirc" + this.fileFormatter.format(now) + ".txt";
        // This is the same name as in save, so the header and that day's lines share one file. A
        // session running past UTC midnight continues in the next file without a new header.
        File file = new File(folder, fileName);
        
        try {
            // Create file if it doesn't exist
            if (!file.exists()) {
                file.createNewFile();
            }
            
            // Write session start information
            // The leading blank lines separate this header from an earlier session in the same
            // day's file.
            String sessionStart = "\n\n@@@@@@@@@@@@@@@@@@@@@@@@@@@@\n" +
                                 "@@@    SESSION START     @@@\n" +
                                 "@@@@@@@@@@@@@@@@@@@@@@@@@@@@\n" +
                                 "ID: " + this.sessionId + "\n" +
                                 "TimeStamp Start: " + this.sessionStartDateTime + "\n" +
                                 "App Version: " + appVersion + "\n" +
                                 "Operating System: " + osVersion + "\n" +
                                 "Logs Folder: " + this.logsFolder + "\n" +
                                 "@@@@@@@@@@@@@@@@@@@@@@@@@@@@\n" +
                                 "\n";
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(sessionStart);
            }
        } catch (IOException e) {
            Log.e("Logger", "Error writing to log file", e);
        }
    }
    
    /**
     * Logs a trace message to the log file.
     *
     * @param root The root call path leading to the logged point
     * @param file File root for where the log was made, ie: com.package.etc.classname.method
     * @param func Function root where log was made
     * @param description Log description
     */
    public void trace(String root, String file, String func, String description) {
        // Level tags rise with severity, from <0> for trace to <4> for error.
        save(root, file, "<0>", func, description);
    }
    
    /**
     * Logs a debug message to the log file.
     *
     * @param root The root call path leading to the logged point
     * @param file File root for where the log was made, ie: com.package.etc.classname.method
     * @param func Function root where log was made
     * @param description Log description
     */
    public void debug(String root, String file, String func, String description) {
        save(root, file, "<1>", func, description);
    }
    
    /**
     * Logs an info message to the log file.
     *
     * @param root The root call path leading to the logged point
     * @param file File root for where the log was made, ie: com.package.etc.classname.method
     * @param func Function root where log was made
     * @param description Log description
     */
    public void info(String root, String file, String func, String description) {
        save(root, file, "<2>", func, description);
    }
    
    /**
     * Logs a warning message to the log file.
     *
     * @param root The root call path leading to the logged point
     * @param file File root for where the log was made, ie: com.package.etc.classname.method
     * @param func Function root where log was made
     * @param description Log description
     */
    public void warn(String root, String file, String func, String description) {
        save(root, file, "<3>", func, description);
    }
    
    /**
     * Logs an error message to the log file.
     *
     * @param root The root call path leading to the logged point
     * @param file File root for where the log was made, ie: com.package.etc.classname.method
     * @param func Function root where log was made
     * @param description Log description
     */
    public void error(String root, String file, String func, String description) {
        save(root, file, "<4>", func, description);
    }
    
    /**
     * Saves a log message to the log file.
     * Creates the folder if it doesn't exist.
     *
     * @param root The root call path leading to the logged point
     * @param file File root for where the log was made
     * @param type Log type (<0> trace, <1> debug, <2> info, <3> warning, <4> error)
     * @param func Function root where log was made
     * @param description Log description
     */
    private void save(String root, String file, String type, String func, String description) {
        Date now = new Date();
        // One timestamp feeds both the line time and the file name, so a line written at midnight
        // lands in the file matching its time.
        String time = this.timeFormatter.format(now);
        
        // Create directory if it doesn't exist
        File folder = new File(this.logsFolder);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        
        // Create file with current date
        String fileName = "flirc" + this.fileFormatter.format(now) + ".txt";
        File logFile = new File(folder, fileName);
        
        try {
            // Create file if it doesn't exist
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            
            // Save log message with format: HH:mm:ss type description file func
            // Lines carry only the time, and the date comes from the file name. Example: "14:03:07
            // <2> Connected com.calrovan.Main onCreate".
            String content = time + " " + type + " " + description + " " + file + " " + func + "\n";
            try (FileWriter writer = new FileWriter(logFile, true)) {
                writer.write(content);
            }
        } catch (IOException e) {
            // Write failures go only to logcat, so the public level methods never throw to their
            // caller.
            Log.e("Logger", "Error writing to log file", e);
        }
    }
    
    /**
     * Gets the logs folder path.
     *
     * @return Full path to logs folder
     */
    public String getLogsFolderPath() {
        // The path ends with a slash.
        return this.logsFolder;
    }
    
    /**
     * Gets the logs folder path: CalroVan/logs/ under the app's external files
     * directory, or under the cache directory if that is unavailable.
     *
     * @return Full path to logs folder
     */
    private String getLogsFolder() {
        // getExternalFilesDir returns null when shared storage is unavailable, which is why the
        // cache directory serves as a fallback.
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir != null) {
            // Use package-relative path: CalroVan/logs/
            return externalDir.getAbsolutePath() + "/CalroVan/logs/";
        } else {
            // Fallback to the cache directory if external is not available
            return context.getCacheDir().getAbsolutePath() + "/CalroVan/logs/";
        }
    }
    
    /**
     * Generates a unique session ID for this app session.
     * Uses UUID for uniqueness and removes hyphens for cleaner ID.
     *
     * @return Session ID string
     */
    private String getSessionId() {
        // A random UUID string is 36 characters, and dropping the four hyphens leaves 32 hex
        // digits, of which the first 16 are kept. Index 12 is always the version digit 4, so 60 of
        // the 64 kept bits are random.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
