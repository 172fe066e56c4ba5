/*
 * Tests FilePicker on plain filesystem paths inside the app's storage, where no picker is
 * involved. It covers writes that create missing parent folders, nested folder creation, and
 * directory listings with name, path, isDirectory and modifiedTime. It covers existence checks and
 * the error each call gives for a missing file or folder. It also covers the configuration file
 * and the logs folder in the app's CalroVan folders, showFolder with and without an app that can
 * open a folder, and reading assets with a hex dump.
 */
package com.calrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.calrovan.modules.FilePicker;
import com.calrovan.stubs.StandInBridge;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    private StandInBridge bridge;
    private FilePicker picker;
    private String root;

    @Before
    public void setUp() {
        bridge = StandInBridge.launch();
        picker = bridge.nativeModule(FilePicker.class);
        // Nothing creates work here, so the first write has to create it together with notes.
        root = new File(bridge.context.getFilesDir(), "work").getAbsolutePath();
    }

    @Test
    public void plainFilesOutsideAPickedFolder() {
        RecordingPromise answer = new RecordingPromise();
        picker.writeFileAtPath(root + "/notes/a.txt", "hello\nworld\n", answer.promise);
        assertEquals(1, answer.settled);
        assertEquals(null, answer.code);
        assertEquals("hello\nworld\n", read(root + "/notes/a.txt"));

        picker.ensureDirectory(root + "/made/deep", (answer = new RecordingPromise()).promise);
        assertTrue(new File(root + "/made/deep").isDirectory());

        picker.contentsOfDirectoryAtPath(root, (answer = new RecordingPromise()).promise);
        ReadableArray entries = (ReadableArray) answer.value;
        // There are two entries because only notes and made were created directly under root; deep
        // sits inside made.
        assertEquals(2, entries.size());
        for (int i = 0; i < entries.size(); i++) {
            ReadableMap entry = entries.getMap(i);
            assertEquals(root + "/" + entry.getString("name"), entry.getString("path"));
            assertTrue(entry.getBoolean("isDirectory"));
            // modifiedTime is the File.lastModified value in milliseconds, as a decimal string
            // rather than a number.
            assertEquals(String.valueOf(new File(entry.getString("path")).lastModified()), entry.getString("modifiedTime"));
        }

        picker.fileExistsAtPath(root + "/notes/a.txt", (answer = new RecordingPromise()).promise);
        assertEquals(true, answer.value);
        picker.fileExistsAtPath(root + "/notes/b.txt", (answer = new RecordingPromise()).promise);
        assertEquals(false, answer.value);

        // readFileAtPath and contentsOfDirectoryAtPath reject with a message when the target is
        // missing, while fileExistsAtPath resolves false.
        picker.readFileAtPath(root + "/notes/b.txt", (answer = new RecordingPromise()).promise);
        assertEquals("File does not exist", answer.message);
        picker.contentsOfDirectoryAtPath(root + "/none", (answer = new RecordingPromise()).promise);
        assertEquals("Directory does not exist", answer.message);
    }

    private String read(String path) {
        RecordingPromise answer = new RecordingPromise();
        picker.readFileAtPath(path, answer.promise);
        return (String) answer.value;
    }

    @Test
    public void configurationFileAndLogsFolder() throws Exception {
        RecordingPromise answer = new RecordingPromise();
        picker.getConfigurationFile(answer.promise);
        // With no file yet, the call rejects with FILE_NOT_FOUND instead of resolving with empty
        // content.
        assertEquals("FILE_NOT_FOUND", answer.code);
        File config = new File(bridge.context.getFilesDir(), "CalroVan/config.json");
        // Files.write does not create parent folders, so this line relies on CalroVan already
        // existing in filesDir at this point.
        Files.write(config.toPath(), "{\"a\": 1}\n".getBytes(StandardCharsets.UTF_8));
        picker.getConfigurationFile((answer = new RecordingPromise()).promise);
        assertEquals("{\"a\": 1}\n", answer.map().getString("content"));
        assertEquals(config.getAbsolutePath(), answer.map().getString("path"));

        // The logs folder is in external app storage, not in filesDir, and the call leaves it
        // existing as a directory.
        picker.getLogsFolder("Logs", (answer = new RecordingPromise()).promise);
        File logs = new File(bridge.context.getExternalFilesDir(null), "CalroVan/logs");
        assertEquals(logs.getAbsolutePath(), answer.map().getString("path"));
        assertTrue(logs.isDirectory());
    }

    @Test
    public void showFolderOpensAFileManagerOrAnswersThePath() throws Exception {
        String logs = new File(bridge.context.getExternalFilesDir(null), "CalroVan/logs").getAbsolutePath();
        new File(logs).mkdirs();
        RecordingPromise answer = new RecordingPromise();
        picker.showFolder(logs, answer.promise);
        // No activity can view a directory yet, so the call resolves with success false, manual
        // true and a message that gives the user the path.
        assertFalse(answer.map().getBoolean("success"));
        assertTrue(answer.map().getBoolean("manual"));
        assertEquals("Logs folder path: " + logs, answer.map().getString("message"));

        // Registers an activity that accepts ACTION_VIEW for the directory MIME type in the
        // default category, so showFolder's intent can resolve to it.
        ComponentName files = new ComponentName("com.example.files", "com.example.files.Browse");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("vnd.android.document/directory");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(bridge.context.getPackageManager()).addActivityIfNotPresent(files);
        shadowOf(bridge.context.getPackageManager()).addIntentFilterForActivity(files, filter);
        picker.showFolder(logs, (answer = new RecordingPromise()).promise);
        assertTrue(answer.map().getBoolean("success"));
        Intent started = shadowOf(bridge.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The folder is opened through an externalstorage documents Uri on the primary volume,
        // with the colon after primary escaped as %3A.
        assertTrue(started.getData().toString().startsWith("content://com.android.externalstorage.documents/document/primary%3A"));

        picker.showFolder(logs + "/none", (answer = new RecordingPromise()).promise);
        // A folder that does not exist is rejected with FOLDER_NOT_FOUND rather than answered with
        // a manual path.
        assertEquals("FOLDER_NOT_FOUND", answer.code);
    }

    @Test
    public void assetContentAndHexDump() {
        RecordingPromise answer = new RecordingPromise();
        picker.getFileFromAssets("www/hello.txt", answer.promise);
        assertEquals("CalroVan", answer.map().getString("content"));
        // Eight content bytes give sixteen lowercase hex digits.
        assertEquals("43616c726f56616e", answer.map().getString("contentHexDump"));
        picker.getFileFromAssets("www/none.txt", (answer = new RecordingPromise()).promise);
        // A missing asset gets the generic UNEXPECTED_ERROR code, unlike the specific codes of the
        // other calls.
        assertEquals("UNEXPECTED_ERROR", answer.code);
    }
}
