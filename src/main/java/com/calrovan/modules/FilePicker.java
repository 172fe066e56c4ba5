/*
 * Exposes file operations to React Native JavaScript and serves three system pickers: a
 * folder-tree picker, a create-document picker for saving, and a get-content picker for reading.
 * Each picker call parks its Promise in a field and starts an activity with its own request code.
 * onActivityResult routes the result back by that code and clears the field, so only one picker of
 * each kind can be outstanding at a time. The chosen tree URI is stored in SharedPreferences.
 * getDocumentFile requires later paths to start with that stored string and walks the rest of the
 * path segment by segment through the granted tree. Read, write, mkdir, list and exists calls try
 * that tree first and fall back to plain java.io.File paths when the mapping returns null.
 */
package com.calrovan.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.documentfile.provider.DocumentFile;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 本地文件/目录管理基于SAF（Storage Access Framework）机制，支持持久化授权的目录内增删改查。
 *
 * <p>约定：
 * <ul>
 *   <li>{@code LocalFolderTreeUri}（TreeUri）将存储到 SharedPreferences，</li>
 *   <li>{@code LocalFolderRootId} 为用户所选目录的 TreeUri 字符串，作为“虚拟根路径”前缀。</li>
 *   <li>JS 侧传入的 {@code path} 中，真实根路径 = {@code LocalFolderRootId}，
 *       后续子路径 = {@code 真实根路径 + "/" + 相对路径}。</li>
 * </ul>
 *
 * <strong>路径映射规则：</strong>
 * <ul>
 *   <li>根：{@code rootId} → TreeUri 对应的 Tree DocumentFile；</li>
 *   <li>相对路径：以 '/' 分割，逐级查找（存在即复用，不存在则按需创建）；</li>
 *   <li>末级：根据 {@code forDirectory} 决定创建/查找为目录或文件。</li>
 * </ul>
 *
 * 创建文件时统一使用 {@code application/octet-stream}：
 *  - 相对路径的所有分段都是“名字”，不包含 Mime；
 *  - 目录/文件仅由 {@code forDirectory} 区分。
 */
public class FilePicker extends ReactContextBaseJavaModule implements ActivityEventListener {
    /**
     * Preferences file opened by both getPrefs and handleSelectFolderResult in MODE_PRIVATE, so
     * the selected root survives app restarts.
     */
    private static final String PREFS_NAME = "CalroVanFilePicker";
    /**
     * handleSelectFolderResult writes the same tree URI string to this key and the next one;
     * hasLocalFolderRoot requires both to be non-null.
     */
    private static final String KEY_LOCAL_FOLDER_TREE_URI = "LocalFolderTreeUri";
    private static final String KEY_LOCAL_FOLDER_ROOT_ID = "LocalFolderRootId";
    
    /**
     * Kept to reach the content resolver, preferences, assets, the package manager and the app's
     * storage directories.
     */
    private final ReactApplicationContext reactContext;
    /**
     * Non-null only while a folder picker is outstanding; selectFolder rejects a second request
     * during that time, and the result handler clears it before settling.
     */
    private Promise pendingFolderPromise;
    /**
     * The three request codes let onActivityResult tell the pickers apart; results carrying any
     * other code are left untouched.
     */
    private static final int REQUEST_CODE_SELECT_FOLDER = 1001;
    private static final int SAVE_FILE_REQUEST_CODE = 1002;
    private static final int GET_FILE_REQUEST_CODE = 1003;
    /**
     * Set together with saveData in save and cleared together in every exit path, so the content
     * written always belongs to the pending save.
     */
    private Promise savePromise;
    private String saveData;
    /**
     * Pending promise of the get picker, which follows the same single-outstanding rule as the
     * other two.
     */
    private Promise getPromise;

