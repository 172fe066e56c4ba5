package com.calrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.calrovan.modules.SupportFile;
import com.calrovan.stubs.StandInBridge;
import com.calrovan.stubs.StandInDocuments;
import com.calrovan.utils.Logger;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class SupportFileZipTest {
    private StandInBridge bridge;
    private StandInDocuments documents;
    private SupportFile supportFile;
    private File logs;

    @Before
    public void setUp() {
        bridge = StandInBridge.launch();
        documents = new StandInDocuments(bridge);
        supportFile = bridge.nativeModule(SupportFile.class);
        logs = new File(Logger.getInstance(bridge.context).getLogsFolderPath());
        // mkdirs makes sure the folder exists, so listFiles returns an array rather than null.
        logs.mkdirs();
        for (File file : logs.listFiles()) {
            file.delete();
        }
    }

    private RecordingPromise zip() {
        RecordingPromise answer = new RecordingPromise();
        // One extra file, device.json holding "{}", goes in as a JavaScript array of name and
        // content maps.
        supportFile.createAndSaveZip(JavaOnlyArray.of(JavaOnlyMap.of("name", "device.json", "content", "{}")),
            answer.promise);
        return answer;
    }

    @Test
    public void zipsTheNewestLogsAndExtraFilesWhereTheUserPicks() throws Exception {
        for (int i = 1; i <= 12; i++) {
            File log = new File(logs, String.format("old%02d.txt", i));
            Files.write(log.toPath(), ("log " + i).getBytes());
            // Modification times one second apart make old12 the newest and old01 the oldest.
            log.setLastModified(1_000_000_000_000L + i * 1000L);
        }
        File oversized = new File(logs, "huge.txt");
        try (RandomAccessFile sparse = new RandomAccessFile(oversized, "rw")) {
            // setLength gives a 150 MiB file without writing its bytes.
            sparse.setLength(150L * 1024 * 1024);
        }
        RecordingPromise answer = zip();
        // The oversized file must already be deleted when the call returns, before any folder is
        // picked.
        assertFalse(oversized.exists());
        // The picker request is the intent of the activity the module started for a result.
        Intent request = documents.picker(shadowOf(bridge.activity).peekNextStartedActivityForResult().intent);
        assertEquals("application/zip", request.getType());
        documents.pick("Download");
        assertEquals("success", answer.map().getString("status"));

        String title = request.getStringExtra(Intent.EXTRA_TITLE);
        Set<String> entries = new HashSet<>();
        // The archive is saved under the picked Download folder with the title the request
        // suggested.
        try (ZipFile saved = new ZipFile(new File(Environment.getExternalStorageDirectory(), "Download/" + title))) {
            for (ZipEntry entry : Collections.list(saved.entries())) {
                entries.add(entry.getName());
            }
        }
        // 11 entries: device.json plus the ten newest logs, old03 to old12, under Logs/; old01,
        // old02 and huge.txt are left out.
        assertEquals(11, entries.size());
        assertTrue(entries.contains("device.json"));
        assertTrue(entries.contains("Logs/old12.txt"));
        assertTrue(entries.contains("Logs/old03.txt"));
        assertFalse(entries.contains("Logs/old02.txt"));
    }

    @Test
    public void rejectsACancelASecondCallAndNoLogs() throws Exception {
        RecordingPromise empty = zip();
        // With the folder empty, the promise is rejected during the call itself, before any picker
        // opens.
        assertEquals("no_logs_error", empty.code);

        Files.write(new File(logs, "today.txt").toPath(), "log".getBytes());
        RecordingPromise first = zip();
        // The second call comes while the first still waits on the picker, so only the second is
        // rejected.
        RecordingPromise second = zip();
        assertEquals("save_in_progress", second.code);
        documents.cancel();
        // The first call stays unsettled until the pick is cancelled.
        assertEquals("user_cancelled", first.code);
    }
}
