/*
 * Exercises FilePicker on folders and documents chosen through the system picker, which
 * StandInDocuments answers. A path under a picked tree Uri is the Uri string followed by
 * slash-separated names. Reads, writes, listings and existence checks on such paths land in the
 * matching folder of external storage. selectFolder, save and get each wait until pick or cancel
 * answers the pending picker, so one of these must follow the call.
 */
package com.calrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.calrovan.modules.FilePicker;
import com.calrovan.stubs.StandInBridge;
import com.calrovan.stubs.StandInDocuments;
import com.facebook.react.bridge.ReadableArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilePickerPickedFolderTest {
    private StandInBridge bridge;
    private StandInDocuments documents;
    private FilePicker picker;

    @Before
    public void setUp() {
        bridge = StandInBridge.launch();
        documents = new StandInDocuments(bridge);
        picker = bridge.nativeModule(FilePicker.class);
    }

    /**
     * Maps a path relative to external storage to the real file, so the test can check what writes
     * through a tree Uri produced.
     */
    private File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    @Test
    public void workInsideAPickedFolder() throws Exception {
        RecordingPromise selected = new RecordingPromise();
        picker.selectFolder(selected.promise);
        Uri tree = documents.pick("Remotes");
        String root = selected.map().getString("path");
        // The path handed to JavaScript is the tree Uri itself, not a filesystem path; later calls
        // append names to it.
        assertEquals(tree.toString(), root);
        // selectFolder takes a persisted permission on the tree, and this tree is the first one
        // the resolver lists.
        assertEquals(tree, bridge.context.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        RecordingPromise answer = new RecordingPromise();
        // The tv folder does not exist yet, so the write has to create it under Remotes; settled 1
        // with no code means the call resolved exactly once.
        picker.writeFileAtPath(root + "/tv/codes.txt", "power=1\nmute=2\n", answer.promise);
        assertEquals(1, answer.settled);
        assertEquals(null, answer.code);
        assertEquals("power=1\nmute=2\n", new String(Files.readAllBytes(storage("Remotes/tv/codes.txt").toPath()), StandardCharsets.UTF_8));
        picker.readFileAtPath(root + "/tv/codes.txt", (answer = new RecordingPromise()).promise);
        assertEquals("power=1\nmute=2\n", answer.value);

        picker.ensureDirectory(root + "/backups/old", (answer = new RecordingPromise()).promise);
        assertTrue(storage("Remotes/backups/old").isDirectory());
        picker.contentsOfDirectoryAtPath(root + "/tv", (answer = new RecordingPromise()).promise);
        ReadableArray entries = (ReadableArray) answer.value;
        // Only codes.txt is in tv, and its listed path has the same Uri-plus-names form that was
        // used to write it.
        assertEquals(1, entries.size());
        assertEquals("codes.txt", entries.getMap(0).getString("name"));
        assertEquals(root + "/tv/codes.txt", entries.getMap(0).getString("path"));
        picker.fileExistsAtPath(root + "/tv/codes.txt", (answer = new RecordingPromise()).promise);
        assertEquals(true, answer.value);
        picker.readFileAtPath(root + "/tv/none.txt", (answer = new RecordingPromise()).promise);
        // A missing document under the tree gives the same message as a missing plain file.
        assertEquals("File does not exist", answer.message);
    }

    @Test
    public void selectFolderRejectsACancelAndASecondPicker() {
        RecordingPromise first = new RecordingPromise();
        picker.selectFolder(first.promise);
        RecordingPromise second = new RecordingPromise();
        // A second selectFolder while one is pending is rejected at once and leaves the first one
        // waiting, and the cancel then rejects it.
        picker.selectFolder(second.promise);
        assertEquals("Another picker is already presented", second.message);
        documents.cancel();
        assertEquals("operation canceled", first.message);
    }

    @Test
    public void saveWritesThePickedDocumentOrAnswersCanceled() throws Exception {
        RecordingPromise saved = new RecordingPromise();
        // The arguments are title, file name, extension and content; the picked folder receives
        // remote.json.
        picker.save("Save remote", "remote", "json", "{\"tv\": 1}", saved.promise);
        Uri document = documents.pick("Download");
        assertEquals(document.toString(), saved.map().getString("path"));
        assertEquals("success", saved.map().getString("error"));
        assertEquals("{\"tv\": 1}", new String(Files.readAllBytes(storage("Download/remote.json").toPath()), StandardCharsets.UTF_8));

        RecordingPromise canceled = new RecordingPromise();
        picker.save("Save remote", "remote", "json", "{}", canceled.promise);
        documents.cancel();
        // Unlike selectFolder and get, save resolves on cancel and puts "canceled" in its error
        // field instead of rejecting.
        assertEquals("canceled", canceled.map().getString("error"));
    }

    @Test
    public void getReadsThePickedDocumentOrRejectsACancel() throws Exception {
        storage("Download").mkdirs();
        Files.write(storage("Download/codes.txt").toPath(), "AB".getBytes(StandardCharsets.UTF_8));
        RecordingPromise opened = new RecordingPromise();
        picker.get("Open", opened.promise);
        Uri document = documents.pick("Download/codes.txt");
        // The name drops the extension, and contentHexDump gives two hex digits per byte, so the
        // two bytes of AB give four digits.
        assertEquals("codes", opened.map().getString("name"));
        assertEquals(document.toString(), opened.map().getString("path"));
        assertEquals("AB", opened.map().getString("content"));
        assertEquals("4142", opened.map().getString("contentHexDump"));

        RecordingPromise canceled = new RecordingPromise();
        picker.get("Open", canceled.promise);
        documents.cancel();
        assertEquals("operation canceled", canceled.message);
    }
}
