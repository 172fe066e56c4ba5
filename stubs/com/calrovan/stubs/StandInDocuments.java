/*
 * Registers a documents provider over the external storage folder and an empty media scanner with
 * Robolectric, and makes the document UI and chooser activities resolve for the four picker
 * actions. After the app starts a picker for result, a caller uses pick or cancel. Each takes the
 * next started request, throwing if there is none, and answers it through
 * ReactContext.onActivityResult with that request's code. pick turns the given path into a tree
 * URI, a newly created document, or a plain document URI.
 */
package com.calrovan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.MediaStore;

import com.android.internal.content.FileSystemProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for Android's storage pickers, which these machines lack: the external storage documents
 * provider (over this machine's folder that Environment gives as external storage, through
 * android-all's FileSystemProvider), the document UI that answers ACTION_OPEN_DOCUMENT_TREE,
 * ACTION_CREATE_DOCUMENT and ACTION_GET_CONTENT, and the chooser around them. The user's pick comes
 * back as React Native delivers it: ReactContext.onActivityResult with the module's request code.
 */
public class StandInDocuments {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT_ID = "primary";

    /** The documents provider over the external storage folder. */
    public static class Provider extends FileSystemProvider {
        private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

        @Override
        public boolean onCreate() {
            super.onCreate(DOCUMENT_COLUMNS);
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            MatrixCursor roots = new MatrixCursor(new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID,
                Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
            roots.addRow(new Object[] {ROOT_ID, ROOT_ID + ":", "Internal storage",
                Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD | Root.FLAG_LOCAL_ONLY});
            return roots;
        }

        @Override
        protected File getFileForDocId(String docId, boolean visible) throws FileNotFoundException {
            // The visible flag is ignored, so every document id maps to one path under the
            // external storage folder, unlike the platform provider, which chooses between a
            // visible path and an internal one.
            if (!docId.startsWith(ROOT_ID + ":")) {
                throw new FileNotFoundException("No root for " + docId);
            }
            return new File(Environment.getExternalStorageDirectory(), docId.substring(ROOT_ID.length() + 1));
        }

        @Override
        protected String getDocIdForFile(File file) throws FileNotFoundException {
            return docId(file);
        }

        @Override
        protected Uri buildNotificationUri(String docId) {
            return DocumentsContract.buildChildDocumentsUri(AUTHORITY, docId);
        }
    }

    /** The media scanner that the provider tells of new documents: it has nothing to index. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Every call returns an empty Bundle and nothing is scanned, unlike the platform media
            // provider, which indexes the files it is told of.
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static String docId(File file) throws FileNotFoundException {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = file.getAbsolutePath();
        if (!path.startsWith(root)) {
            throw new FileNotFoundException(path + " is outside external storage");
        }
        return ROOT_ID + ":" + path.substring(root.length()).replaceFirst("^/", "");
    }

    private final StandInBridge bridge;

    /** Registers the provider, and the document UI and the chooser as activities that resolve. */
    public StandInDocuments(StandInBridge bridge) {
        this.bridge = bridge;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Provider.class).create(info);
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);

        ShadowPackageManager packageManager = shadowOf(bridge.context.getPackageManager());
        ComponentName documentsUi = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        packageManager.addActivityIfNotPresent(documentsUi);
        packageManager.addActivityIfNotPresent(chooser);
        for (String action : new String[] {Intent.ACTION_OPEN_DOCUMENT_TREE, Intent.ACTION_CREATE_DOCUMENT,
                Intent.ACTION_GET_CONTENT, Intent.ACTION_CHOOSER}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packageManager.addIntentFilterForActivity(action.equals(Intent.ACTION_CHOOSER) ? chooser : documentsUi, filter);
        }
    }

    /**
     * The user picks this path below external storage: the folder for a tree, the folder to create
     * the asked-for document in, or the document to open.
     */
    public Uri pick(String path) throws FileNotFoundException {
        IntentForResult request = nextRequest();
        Intent intent = picker(request.intent);
        File file = new File(Environment.getExternalStorageDirectory(), path);
        String docId = docId(file);
        Uri picked;
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())) {
            file.mkdirs();
            picked = DocumentsContract.buildTreeDocumentUri(AUTHORITY, docId);
        } else if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())) {
            file.mkdirs();
            picked = DocumentsContract.createDocument(bridge.context.getContentResolver(),
                DocumentsContract.buildDocumentUri(AUTHORITY, docId), intent.getType(),
                intent.getStringExtra(Intent.EXTRA_TITLE));
        } else {
            picked = DocumentsContract.buildDocumentUri(AUTHORITY, docId);
        }
        Intent answer = new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        bridge.context.onActivityResult(bridge.activity, request.requestCode, Activity.RESULT_OK, answer);
        return picked;
    }

    /** The user backs out of the picker. */
    public void cancel() {
        bridge.context.onActivityResult(bridge.activity, nextRequest().requestCode, Activity.RESULT_CANCELED, null);
    }

    /** What the app asked the system to show, unwrapped from a chooser. */
    public Intent picker(Intent intent) {
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    private IntentForResult nextRequest() {
        IntentForResult request = shadowOf(bridge.activity).getNextStartedActivityForResult();
        if (request == null) {
            throw new IllegalStateException("No picker was started");
        }
        return request;
    }
}
