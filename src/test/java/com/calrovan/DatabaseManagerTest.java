package com.calrovan;

import static org.junit.Assert.assertEquals;

import com.calrovan.modules.DatabaseManager;
import com.calrovan.stubs.StandInBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private static RecordingPromise copy(DatabaseManager manager, String name) {
        RecordingPromise answer = new RecordingPromise();
        manager.copyDatabaseFromAssets(name, answer.promise);
        return answer;
    }

    @Test
    public void copiesTheAssetOnceAndReusesTheCopy() throws Exception {
        StandInBridge bridge = StandInBridge.launch();
        DatabaseManager manager = bridge.nativeModule(DatabaseManager.class);
        File expected = bridge.context.getDatabasePath("calrovan.sqlite");
        assertEquals(expected.getAbsolutePath(), copy(manager, "calrovan").value);
        assertEquals(1048576, expected.length());

        try (FileOutputStream out = new FileOutputStream(expected, true)) {
            out.write(1);
        }
        assertEquals(expected.getAbsolutePath(), copy(manager, "calrovan").value);
        assertEquals(1048577, expected.length());
    }

    @Test
    public void rejectsAMissingOrTooSmallAsset() {
        DatabaseManager manager = StandInBridge.launch().nativeModule(DatabaseManager.class);
        assertEquals("ASSET_NOT_FOUND", copy(manager, "missing").code);
        assertEquals("COPY_ERROR", copy(manager, "small").code);
    }
}
