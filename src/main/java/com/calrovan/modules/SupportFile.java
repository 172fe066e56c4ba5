/*
 * An Android React Native module that gives JavaScript two promise-based calls. One gathers a
 * snapshot of device, OS, app, memory, storage, display, hardware feature, battery and locale
 * facts into nested maps. The other zips the newest .txt log files and caller-supplied text files
 * into the cache directory, then opens the system create-document picker. The save spans two
 * callbacks: createAndSaveZip stores the promise and temp file in fields, and onActivityResult
 * takes them, copies the archive to the chosen URI, settles the promise and deletes the temp file.
 * Only one save may be pending at a time.
 */
package com.calrovan.modules;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.calrovan.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Implements ActivityEventListener so the picker's result comes back to this instance; the pending
 * save state lives in instance fields, so the result must reach the same module object that
 * launched the picker.
 */
public class SupportFile extends ReactContextBaseJavaModule implements ActivityEventListener {
    private static final String MODULE_TAG = "SupportFile";
    private static final String ZIP_LOG_TAGS = "zip";
    /**
     * Cap on how many log files go into the archive. Files are taken newest first, so with 14
     * eligible files the 4 oldest are left out of the ZIP but stay on disk.
     */
    private static final int MAX_LOG_FILES = 10;
    /**
     * Tags the picker launch so onActivityResult can tell its own result apart from results of
     * other requests, which it ignores.
     */
    private static final int SAVE_ZIP_REQUEST_CODE = 2001;

    // 150 MB in bytes
    private static final long MAX_LOG_FILE_SIZE_BYTES = 150 * 1024 * 1024;

    /**
     * Supplies the package name, system services, cache and files directories, the content
     * resolver and the current activity used throughout.
     */
    private final ReactApplicationContext reactContext;

    // Pending state for the document save flow
    private Promise pendingSavePromise;
    /**
     * Set together with pendingSavePromise just before the picker launches and cleared together by
     * cleanupPendingState; a non-null pendingSavePromise is what marks a save as in progress.
     */
    private File pendingTempZipFile;
    private String pendingZipFileName;

    /**
     * Registering as an activity event listener here is what lets onActivityResult receive the
     * document picker's answer later.
     */
    public SupportFile(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up in the native modules registry by this string.
        return MODULE_TAG;
    }

