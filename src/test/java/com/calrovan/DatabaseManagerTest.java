/*
 * Tests copyDatabaseFromAssets. An asset named by the argument is copied to the app's databases
 * folder as name.sqlite, and a later call keeps the existing copy. A missing asset and one that is
 * too small are rejected with different codes. A copy that fails partway is made again on the next
 * call, with ShadowFailingAssetRead supplying the failure.
 */
package com.calrovan;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetManager;

import com.calrovan.modules.DatabaseManager;
import com.calrovan.stubs.StandInBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /** Asset reads that fail once the given number of bytes has been read, as a failing storage does. */
    @Implements(AssetManager.class)
    public static class ShadowFailingAssetRead extends ShadowArscAssetManager14 {
        /**
         * Static, so it lasts across the whole run; the Long.MAX_VALUE default means reads never
         * fail until a test lowers it.
         */
        static long bytesLeft = Long.MAX_VALUE;

        @Implementation
        protected static int nativeAssetRead(long asset, byte[] buffer, int offset, int length) throws IOException {
            // The throw comes on the first read after the budget reaches zero, and the budget is
            // reset first, so exactly one read fails and the retry copies freely.
            if (bytesLeft <= 0) {
                bytesLeft = Long.MAX_VALUE;
                throw new IOException("I/O error");
            }
            int read = ShadowArscAssetManager14.nativeAssetRead(asset, buffer, offset, length);
            bytesLeft -= read;
            return read;
        }
    }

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

        // The appended byte marks the file: 1048576 becomes 1048577 only if the second call leaves
        // the existing copy in place instead of copying again.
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

    @Test
    @Config(shadows = ShadowFailingAssetRead.class)
    public void aCopyBrokenOffMidwayIsMadeAgain() {
        StandInBridge bridge = StandInBridge.launch();
        DatabaseManager manager = bridge.nativeModule(DatabaseManager.class);
        // With 1,040,000 bytes allowed, a read fails before the end of the 1,048,576-byte asset
        // and leaves a partial copy, which the next call replaces with a full one.
        ShadowFailingAssetRead.bytesLeft = 1_040_000;
        assertEquals("COPY_ERROR", copy(manager, "calrovan").code);

        File expected = bridge.context.getDatabasePath("calrovan.sqlite");
        assertEquals(expected.getAbsolutePath(), copy(manager, "calrovan").value);
        assertEquals(1048576, expected.length());
    }
}
