package com.calrovan.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device-specific logger that appends raw messages to a daily log file.
 * Logs are saved to: CalroVan/logs/flirc-remote-controlyyyyMMdd.log format
 */
public class DeviceLogger {
    
    private static DeviceLogger instance;
    private Context context;
    private String logsFolder;
    private SimpleDateFormat fileFormatter;
    
    /**
     * Private constructor for DeviceLogger.
     *
     * @param context Application context
     */
    private DeviceLogger(Context context) {
        this.context = context;
        TimeZone utc = TimeZone.getTimeZone("UTC");
        this.logsFolder = getLogsFolder();
        
        // Create file formatter for fileName
        this.fileFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // The file date is taken in UTC, so a new file starts at UTC midnight rather than at local
        // midnight.
        this.fileFormatter.setTimeZone(utc);
    }
    
    /**
     * Get the singleton instance of DeviceLogger.
     *
     * @param context Application context
     * @return DeviceLogger instance
     */
    public static synchronized DeviceLogger getInstance(Context context) {
        // The first caller's context is kept for the life of the process, and contexts passed to
        // later calls are ignored.
        if (instance == null) {
            instance = new DeviceLogger(context);
        }
        return instance;
    }
    
    /**
     * Log device-specific message.
     * Appends to the current day's log file.
     *
     * @param message Message to log
     */
    public void log(String message) {
        save(message);
    }
    
    /**
     * Saves a device log message to the device-specific log file.
     * Creates the folder if it doesn't exist.
     *
     * @param message Formatted message to write to the log file
     */
    private void save(String message) {
        Date now = new Date();
        
        // Create directory if it doesn't exist
        File folder = new File(this.logsFolder);
        // This is checked on every write, so the folder is recreated if it is removed while the
        // app runs.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        
        // Create file with current date: flirc-remote-controlyyyyMMdd.log
        String fileName = "flirc-remote-control" + fileFormatter.format(now) + ".log";
        File file = new File(folder, fileName);
        
        try {
            // The message is written exactly as given, with no timestamp or line break added.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(message);
            }
        } catch (IOException e) {
            // Write failures go only to logcat, so log never throws to its caller.
            Log.e("DeviceLogger", "Error writing to log file", e);
        }
    }
    
    /**
     * Gets the device-specific logs folder path.
     *
     * @return Full path to logs folder
     */
    private String getLogsFolder() {
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir != null) {
            return externalDir.getAbsolutePath() + "/CalroVan/logs/";
        } else {
            return context.getCacheDir().getAbsolutePath() + "/CalroVan/logs/";
        }
    }
}