    /**
     * Gather extensive device information for support exports.
     * Returns a structured object containing:
     * - device: manufacturer, brand, model, device, product, hardware, board
     * - os: platform, release, sdkInt, incremental, securityPatch
     * - app: packageName, versionName, versionCode
     * - memory: totalMb, availableMb, thresholdMb, lowMemory
     * - storage: internalTotalMb, internalFreeMb, externalTotalMb, externalFreeMb
     * - display: widthPx, heightPx, density, densityDpi, scaledDensity, xdpi, ydpi, refreshRate
     * - features: various hardware capabilities
     * - battery: isCharging, levelPercent, status
     * - locale: language, country, timezone
     */
    @ReactMethod
    public void getDeviceInfo(Promise promise) {
        // Every section after "app" has its own try/catch that swallows errors. A failing probe
        // leaves that section's map empty or partly filled, because earlier puts in it have
        // already happened, and the promise still resolves. Only an exception in the device, os or
        // app steps reaches the outer catch and rejects.
        try {
            WritableMap result = Arguments.createMap();

            // Device info
            WritableMap device = Arguments.createMap();
            // safe() turns a null Build field into "unknown", so every key in this map is present
            // as a string.
            device.putString("manufacturer", safe(Build.MANUFACTURER));
            device.putString("brand", safe(Build.BRAND));
            device.putString("model", safe(Build.MODEL));
            device.putString("device", safe(Build.DEVICE));
            device.putString("product", safe(Build.PRODUCT));
            device.putString("hardware", safe(Build.HARDWARE));
            device.putString("board", safe(Build.BOARD));
            device.putString("bootloader", safe(Build.BOOTLOADER));
            device.putString("display", safe(Build.DISPLAY));
            device.putString("host", safe(Build.HOST));
            device.putString("tags", safe(Build.TAGS));
            device.putString("type", safe(Build.TYPE));
            device.putString("user", safe(Build.USER));
            device.putString("fingerprint", safe(Build.FINGERPRINT));
            // Supported ABIs
            WritableArray abis = Arguments.createArray();
            // A null ABI list yields an empty array rather than a missing key.
            if (Build.SUPPORTED_ABIS != null) {
                for (String abi : Build.SUPPORTED_ABIS) {
                    abis.pushString(abi);
                }
            }
            device.putArray("supportedAbis", abis);
            result.putMap("device", device);

            // OS info
            WritableMap os = Arguments.createMap();
            os.putString("platform", "android");
            os.putString("release", safe(Build.VERSION.RELEASE));
            os.putInt("sdkInt", Build.VERSION.SDK_INT);
            os.putString("codename", safe(Build.VERSION.CODENAME));
            os.putString("incremental", safe(Build.VERSION.INCREMENTAL));
            // SECURITY_PATCH and BASE_OS exist only from API 23. On older releases these keys are
            // omitted rather than set to "unknown".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                os.putString("securityPatch", safe(Build.VERSION.SECURITY_PATCH));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                os.putString("baseOs", safe(Build.VERSION.BASE_OS));
            }
            result.putMap("os", os);

            // App info
            WritableMap app = Arguments.createMap();
            String pkg = reactContext.getPackageName();
            app.putString("packageName", safe(pkg));
            // If the app's own package cannot be resolved, both version fields fall back to
            // "unknown" and the install and update times are omitted.
            try {
                PackageInfo pi = reactContext.getPackageManager().getPackageInfo(pkg, 0);
                app.putString("versionName", safe(pi.versionName));
                // From API 28 the long version code is used. In both branches the value is sent as
                // a string, so a 64-bit code reaches JavaScript unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    app.putString("versionCode", String.valueOf(pi.getLongVersionCode()));
                } else {
                    app.putString("versionCode", String.valueOf(pi.versionCode));
                }
                // Milliseconds since the epoch, stored as doubles because the bridge map has no
                // long setter.
                app.putDouble("firstInstallTime", pi.firstInstallTime);
                app.putDouble("lastUpdateTime", pi.lastUpdateTime);
            } catch (PackageManager.NameNotFoundException e) {
                app.putString("versionName", "unknown");
                app.putString("versionCode", "unknown");
            }
            result.putMap("app", app);