    public FilePicker(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registration is what makes onActivityResult receive picker results at all; without it
        // every pending promise would stay unsettled.
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        // Name under which JavaScript looks up this native module.
        return "FilePicker";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Dispatches on request code only; each handler checks its own pending promise and returns
        // when there is none.
        if (requestCode == REQUEST_CODE_SELECT_FOLDER) {
            handleSelectFolderResult(resultCode, data);
        } else if (requestCode == SAVE_FILE_REQUEST_CODE) {
            handleSaveFileResult(resultCode, data);
        } else if (requestCode == GET_FILE_REQUEST_CODE) {
            handleGetFileResult(resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // no-op
    }

    /**
     * Finishes selectFolder: persists the grant, records the tree URI as both root keys, and
     * resolves with that URI as the path.
     */
    private void handleSelectFolderResult(int resultCode, Intent intent) {
        if (pendingFolderPromise == null) {
            return;
        }
        // The field is cleared before settling, so a new selectFolder can start as soon as this
        // one has ended.
        Promise promise = pendingFolderPromise;
        pendingFolderPromise = null;
        // A back press or a missing intent rejects with "operation canceled".
        if (resultCode != Activity.RESULT_OK || intent == null) {
            promise.reject("selectFolder", "operation canceled");
            return;
        }
        Uri treeUri = intent.getData();
        if (treeUri == null) {
            promise.reject("selectFolder", "No folder selected");
            return;
        }
        // Persist permission
        int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Only the read and write bits of the returned grant are persisted. A SecurityException is
        // swallowed, so the URI is still stored and returned.
        try {
            reactContext.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
        } catch (SecurityException e) {
            // Ignore, we still try to proceed
        }
        // Both keys receive the same string, so getDocumentFile treats this URI as the path prefix
        // JavaScript must send back. For example, a child path is this URI plus "/" plus the
        // relative name.
        SharedPreferences prefs = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 每次选择：同时写入 TreeUri 和 RootId
        prefs.edit()
            .putString(KEY_LOCAL_FOLDER_TREE_URI, treeUri.toString())
            .putString(KEY_LOCAL_FOLDER_ROOT_ID, treeUri.toString())
            .apply();
        WritableMap result = Arguments.createMap();
        // The returned path is the raw tree URI string, which is the prefix later bridge calls
        // expect.
        result.putString("path", treeUri.toString());
        promise.resolve(result);
    }

    /**
     * Writes the content captured by save into the document the user created. Cancellation
     * resolves rather than rejects, with error "canceled". Success resolves with the path and
     * error "success", and I/O failures reject with SAVE_ERROR.
     */
    private void handleSaveFileResult(int resultCode, Intent intent) {
        if (savePromise == null) {
            return;
        }
        // Promise and content are copied to locals and the fields are cleared first, so the next
        // save can start even if this write throws.
        Promise promise = savePromise;
        String content = saveData;
        savePromise = null;
        saveData = null;
        WritableMap result = Arguments.createMap();
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) {
            result.putString("error", "canceled");
            promise.resolve(result);
            return;
        }
        Uri uri = intent.getData();
        ParcelFileDescriptor pfd = null;
        FileOutputStream fos = null;
        try {
            // Mode "wt" truncates the target, so shorter content leaves no stale trailing bytes
            // from an earlier, longer file.
            pfd = reactContext.getContentResolver().openFileDescriptor(uri, "wt");
            if (pfd != null) {
                fos = new FileOutputStream(pfd.getFileDescriptor());
                // The string is always encoded as UTF-8, the same charset readFileAtPath and
                // handleGetFileResult decode with.
                fos.write(content.getBytes("UTF-8"));
                fos.flush();
                fos.close();
                pfd.close();
                result.putString("path", uri.toString());
                result.putString("error", "success");
                promise.resolve(result);
                return;
            } else {
                promise.reject("SAVE_ERROR", "Could not open file descriptor");
            }
        } catch (Exception e) {
            // On failure, the stream and descriptor opened so far are closed before rejecting;
            // close errors are ignored so the original exception is reported.
            if (fos != null) {
                try { fos.close(); } catch (IOException ignored) {}
            }
            if (pfd != null) {
                try { pfd.close(); } catch (IOException ignored) {}
            }
            promise.reject("SAVE_ERROR", "Error writing file: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the whole picked document into memory and resolves with its name, URI, UTF-8 text and
     * hex dump. Unlike the save flow, cancellation here rejects.
     */
    private void handleGetFileResult(int resultCode, Intent intent) {
        if (getPromise == null) {
            return;
        }
        
        Promise promise = getPromise;
        // Cleared before reading, so a failing read still frees the picker for the next get call.
        getPromise = null;
        
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) {
            promise.reject("open dialog", "operation canceled");
            return;
        }
        
        Uri uri = intent.getData();
        InputStream inputStream = null;
        
        try {
            inputStream = reactContext.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies in 8192-byte chunks until read returns -1, so files of any length are
                // gathered fully into baos.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
                byte[] data = baos.toByteArray();
                baos.close();
                inputStream.close();
                
                // The same bytes are returned twice: as UTF-8 text, where invalid sequences are
                // replaced, and as a lowercase hex string with two characters per byte.
                String content = new String(data, "UTF-8");
                String contentHexDump = bytesToHex(data);
                String fileName = getFileNameFromUri(uri);
                int lastDotIndex = fileName.lastIndexOf('.');
                // Strips only the last extension, and only when the dot is not the first
                // character. For example, "report.v2.json" becomes "report.v2", while ".env" stays
                // ".env" because its dot index is 0.
                if (lastDotIndex > 0) {
                    fileName = fileName.substring(0, lastDotIndex);
                }
                
                WritableMap result = Arguments.createMap();
                result.putString("name", fileName);
                result.putString("path", uri.toString());
                result.putString("content", content);
                result.putString("contentHexDump", contentHexDump);
                promise.resolve(result);
            } else {
                promise.reject("READ_ERROR", "Could not open input stream");
            }
        } catch (Exception e) {
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException ignored) {}
            }
            promise.reject("READ_ERROR", "Error reading file: " + e.getMessage(), e);
        }
    }

