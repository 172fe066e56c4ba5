/*
 * Installs a prebuilt SQLite file from the app assets, "www/<name>.sqlite", into the app's
 * databases directory and resolves the promise with its absolute path. A file already there that
 * is larger than 1,000,000 bytes counts as installed and is returned without copying. A smaller
 * one is deleted, along with its -shm and -wal files, and copied again. Failures reject with
 * ASSET_NOT_FOUND, COPY_ERROR or ERROR. Every call also deletes any file with the same name in the
 * files directory.
 */
package com.calrovan.modules;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DatabaseManager extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public DatabaseManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return "DatabaseManager";
    }

    @ReactMethod
    public void copyDatabaseFromAssets(String dbName, Promise promise) {
        try {
            // Get the app's databases directory from the path of a placeholder database name
            File dbPath = reactContext.getDatabasePath("dummy");
            File dbDir = dbPath.getParentFile();
            
            if (dbDir != null && !dbDir.exists()) {
                // The directory must exist before FileOutputStream can create destFile in it.
                dbDir.mkdirs();
            }

            // Example: dbName "main" gives "main.sqlite", read from asset "www/main.sqlite" and
            // written as databases/main.sqlite.
            String sqliteFileName = dbName + ".sqlite";
            File destFile = new File(dbDir, sqliteFileName);
            
            // Remove any copy of the database left in the files directory
            File filesDir = reactContext.getFilesDir();
            File filesDirFile = new File(filesDir, sqliteFileName);
            // This runs on every call, even when the copy in the databases directory is already in
            // place.
            if (filesDirFile.exists()) {
                Log.d("DatabaseManager", "Removing database from files directory: " + filesDirFile.getAbsolutePath());
                filesDirFile.delete();
            }
            
            // Check if database already exists and is valid (larger than 1,000,000 bytes)
            if (destFile.exists() && destFile.length() > 1_000_000) {
                Log.d("DatabaseManager", sqliteFileName + " already exists with valid size: " + destFile.length() + " bytes at " + destFile.getAbsolutePath());
                promise.resolve(destFile.getAbsolutePath());
                return;
            }
            
            // Delete the file if it exists but is invalid/too small
            if (destFile.exists()) {
                boolean deleted = destFile.delete();
                Log.d("DatabaseManager", "Deleted existing " + sqliteFileName + " from databases directory: " + deleted);
                // Also delete the files (shm, wal) that might exist
                File shmFile = new File(dbDir, sqliteFileName + "-shm");
                File walFile = new File(dbDir, sqliteFileName + "-wal");
                if (shmFile.exists()) {
                    shmFile.delete();
                }
                if (walFile.exists()) {
                    walFile.delete();
                }
            }

            // Copy the database from assets/www to the databases directory
            String assetPath = "www/" + sqliteFileName;
            Log.d("DatabaseManager", "Copying " + assetPath + " from assets to " + destFile.getAbsolutePath());

            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            
            try {
                try {
                    // Opening a missing asset throws IOException. It is caught here so the promise
                    // rejects with ASSET_NOT_FOUND instead of COPY_ERROR; the finally block still
                    // runs, with both streams null.
                    inputStream = reactContext.getAssets().open(assetPath);
                    Log.d("DatabaseManager", "Asset file found: " + assetPath);
                } catch (IOException e) {
                    Log.e("DatabaseManager", "Asset file not found: " + assetPath, e);
                    promise.reject("ASSET_NOT_FOUND", "Database file not found in assets: " + assetPath);
                    return;
                }
                // The output stream creates destFile, or truncates it, before any bytes are
                // written.
                outputStream = new FileOutputStream(destFile);

                byte[] buffer = new byte[8192];
                int length;
                long totalBytes = 0;

                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                    totalBytes += length;
                }

                outputStream.flush();
                Log.d("DatabaseManager", "Successfully copied " + sqliteFileName + " (" + totalBytes + " bytes) to " + destFile.getAbsolutePath());
                
                // Verify the copied file exists and has correct size
                if (!destFile.exists()) {
                    promise.reject("COPY_ERROR", "Database file doesn't exist after copy");
                    return;
                }
                
                long copiedSize = destFile.length();
                Log.d("DatabaseManager", "Copied file size: " + copiedSize + " bytes");
                
                // The copy uses the same threshold as the check above. A rejected, too-small copy
                // stays on disk, but the next call deletes it and copies again because it fails
                // that check.
                if (copiedSize > 1_000_000) {
                    promise.resolve(destFile.getAbsolutePath());
                } else {
                    promise.reject("COPY_ERROR", "Database file is too small after copy: " + copiedSize + " bytes");
                }
            } catch (IOException e) {
                Log.e("DatabaseManager", "Error copying database: " + e.getMessage(), e);
                // A partial copy would pass the size check on the next call, so it is removed.
                destFile.delete();
                promise.reject("COPY_ERROR", "Failed to copy database: " + e.getMessage());
            } finally {
                // Both streams are closed on every path, including the early returns. A failure to
                // close is only logged and does not change the promise's outcome.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e("DatabaseManager", "Error closing input stream", e);
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e("DatabaseManager", "Error closing output stream", e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DatabaseManager", "Error in copyDatabaseFromAssets: " + e.getMessage(), e);
            promise.reject("ERROR", "Failed to copy database: " + e.getMessage());
        }
    }
}