            // Memory info
            WritableMap memory = Arguments.createMap();
            try {
                ActivityManager am = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(mi);
                    // Bytes become megabytes by dividing by 1,048,576.0; for example,
                    // 4,294,967,296 bytes gives 4096.0. The floating divisor keeps the fraction.
                    memory.putDouble("totalMb", mi.totalMem / (1024.0 * 1024.0));
                    memory.putDouble("availableMb", mi.availMem / (1024.0 * 1024.0));
                    memory.putDouble("thresholdMb", mi.threshold / (1024.0 * 1024.0));
                    memory.putBoolean("lowMemory", mi.lowMemory);
                }
            } catch (Exception ignored) {}
            result.putMap("memory", memory);

            // Storage info
            WritableMap storage = Arguments.createMap();
            try {
                File dataDir = reactContext.getFilesDir();
                if (dataDir != null) {
                    StatFs stat = new StatFs(dataDir.getAbsolutePath());
                    // Total is block count times block size; 1,000,000 blocks of 4096 bytes give
                    // 4,096,000,000 bytes, or 3906.25 MB. Free counts only blocks available to the
                    // app.
                    long total = stat.getBlockCountLong() * stat.getBlockSizeLong();
                    long free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                    storage.putDouble("internalTotalMb", total / (1024.0 * 1024.0));
                    storage.putDouble("internalFreeMb", free / (1024.0 * 1024.0));
                }
                // getExternalFilesDir returns null when shared storage is unavailable, and then
                // the external keys are absent. An exception in the internal step also skips this
                // step, since both share one try.
                File extDir = reactContext.getExternalFilesDir(null);
                if (extDir != null) {
                    StatFs stat = new StatFs(extDir.getAbsolutePath());
                    long total = stat.getBlockCountLong() * stat.getBlockSizeLong();
                    long free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                    storage.putDouble("externalTotalMb", total / (1024.0 * 1024.0));
                    storage.putDouble("externalFreeMb", free / (1024.0 * 1024.0));
                }
            } catch (Exception ignored) {}
            result.putMap("storage", storage);

            // Display info
            WritableMap display = Arguments.createMap();
            try {
                WindowManager wm = (WindowManager) reactContext.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                if (wm != null) {
                    Display d = wm.getDefaultDisplay();
                    // getRealMetrics reports the full physical size, including system bars, in the
                    // current orientation, so width and height swap when the device rotates.
                    d.getRealMetrics(dm);
                    display.putInt("widthPx", dm.widthPixels);
                    display.putInt("heightPx", dm.heightPixels);
                    display.putDouble("density", dm.density);
                    display.putInt("densityDpi", dm.densityDpi);
                    display.putDouble("scaledDensity", dm.scaledDensity);
                    display.putDouble("xdpi", dm.xdpi);
                    display.putDouble("ydpi", dm.ydpi);
                    display.putDouble("refreshRate", d.getRefreshRate());
                    // Rotation is sent as a degree string, such as "90", or "unknown".
                    display.putString("rotation", rotationName(d.getRotation()));
                }
            } catch (Exception ignored) {}
            result.putMap("display", display);

            // Hardware feature flags
            WritableMap features = Arguments.createMap();
            try {
                PackageManager pm = reactContext.getPackageManager();
                features.putBoolean("usbHost", pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST));
                features.putBoolean("usbAccessory", pm.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY));
                features.putBoolean("bluetooth", pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
                features.putBoolean("bluetoothLe", pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
                features.putBoolean("wifi", pm.hasSystemFeature(PackageManager.FEATURE_WIFI));
                features.putBoolean("ethernet", pm.hasSystemFeature(PackageManager.FEATURE_ETHERNET));
                features.putBoolean("touchscreen", pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));
                features.putBoolean("fakeTouch", pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH));
                features.putBoolean("camera", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA));
                features.putBoolean("microphone", pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE));
                features.putBoolean("telephony", pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
                features.putBoolean("nfc", pm.hasSystemFeature(PackageManager.FEATURE_NFC));
                features.putBoolean("leanback", pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK));
                // Reports a television when either the television or the leanback feature is
                // present.
                features.putBoolean("isTelevision", pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK));
                features.putBoolean("isAutomotive", pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE));
                features.putBoolean("isWatch", pm.hasSystemFeature(PackageManager.FEATURE_WATCH));
                // True only for a QWERTY keyboard configuration; a 12-key keyboard or no keyboard
                // gives false.
                features.putBoolean("hasHardwareKeyboard", reactContext.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY);
            } catch (Exception ignored) {}
            result.putMap("features", features);

            // Battery info
            WritableMap battery = Arguments.createMap();
            try {
                BatteryManager bm = (BatteryManager) reactContext.getSystemService(Context.BATTERY_SERVICE);
                if (bm != null) {
                    // Values outside 0 to 100 are treated as unavailable, and levelPercent is
                    // omitted rather than sent with a wrong number.
                    int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    if (level >= 0 && level <= 100) {
                        battery.putInt("levelPercent", level);
                    }
                    // STATUS needs API 26 and isCharging API 23. Older devices report only the level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int status = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                        battery.putString("status", batteryStatusName(status));
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        battery.putBoolean("isCharging", bm.isCharging());
                    }
                }
            } catch (Exception ignored) {}
            result.putMap("battery", battery);

            // Locale and timezone
            WritableMap locale = Arguments.createMap();
            try {
                Locale loc = Locale.getDefault();
                locale.putString("language", loc.getLanguage());
                locale.putString("country", loc.getCountry());
                locale.putString("tag", loc.toLanguageTag());
                locale.putString("timezone", TimeZone.getDefault().getID());
                // getOffset gives milliseconds at the current instant, daylight saving included;
                // dividing by 60000 gives minutes, so 19,800,000 ms becomes 330.
                locale.putInt("timezoneOffsetMinutes", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
            } catch (Exception ignored) {}
            result.putMap("locale", locale);

            promise.resolve(result);
        } catch (Exception e) {
            // Reached only for failures outside the per-section catches; the cause is passed along
            // with the rejection.
            promise.reject("device_info_error", "Error gathering device info", e);
        }
    }

    // Helpers
    private static String batteryStatusName(int status) {
        // Maps the battery status constants to lowercase names. Any other value, including the
        // platform's own unknown status, becomes "unknown".
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "charging";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "discharging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "full";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "not_charging";
            default:
                return "unknown";
        }
    }
    /**
     * Maps a Surface rotation constant to its degrees as a string, for example ROTATION_270 to
     * "270"; anything else gives "unknown".
     */
    private static String rotationName(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0: return "0";
            case Surface.ROTATION_90: return "90";
            case Surface.ROTATION_180: return "180";
            case Surface.ROTATION_270: return "270";
            default: return "unknown";
        }
    }
    /**
     * Substitutes "unknown" only for null; an empty string passes through unchanged.
     */
    private static String safe(String v) {
        return v == null ? "unknown" : v;
    }

    /**
     * Runs its steps in this order: pending check, folder check, filter, sort, select, delete
     * oversized files, empty check, build the ZIP, get the activity, store pending state, launch
     * the picker. Every failure up to the launch rejects here. On a successful launch the promise
     * is settled later in onActivityResult. extraFiles is a list of maps with "name" and "content"
     * strings.
     */
    @ReactMethod
    public void createAndSaveZip(ReadableArray extraFiles, Promise promise) {
        Logger logger = Logger.getInstance(reactContext);

        // The pending fields hold just one save, so a second call is rejected and the first one's
        // promise and temp file are left as they are.
        if (pendingSavePromise != null) {
            promise.reject("save_in_progress", "Another save operation is already in progress");
            return;
        }

        String logsFolderPath = logger.getLogsFolderPath();
        File logsFolder = new File(logsFolderPath);
        // The folder path comes from the logger; a missing path or a regular file there rejects
        // before anything is read or deleted.
        if (!logsFolder.exists() || !logsFolder.isDirectory()) {
            logger.error(MODULE_TAG, "createAndSaveZip", "Logs folder does not exist " + logsFolderPath, ZIP_LOG_TAGS);
            promise.reject("logs_folder_error", "Logs folder does not exist");
            return;
        }

        // listFiles returns null when the directory cannot be read.
        File[] allFiles = logsFolder.listFiles();
        if (allFiles == null) {
            logger.error(MODULE_TAG, "createAndSaveZip", "Error reading logs directory: " + logsFolderPath, ZIP_LOG_TAGS);
            promise.reject("read_directory_error", "Error reading logs directory");
            return;
        }

        // Filter to .txt log files only, excluding files larger than 150 MB
        List<File> validLogFiles = new ArrayList<>();
        List<File> oversizedLogFiles = new ArrayList<>();
        for (File file : allFiles) {
            if (file.isFile()) {
                String name = file.getName();
                // The lowercase check uses Locale.US, so "APP.TXT" matches on any default locale;
                // files with other extensions, and subdirectories, are ignored.
                if (name.toLowerCase(Locale.US).endsWith(".txt")) {
                    long fileSize = file.length();

                    // The comparison is strict, so a file of exactly 157,286,400 bytes counts as
                    // oversized.
                    if (fileSize < MAX_LOG_FILE_SIZE_BYTES) {
                        validLogFiles.add(file);
                        logger.info(MODULE_TAG, "createAndSaveZip",
                                String.format(Locale.US, "Valid log file %s (size: %.2f MB, modified: %s)",
                                        name,
                                        fileSize / (1024.0 * 1024.0),
                                        new Date(file.lastModified())),
                                ZIP_LOG_TAGS);
                    } else {
                        oversizedLogFiles.add(file);
                        logger.warn(MODULE_TAG, "createAndSaveZip",
                                String.format(Locale.US, "Log file %s exceeds 150MB (size: %.2f MB), will be deleted",
                                        name,
                                        fileSize / (1024.0 * 1024.0)),
                                ZIP_LOG_TAGS);
                    }
                }
            }
        }

        // Sort log files by last modified desc (newest first)
        Collections.sort(validLogFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // f2 is compared before f1 to get descending order: a file modified at 2000 ms
                // sorts ahead of one at 1000 ms. Collections.sort is stable, so ties keep their
                // listFiles order.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });

        // Take only the MAX_LOG_FILES most recent files
        int filesToKeep = Math.min(MAX_LOG_FILES, validLogFiles.size());
        // Math.min keeps subList in range when fewer than 10 files exist; with 3 files it takes
        // subList(0, 3). Copying into a new list detaches the selection from validLogFiles.
        List<File> selectedLogFiles = new ArrayList<>(validLogFiles.subList(0, filesToKeep));

        for (File file : selectedLogFiles) {
            logger.info(MODULE_TAG, "createAndSaveZip",
                    String.format(Locale.US, "Selected for ZIP: %s (modified: %s)",
                            file.getName(),
                            new Date(file.lastModified())),
                    ZIP_LOG_TAGS);
        }

        // The count logged is the number left out; for example, 13 eligible files gives "Excluded
        // 3".
        if (validLogFiles.size() > MAX_LOG_FILES) {
            logger.info(MODULE_TAG, "createAndSaveZip",
                    String.format(Locale.US, "Excluded %d older log files (keeping only %d most recent)",
                            validLogFiles.size() - MAX_LOG_FILES, MAX_LOG_FILES),
                    ZIP_LOG_TAGS);
        }

        // Oversized files are deleted before the empty check, so they are removed even when the
        // call then rejects with no_logs_error. A failed delete is only logged.
        for (File file : oversizedLogFiles) {
            boolean deleted = file.delete();
            if (deleted) {
                logger.info(MODULE_TAG, "createAndSaveZip",
                        "Successfully deleted oversized log file: " + file.getName(), ZIP_LOG_TAGS);
            } else {
                logger.error(MODULE_TAG, "createAndSaveZip",
                        "Error deleting oversized log file: " + file.getName(), ZIP_LOG_TAGS);
            }
        }

        // Rejects when no log file qualifies, even if extraFiles has entries.
        if (selectedLogFiles.isEmpty()) {
            logger.warn(MODULE_TAG, "createAndSaveZip", "No log files found to compress", ZIP_LOG_TAGS);
            promise.reject("no_logs_error", "No log files found to compress");
            return;
        }

        // Generate default ZIP name in UTC: Skip-Support-YYYYMMDD-HHMM.zip
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US);
        // Formatting in UTC makes the name independent of the device timezone; 09:07 UTC yields
        // "0907" in the time part. The name changes only once a minute.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateTimeString = sdf.format(new Date());
        String zipFileName = "Skip-Support-" + dateTimeString + ".zip";

        // Create the ZIP in the app cache
        File cacheDir = reactContext.getCacheDir();
        // The archive is built in the app cache and removed on every later failure here, or after
        // the copy in onActivityResult.
        File zipFile = new File(cacheDir, zipFileName);
        // Removes a leftover archive of the same name, such as one from a second export in the
        // same UTC minute. The delete result is not checked.
        if (zipFile.exists()) {
            zipFile.delete(); // overwrite previous same-named temp file
        }

        // createZipFile reports failure through its return value rather than by throwing, and the
        // partial archive is deleted here.
        boolean success = createZipFile(zipFile, selectedLogFiles, extraFiles, logger);
        if (!success) {
            logger.error(MODULE_TAG, "createAndSaveZip", "Error creating ZIP file", ZIP_LOG_TAGS);
            zipFile.delete();
            promise.reject("zip_creation_error", "Error creating ZIP file");
            return;
        }

        // Prepare for the system save dialog
        Activity activity = getCurrentActivity();
        // startActivityForResult needs a foreground activity. Without one, the archive is removed
        // and the call rejects before any pending state is stored.
        if (activity == null) {
            logger.error(MODULE_TAG, "createAndSaveZip", "No current activity available", ZIP_LOG_TAGS);
            zipFile.delete();
            promise.reject("no_activity", "No current activity available");
            return;
        }

        // Stored before the launch so onActivityResult, which runs after this method has returned,
        // can find the promise and the archive. The promise is not settled on this path.
        pendingSavePromise = promise;
        pendingTempZipFile = zipFile;
        pendingZipFileName = zipFileName;

        // ACTION_CREATE_DOCUMENT with the openable category and the ZIP type asks the Storage
        // Access Framework for a writable destination URI. EXTRA_TITLE only suggests the file
        // name, which the user may change.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, zipFileName);

        try {
            activity.startActivityForResult(intent, SAVE_ZIP_REQUEST_CODE);
        } catch (Exception e) {
            // Clearing the pending fields on a launch failure keeps later calls from being refused
            // with save_in_progress.
            cleanupPendingState();
            zipFile.delete();
            logger.error(MODULE_TAG, "createAndSaveZip", "Error launching save dialog: " + e.getMessage(), ZIP_LOG_TAGS);
            promise.reject("save_dialog_error", "Error launching save dialog", e);
        }
    }

    /**
     * Log files go under a "Logs/" folder, and extra files go at the archive root under the names
     * given. Closing the stream in finally writes the archive's central directory; without the
     * close, the file would not be a readable ZIP.
     */
    private boolean createZipFile(File zipFile, List<File> logFiles, ReadableArray extraFiles, Logger logger) {
        ZipOutputStream zipOut = null;
        try {
            zipOut = new ZipOutputStream(new FileOutputStream(zipFile));

            // Add selected log files
            for (File file : logFiles) {
                // For example, a log named app.txt is stored as "Logs/app.txt".
                String entryName = "Logs/" + file.getName();
                addFileToZip(zipOut, file, entryName);
                logger.info(MODULE_TAG, "createZipFile", "Added log file " + file.getName() + " to ZIP", ZIP_LOG_TAGS);
            }

            // Add extra generated files
            if (extraFiles != null) {
                for (int i = 0; i < extraFiles.size(); i++) {
                    ReadableMap fileObj = extraFiles.getMap(i);
                    // Null elements in the array are skipped.
                    if (fileObj == null) continue;

                    // A missing key gives null, so that element is skipped by the check below.
                    String name = fileObj.hasKey("name") ? fileObj.getString("name") : null;
                    String content = fileObj.hasKey("content") ? fileObj.getString("content") : null;

                    // Skips a missing or empty name or missing content. Empty content "" is still
                    // added as a zero-length entry.
                    if (name == null || name.isEmpty() || content == null) {
                        continue;
                    }

                    // Encoded as UTF-8, so "é" takes 2 bytes in the entry.
                    byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
                    // The name is used as the entry path as given. A name that repeats an earlier
                    // entry makes putNextEntry throw a ZipException, and the whole archive then
                    // fails.
                    addBytesToZip(zipOut, bytes, name);
                    logger.info(MODULE_TAG, "createZipFile", "Added extra file " + name + " to ZIP", ZIP_LOG_TAGS);
                }
            }

            logger.info(MODULE_TAG, "createZipFile", "ZIP file created successfully at: " + zipFile.getAbsolutePath(), ZIP_LOG_TAGS);
            return true;
        } catch (Exception e) {
            logger.error(MODULE_TAG, "createZipFile", "Error creating ZIP file: " + e.getMessage(), ZIP_LOG_TAGS);
            return false;
        } finally {
            if (zipOut != null) {
                try {
                    zipOut.close();
                } catch (IOException ignored) {}
            }
        }
    }

    /**
     * The entry takes the file's modification time. It is started before the file is opened, so if
     * opening fails, closeEntry in finally still closes the entry and the IOException then
     * propagates.
     */
    private void addFileToZip(ZipOutputStream zipOut, File file, String entryName) throws IOException {
        ZipEntry entry = new ZipEntry(entryName);
        entry.setTime(file.lastModified());
        zipOut.putNextEntry(entry);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at the end of the file, and only len bytes of each chunk are
            // written; a 20,000-byte file is copied as 8192, 8192 and 3616 bytes.
            while ((len = fis.read(buffer)) != -1) {
                zipOut.write(buffer, 0, len);
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {}
            }
            zipOut.closeEntry();
        }
    }

    /**
     * Generated content has no source file, so the entry is stamped with the current time and
     * written in one call.
     */
    private void addBytesToZip(ZipOutputStream zipOut, byte[] bytes, String entryName) throws IOException {
        ZipEntry entry = new ZipEntry(entryName);
        entry.setTime(System.currentTimeMillis());
        zipOut.putNextEntry(entry);
        zipOut.write(bytes);
        zipOut.closeEntry();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The listener receives every activity result in the app, so other request codes return at
        // once and leave the pending save untouched.
        if (requestCode != SAVE_ZIP_REQUEST_CODE) return;

        // The fields are copied to locals and cleared before any work, so a result cannot be
        // handled twice and a new createAndSaveZip call is accepted right away.
        Promise promiseToResolve = pendingSavePromise;
        File tempFile = pendingTempZipFile;
        cleanupPendingState();

        // With no pending promise there is nothing to settle.
        if (promiseToResolve == null) return;

        Logger logger = Logger.getInstance(reactContext);

        try {
            // A cancelled picker, or a result without a URI, rejects with user_cancelled; the
            // outer finally still deletes the temp file.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                logger.info(MODULE_TAG, "onActivityResult", "User cancelled the save operation", ZIP_LOG_TAGS);
                promiseToResolve.reject("user_cancelled", "User cancelled the save operation");
                return;
            }

            Uri destinationUri = data.getData();

            // The archive in the cache may have been removed since the launch, for example by the
            // system clearing cache space; without it there is nothing to copy.
            if (tempFile == null || !tempFile.exists()) {
                logger.error(MODULE_TAG, "onActivityResult", "Temporary ZIP file is missing", ZIP_LOG_TAGS);
                promiseToResolve.reject("save_error", "Temporary ZIP file is missing");
                return;
            }

            // Copy from temp cache file to selected SAF destination
            FileInputStream fis = null;
            OutputStream os = null;
            try {
                fis = new FileInputStream(tempFile);
                // The content resolver opens the Storage Access Framework URI the picker returned;
                // a null stream means the destination cannot be written.
                os = reactContext.getContentResolver().openOutputStream(destinationUri);
                if (os == null) {
                    logger.error(MODULE_TAG, "onActivityResult", "Could not open destination URI for writing", ZIP_LOG_TAGS);
                    promiseToResolve.reject("save_error", "Could not open destination for writing");
                    return;
                }

                byte[] buffer = new byte[8192];
                int len;
                // Copies in 8192-byte chunks, as when building the archive, so memory use does not
                // grow with the archive size.
                while ((len = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                // Flushed before the success reply so buffered bytes reach the provider first; any
                // error here falls through to the reject below.
                os.flush();

                logger.info(MODULE_TAG, "onActivityResult", "Logs archive saved successfully to: " + destinationUri.toString(), ZIP_LOG_TAGS);

                WritableMap resp = Arguments.createMap();
                resp.putString("status", "success");
                resp.putString("message", "Logs archive saved successfully");
                resp.putString("path", destinationUri.toString());
                // "path" holds the destination URI as a string, which is a content URI rather than
                // a file-system path.
                promiseToResolve.resolve(resp);
            } catch (Exception e) {
                logger.error(MODULE_TAG, "onActivityResult", "Error saving logs archive: " + e.getMessage(), ZIP_LOG_TAGS);
                promiseToResolve.reject("save_error", "Error saving logs archive", e);
            } finally {
                if (fis != null) {
                    try { fis.close(); } catch (IOException ignored) {}
                }
                if (os != null) {
                    try { os.close(); } catch (IOException ignored) {}
                }
            }
        } finally {
            // Clean temp file
            if (tempFile != null && tempFile.exists()) {
                // Runs on every path after the pending check, success or failure, so archives do
                // not pile up in the cache.
                tempFile.delete();
            }
        }
    }

    /**
     * Required by ActivityEventListener; the module does nothing with new intents.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Not used
    }

    /**
     * Resets all three pending fields together. It is called both when the picker fails to launch
     * and when its result arrives, and either call lets a new save start.
     */
    private void cleanupPendingState() {
        pendingSavePromise = null;
        pendingTempZipFile = null;
        pendingZipFileName = null;
    }
}