    /**
     * Reads <internal files dir>/CalroVan/config.json. The folder is created when absent. A
     * missing file rejects with FILE_NOT_FOUND and the absolute path, so JavaScript can tell "no
     * config yet" apart from read errors.
     */
    @ReactMethod
    public void getConfigurationFile(Promise promise) {
        try {
            File filesDir = reactContext.getFilesDir();
            File calroVanDir = new File(filesDir, "CalroVan");
            if (!calroVanDir.exists()) {
                boolean created = calroVanDir.mkdirs();
                // mkdirs returning false stops here with CREATE_DIR_ERROR instead of going on to
                // look for a file that cannot exist.
                if (!created) {
                    promise.reject("CREATE_DIR_ERROR", "Could not create directory");
                    return;
                }
            }
            File file = new File(calroVanDir, "config.json");
            String filePath = file.getAbsolutePath();
            if (file.exists()) {
                WritableMap result = Arguments.createMap();
                result.putString("name", "config.json");
                result.putString("path", filePath);
                StringBuilder content = new StringBuilder();
                // FileReader decodes with the platform default charset, unlike the explicit UTF-8
                // used in the SAF branches.
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    char[] buffer = new char[8192];
                    int read;
                    while ((read = reader.read(buffer)) != -1) {
                        content.append(buffer, 0, read);
                    }
                } catch (IOException e) {
                    // Read failures get their own READ_ERROR code; anything else thrown lands in
                    // the outer catch as UNEXPECTED_ERROR.
                    promise.reject("READ_ERROR", "Error reading file", e);
                    return;
                }
                result.putString("content", content.toString());
                promise.resolve(result);
            } else {
                promise.reject("FILE_NOT_FOUND", "File not found at: " + filePath);
            }
        } catch (Exception e) {
            promise.reject("UNEXPECTED_ERROR", e.getMessage(), e);
        }
    }

    // ——— 根配置辅助方法 ———

    private SharedPreferences getPrefs() {
        // Single place that opens the preference file for the root-configuration helpers below.
        return reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 读取用户授权的 TreeUri，未授权则返回 null */
    private Uri getLocalFolderTreeUri() {
        SharedPreferences prefs = getPrefs();
        String uriStr = prefs.getString(KEY_LOCAL_FOLDER_TREE_URI, null);
        // Returns null until selectFolder has completed once.
        return uriStr != null ? Uri.parse(uriStr) : null;
    }

    /** 读取根路径（RootId），由 selectFolder 赋值 */
    private String getLocalFolderRootId() {
        SharedPreferences prefs = getPrefs();
        return prefs.getString(KEY_LOCAL_FOLDER_ROOT_ID, null);
    }

    /** 是否已授权且配置好了“根路径” */
    private boolean hasLocalFolderRoot() {
        // True only when both keys hold values; getDocumentFile returns null otherwise, which
        // sends every bridge method to its plain-File fallback.
        return getLocalFolderTreeUri() != null && getLocalFolderRootId() != null;
    }

    /**
     * 核心映射：
     * 1) JS 传入的 path 必须以 getLocalFolderRootId() 开头；
     * 2) 否则视为越权/不匹配，返回 null；
     * 3) 截取后得到相对路径（以 '/' 分段）；
     * 4) 从 TreeUri 的根 DocumentFile 开始逐级查找/创建；
     * 5) forDirectory 仅影响“末级”是目录还是文件。
     */
    private DocumentFile getDocumentFile(String path, boolean forDirectory, boolean createIfMissing) {
        // 没有授权或未配置根，直接失败
        if (!hasLocalFolderRoot()) return null;
        // A null path maps to nothing, and callers then continue into their File branch.
        if (path == null) return null;

        Uri treeUri = getLocalFolderTreeUri();
        String rootId = getLocalFolderRootId();

        // path 必须以 rootId 起始（JS 侧会拼接 rootId），否则视为不合法
        if (!path.startsWith(rootId)) {
            // Returning null means "not inside the granted tree". Callers then treat the same
            // string as an ordinary filesystem path.
            return null; // 不合法/越权访问
        }

        // 计算“相对路径”部分
        String relativePath = path.substring(rootId.length());
        // Drops one leading slash. For example, with rootId R and path R + "/notes/a.txt",
        // relativePath becomes "notes/a.txt".
        if (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }

        // 起点：树根 DocumentFile
        DocumentFile parentDoc = DocumentFile.fromTreeUri(reactContext, treeUri);
        // fromTreeUri can yield null for an unusable URI; the whole mapping then fails and callers
        // fall back.
        if (parentDoc == null) return null;

        // 空相对路径 => 命中根自身
        if (relativePath.isEmpty()) {
            // A path equal to R or R + "/" resolves to the tree root itself, whatever forDirectory
            // and createIfMissing say.
            return parentDoc;
        }

        // 逐级查找/创建
        String[] parts = relativePath.split("/");
        // Java's split drops trailing empty strings, and empty inner segments are skipped. For
        // example, "a//b/" splits into ["a", "", "b"] and walks through a, then b.
        for (int i = 0; i < parts.length; i++) {
            String currentName = parts[i];
            if (currentName.isEmpty()) continue;

            // isLast is based on the index, so when the final entry is empty it is skipped and the
            // previous segment is what gets returned.
            boolean isLast = (i == parts.length - 1);
            // 查找同名项
            DocumentFile child = parentDoc.findFile(currentName);
            // 不存在且允许创建 => 按规则创建（末级决定文件/目录）
            if (child == null && createIfMissing) {
                // Only the final segment, and only when forDirectory is false, is created as an
                // octet-stream file. Every intermediate segment becomes a directory. An existing
                // child is reused whatever its type, so callers check isDirectory themselves.
                if (isLast && !forDirectory) {
                    // 末级文件：用二进制流，兼容自定义后缀
                    child = parentDoc.createFile("application/octet-stream", currentName);
                } else {
                    // 末级或中间为目录：创建目录
                    child = parentDoc.createDirectory(currentName);
                }
            }
            // 仍为空则中断
            if (child == null) return null;
            // Descends one level. A lookup that fails, or a create that fails, has already
            // returned null above, so parentDoc is never null here.
            parentDoc = child;
        }

        // The last resolved entry. It may be a directory or a file, and may not exist when
        // createIfMissing is false.
        return parentDoc;
    }

    // ——— JS Bridge 方法 ———

    /**
     * 获取应用日志目录
     * 默认路径：应用外部文件目录下的 CalroVan/logs
     */
    @ReactMethod
    public void getLogsFolder(String title, Promise promise) {
        // Resolves with the absolute path of CalroVan/logs, creating it if needed.
        try {
            // 使用应用外部存储目录，这是应用可以访问的标准位置
            File externalDir = reactContext.getExternalFilesDir(null);
            File logsDir;
            
            // getExternalFilesDir can return null when shared storage is unavailable; the logs
            // then go under the internal cache directory instead.
            if (externalDir != null) {
                // 标准路径：<外部文件目录>/CalroVan/logs
                logsDir = new File(externalDir, "CalroVan/logs");
            } else {
                // 如果外部存储不可用，回退到内部缓存目录
                logsDir = new File(reactContext.getCacheDir(), "CalroVan/logs");
            }
            
            // 确保目录存在
            if (!logsDir.exists()) {
                boolean created = logsDir.mkdirs();
                // mkdirs returning false rejects, so a resolved path always names an existing
                // directory.
                if (!created) {
                    promise.reject("CREATE_DIR_ERROR", "Could not create logs directory");
                    return;
                }
            }
            
            WritableMap result = Arguments.createMap();
            result.putString("name", "logs");
            // An absolute filesystem path, so it works with showFolder and with the File branches
            // of the other methods, not with the SAF tree.
            result.putString("path", logsDir.getAbsolutePath());
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("UNEXPECTED_ERROR", e.getMessage(), e);
        }
    }

    /**
     * 选择本地文件夹（SAF），返回 { path: treeUri }
     */
    @ReactMethod
    public void selectFolder(Promise promise) {
        // The tree picker must be started from an activity; without one the call is rejected at
        // once.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("selectFolder", "Activity is null");
            return;
        }
        // Only one folder picker at a time, because the single pendingFolderPromise field carries
        // the result back.
        if (pendingFolderPromise != null) {
            promise.reject("selectFolder", "Another picker is already presented");
            return;
        }
        // Opens the system tree picker. The read, write and persistable flags ask for a grant that
        // handleSelectFolderResult can later persist.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Stored before launching, so the result handler finds it even if the result arrives
        // quickly.
        pendingFolderPromise = promise;
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_SELECT_FOLDER);
        } catch (Exception e) {
            // If launching throws, no result will ever come, so the field is reset to let a later
            // call proceed.
            pendingFolderPromise = null;
            promise.reject("selectFolder", e.getMessage(), e);
        }
    }

    /**
     * 读取文本文件（相对“虚拟根”的路径；内部自动映射到授权树）。
     * 即使 path 不在已授权范围内，也会兜底用普通 File API。
     */
    @ReactMethod
    public void readFileAtPath(String path, Promise promise) {
        try {
            // 1) 优先走 SAF 授权路径
            DocumentFile file = getDocumentFile(path, false, false);
            if (file != null) {
                // A path that maps onto a directory, or onto a missing entry, is reported as not
                // existing.
                if (!file.exists() || file.isDirectory()) {
                    promise.reject("readFileAtPath", "File does not exist");
                    return;
                }
                InputStream is = reactContext.getContentResolver().openInputStream(file.getUri());
                if (is == null) {
                    promise.reject("readFileAtPath", "Unable to open file");
                    return;
                }
                // Decoded explicitly as UTF-8 in 8192-character chunks, matching how
                // writeFileAtPath encodes.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder contents = new StringBuilder();
                char[] buffer = new char[8192];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    contents.append(buffer, 0, read);
                }
                reader.close();
                is.close();
                promise.resolve(contents.toString());
                return;
            } else {
                // 2) 兜底：若未配置根或路径不匹配，退回到普通 File API
                File f = new File(path);
                // The fallback runs for any path that is not under the stored root, including when
                // no root has been chosen.
                if (!f.exists() || !f.isFile()) {
                    promise.reject("readFileAtPath", "File does not exist");
                    return;
                }
                StringBuilder contents = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                    char[] buffer = new char[8192];
                    int read;
                    while ((read = br.read(buffer)) != -1) {
                        contents.append(buffer, 0, read);
                    }
                }
                promise.resolve(contents.toString());
            }
        } catch (Exception e) {
            promise.reject("readFileAtPath", e.getMessage(), e);
        }
    }

    /**
     * 写入文本文件（相对“虚拟根”的路径；内部自动映射到授权树）。
     * 若不在授权范围则兜底写入普通 File。
     */
    @ReactMethod
    public void writeFileAtPath(String path, String content, Promise promise) {
        try {
            // 1) 优先走 SAF 授权路径（必要时创建中间目录/文件）
            DocumentFile file = getDocumentFile(path, false, true);
            // createIfMissing is true, so missing intermediate directories and the final file are
            // created in the tree before writing.
            if (file != null) {
                // An existing directory with the target name is not overwritten.
                if (file.isDirectory()) {
                    promise.reject("writeFileAtPath", "Target is a directory");
                    return;
                }
                // "wt" truncates existing content before the new text is written.
                OutputStream os = reactContext.getContentResolver().openOutputStream(file.getUri(), "wt");
                if (os == null) {
                    promise.reject("writeFileAtPath", "Unable to open file for writing");
                    return;
                }
                OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                // Null content is written as an empty string, leaving an empty file.
                writer.write(content == null ? "" : content);
                writer.flush();
                writer.close();
                os.close();
                promise.resolve(null);
                return;
            } else {
                // 2) 兜底：若未授权或不匹配根，写入普通 File
                File target = new File(path);
                // The result of mkdirs is not checked here; if the parent still does not exist,
                // Files.write throws and the promise is rejected.
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // Files.write with no options creates or truncates the file, then writes UTF-8
                // bytes.
                Files.write(target.toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
                promise.resolve(null);
            }
        } catch (Exception e) {
            promise.reject("writeFileAtPath", e.getMessage(), e);
        }
    }

    /**
     * 确保目录存在；不存在则按多级路径创建（内部映射到授权树）。
     * 若不在授权范围则兜底创建普通 File。
     */
    @ReactMethod
    public void ensureDirectory(String path, Promise promise) {
        try {
            // 1) 优先走 SAF（forDirectory=true，create=true）
            DocumentFile file = getDocumentFile(path, true, true);
            // With forDirectory and createIfMissing both true, every missing segment is created as
            // a directory.
            if (file != null) {
                // If a file already has that name, findFile returns it and the call rejects rather
                // than creating anything.
                if (!file.isDirectory()) {
                    promise.reject("ensureDirectory", "Path is not a directory");
                    return;
                }
                promise.resolve(null);
                return;
            } else {
                // 2) 兜底：若未授权或不匹配根，创建普通目录
                File dir = new File(path);
                if (!dir.exists()) {
                    // mkdirs creates all missing parents; it returns false only when creation
                    // fails, so an existing directory resolves directly.
                    boolean ok = dir.mkdirs();
                    if (!ok) {
                        promise.reject("ensureDirectory", "Could not create directory");
                        return;
                    }
                }
                promise.resolve(null);
            }
        } catch (Exception e) {
            promise.reject("ensureDirectory", e.getMessage(), e);
        }
    }

    /**
     * 读取目录下内容。返回数组元素：
     * { name, path, isDirectory, modifiedTime(毫秒字符串) }
     *
     * 注：SAF 分支下 path 以传入的 path 为前缀；普通 File 分支下为绝对路径。
     */
    @ReactMethod
    public void contentsOfDirectoryAtPath(String path, Promise promise) {
        try {
            // 1) 优先 SAF
            DocumentFile dir = getDocumentFile(path, true, false);
            // A tree path that maps to nothing, or to a file, falls through to the File branch,
            // where the same string normally fails the exists check and rejects.
            if (dir != null && dir.exists() && dir.isDirectory()) {
                DocumentFile[] children = dir.listFiles();
                WritableArray array = Arguments.createArray();
                for (DocumentFile child : children) {
                    WritableMap item = Arguments.createMap();
                    item.putString("name", child.getName());

                    // 规范化输出路径：始终用 JS 约定的 path 前缀，不透露 Tree 细节
                    String normalizedPath = path + "/" + (child.getName() != null ? child.getName() : "");
                    // Child paths are built from the caller's string, not from document URIs, so
                    // they can be passed straight back to these methods. For example, R + "/logs"
                    // with child "a.txt" gives R + "/logs/a.txt".
                    item.putString("path", normalizedPath);

                    item.putBoolean("isDirectory", child.isDirectory());
                    // Milliseconds since the epoch, sent as a string; DocumentFile reports 0 when
                    // the provider does not supply a time.
                    item.putString("modifiedTime", String.valueOf(child.lastModified()));
                    array.pushMap(item);
                }
                promise.resolve(array);
                return;
            } else {
                // 2) 兜底：普通 File API
                File f = new File(path);
                if (!f.exists() || !f.isDirectory()) {
                    promise.reject("contentsOfDirectoryAtPath", "Directory does not exist");
                    return;
                }
                // listFiles returns null on an I/O error; that case resolves with an empty array.
                File[] files = f.listFiles();
                WritableArray array = Arguments.createArray();
                if (files != null) {
                    for (File child : files) {
                        WritableMap item = Arguments.createMap();
                        item.putString("name", child.getName());
                        item.putString("path", child.getAbsolutePath());
                        item.putBoolean("isDirectory", child.isDirectory());
                        item.putString("modifiedTime", String.valueOf(child.lastModified()));
                        array.pushMap(item);
                    }
                }
                promise.resolve(array);
            }
        } catch (Exception e) {
            promise.reject("contentsOfDirectoryAtPath", e.getMessage(), e);
        }
    }

    /**
     * 判断路径是否存在（相对“虚拟根”）。
     */
    @ReactMethod
    public void fileExistsAtPath(String path, Promise promise) {
        try {
            // No creation is requested, so checking existence never changes the tree.
            DocumentFile file = getDocumentFile(path, false, false);
            if (file != null) {
                promise.resolve(file.exists());
            } else {
                File f = new File(path);
                // Paths outside the tree are checked as plain filesystem paths.
                promise.resolve(f.exists());
            }
        } catch (Exception e) {
            promise.reject("fileExistsAtPath", e.getMessage(), e);
        }
    }

    /**
     * 尝试用文件管理器打开目录；失败时返回路径供客户端手动处理。
     */
    @ReactMethod
    public void showFolder(String path, Promise promise) {
        try {
            // Only plain filesystem paths are accepted; a tree URI string does not exist as a File
            // and is rejected.
            File dir = new File(path);
            if (!dir.exists() || !dir.isDirectory()) {
                promise.reject("FOLDER_NOT_FOUND", "Directory does not exist: " + path);
                return;
            }

            Uri docsRootUri = buildExternalStorageDocumentUri(dir);
            
            boolean opened = false;
            String reason = "";

            if (docsRootUri != null) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The MIME type that asks a documents app to show a directory rather than open
                    // a file.
                    intent.setDataAndType(docsRootUri, "vnd.android.document/directory");
                    // NEW_TASK is required because the activity is started from the application
                    // context, not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Starts only when some app can handle the intent; otherwise the reason is
                    // recorded instead.
                    if (intent.resolveActivity(reactContext.getPackageManager()) != null) {
                        reactContext.startActivity(intent);
                        opened = true;
                    } else {
                        reason = "No app can handle vnd.android.document/directory for " + docsRootUri;
                    }
                } catch (Exception ex) {
                    reason = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
                }
            } else {
                reason = "Path is not under external storage; cannot build Documents URI";
            }

            WritableMap result = Arguments.createMap();
            result.putString("path", path);
            // Failing to open a folder never rejects; it resolves with success false, manual true
            // and the reason, so the client can show the path itself.
            if (opened) {
                result.putBoolean("success", true);
                result.putString("message", "Open folder successfully");
            } else {
                // 直接返回日志路径，由客户端手动处理
                result.putBoolean("success", false);
                result.putBoolean("manual", true);
                result.putString("message", "Logs folder path: " + path);
                result.putString("error", reason);
            }
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("UNEXPECTED_ERROR", e.getMessage(), e);
        }
    }

    /**
     * 仅当目录位于“外部存储”下时，构造 Documents Provider 的目录 URI。
     * 例如 /storage/emulated/0/Android/data/... =>
     * content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata%2F...
     */
    private Uri buildExternalStorageDocumentUri(File dir) {
        try {
            // Canonical paths resolve symbolic links, so the directory and the storage root are
            // compared in the same form.
            String canonicalDirPath = dir.getCanonicalPath(); // e.g., /storage/emulated/0/Android/data/..
            File externalRoot = Environment.getExternalStorageDirectory();
            String canonicalExtRoot = externalRoot.getCanonicalPath(); // e.g., /storage/emulated/0

            // A directory outside primary shared storage, such as internal app storage, cannot be
            // expressed as an external-storage document ID.
            if (!canonicalDirPath.startsWith(canonicalExtRoot)) {
                // 不是外部存储路径，交给上层走降级方案
                return null;
            }

            // 提取相对路径部分
            String relPart = canonicalDirPath.substring(canonicalExtRoot.length());
            // For example, "/storage/emulated/0/Android/data/x/files/CalroVan/logs" minus the root
            // "/storage/emulated/0" gives "Android/data/x/files/CalroVan/logs". The document ID is
            // that value prefixed with "primary:", and buildDocumentUri percent-encodes it.
            if (relPart.startsWith(File.separator)) {
                relPart = relPart.substring(1);
            }
            // DocumentsContract 的 documentId 里使用不带前导斜杠的相对路径
            String encodedId = "primary:" + relPart;

            // 使用 DocumentsContract 构造 Document URI
            return DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents",
                    encodedId
            );
        } catch (IOException ex) {
            // Failing to canonicalize is treated the same as being outside shared storage.
            return null;
        }
    }

    /**
     * 从 assets 读取文件并返回文本内容
     */
    @ReactMethod
    public void getFileFromAssets(String fileName, Promise promise) {
        try {
            // Get file from assets
            InputStream inputStream = reactContext.getAssets().open(fileName);
            // The buffer is sized from available() and filled with a single read call.
            byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();

            // Decoded with the platform default charset. The hex dump of the same bytes is
            // returned alongside it.
            String content = new String(data);
            String contentHexDump = bytesToHex(data);
            
            WritableMap result = Arguments.createMap();
            result.putString("name", fileName);
            // The path is the asset name, not a filesystem path, so it cannot be passed to the
            // File-based methods.
            result.putString("path", fileName); // Use filename as path for assets
            result.putString("content", content);
            result.putString("contentHexDump", contentHexDump);
            
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("UNEXPECTED_ERROR", e.getMessage(), e);
        }
    }


    // Convert byte array to hex string
    private String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into 0..255. For example, byte -1 gives
            // "ff", and byte 10 gives "a", which is padded to "0a".
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

    // Get file name from Uri
    private String getFileNameFromUri(Uri uri) {
        String fileName = null;
        
        // Try to get display name from ContentResolver
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            Cursor cursor = null;
            try {
                // For content URIs, the provider's display name is preferred because the URI path
                // is often an opaque document ID.
                cursor = reactContext.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // getColumnIndex returns -1 when the provider has no display-name column; the
                    // path fallback then applies.
                    if (nameIndex >= 0) {
                        fileName = cursor.getString(nameIndex);
                    }
                }
            } catch (Exception e) {
                // Ignore error, continue to path-based fallback
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        
        // Fallback to path-based extraction if needed
        if (fileName == null) {
            String path = uri.getPath();
            if (path != null) {
                // Takes the text after the last slash. For example, "/docs/a.txt" gives "a.txt". A
                // path ending in "/" is returned whole.
                int lastSlashIndex = path.lastIndexOf('/');
                if (lastSlashIndex >= 0 && lastSlashIndex < path.length() - 1) {
                    fileName = path.substring(lastSlashIndex + 1);
                } else {
                    fileName = path;
                }
            }
        }
        
        // Default fallback name if everything fails
        return fileName != null ? fileName : "unknown";
    }

    /**
     * Starts the system get-content picker; handleGetFileResult settles the promise once a
     * document is chosen or the picker is dismissed.
     */
    @ReactMethod
    public void get(String title, Promise promise) {
        try {
            Activity currentActivity = reactContext.getCurrentActivity();
            if (currentActivity == null) {
                promise.reject("NO_ACTIVITY", "No current activity available");
                return;
            }

            // A second call while one is pending is rejected, because getPromise holds only one
            // promise.
            if (this.getPromise != null) {
                promise.reject("PICKER_BUSY", "Another picker is already presented");
                return;
            }
            this.getPromise = promise;

            // Create get file intent
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any MIME type is accepted. Only openable, on-device documents are offered, since the
            // handler needs to open a stream on the result.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            Intent chooserIntent = Intent.createChooser(intent, "Select file");
            
            // When no app can handle the chooser, the stored promise is cleared and rejected so
            // the busy check does not block later calls.
            if (chooserIntent.resolveActivity(reactContext.getPackageManager()) != null) {
                currentActivity.startActivityForResult(chooserIntent, GET_FILE_REQUEST_CODE);
            } else {
                this.getPromise = null;
                promise.reject("NO_APP", "No application found to open file");
            }
        } catch (Exception e) {
            // An exception after getPromise was set also clears it, keeping the picker usable
            // afterward.
            this.getPromise = null;
            promise.reject("UNEXPECTED_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Starts the create-document picker; the content waits in saveData until handleSaveFileResult
     * writes it to the chosen URI.
     */
    @ReactMethod
    public void save(String title, String filename, String extension, String content, Promise promise) {
        try {
            Activity currentActivity = reactContext.getCurrentActivity();
            if (currentActivity == null) {
                promise.reject("NO_ACTIVITY", "No current activity available");
                return;
            }

            if (this.savePromise != null) {
                promise.reject("PICKER_BUSY", "Another picker is already presented");
                return;
            }
            // Both fields are set before launching and are cleared together on every failure
            // below.
            this.savePromise = promise;
            this.saveData = content;

            // Create save file intent
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // Suggested file name. For example, filename "config" and extension "json" give
            // "config.json"; the user can still change it.
            intent.putExtra(Intent.EXTRA_TITLE, filename + "." + extension);

            // The caller's title is used as the chooser title.
            Intent chooserIntent = Intent.createChooser(intent, title);
            
            if (chooserIntent.resolveActivity(reactContext.getPackageManager()) != null) {
                currentActivity.startActivityForResult(chooserIntent, SAVE_FILE_REQUEST_CODE);
            } else {
                this.savePromise = null;
                this.saveData = null;
                promise.reject("NO_APP", "No application found to save file");
            }
        } catch (Exception e) {
            this.savePromise = null;
            this.saveData = null;
            promise.reject("UNEXPECTED_ERROR", e.getMessage(), e);
        }
    }
}
