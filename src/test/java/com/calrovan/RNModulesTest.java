package com.calrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.calrovan.modules.RNGetRandomValues;
import com.calrovan.modules.RNLogger;
import com.calrovan.stubs.StandInBridge;
import com.calrovan.utils.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RNModulesTest {

    private static String today() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Formatting in UTC, not the JVM's zone, keeps the expected name the same wherever the
        // test runs.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    @Test
    public void loggerWritesLeveledLinesBelowTheSessionHeaderAndDeviceMessages() throws Exception {
        StandInBridge bridge = StandInBridge.launch();
        // A new process: the session header comes with the first Logger, whichever test made it before.
        Field instance = Logger.class.getDeclaredField("instance");
        // setAccessible lets reflection write the static field even when it is not public; set
        // takes null as the target because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
        RNLogger logger = bridge.nativeModule(RNLogger.class);
        logger.trace("App", "app.js", "boot", "tracing");
        logger.debug("App", "app.js", "boot", "debugging");
        logger.info("App", "app.js", "boot", "informing");
        logger.warn("App", "app.js", "boot", "warning");
        logger.error("App", "app.js", "boot", "failing");
        logger.log("device says hi");

        String folder = Logger.getInstance(bridge.context).getLogsFolderPath();
        String log = new String(Files.readAllBytes(new File(folder, "flirc" + today() + ".txt").toPath()),
            StandardCharsets.UTF_8);
        // lastIndexOf finds the newest header, because the day's file can already hold lines from
        // earlier sessions.
        int header = log.lastIndexOf("@@@    SESSION START     @@@");
        assertTrue(log.contains("App Version: 0.9.996.11219"));
        // Levels are numbered 0 to 4, from trace to error, each followed by its message.
        String[] levels = {"<0> tracing", "<1> debugging", "<2> informing", "<3> warning", "<4> failing"};
        int previous = header;
        for (String level : levels) {
            // Searching from the previous match enforces order: if "<1> debugging" appeared only
            // before "<0> tracing", indexOf would return -1 and the check would fail.
            int at = log.indexOf(level + " app.js boot\n", previous);
            // header >= 0 fails the test when no header was written at all, since previous would
            // then start at -1.
            assertTrue(level, header >= 0 && at > previous);
            previous = at;
        }
        File deviceLog = new File(bridge.context.getExternalFilesDir(null),
            "CalroVan/logs/flirc-remote-control" + today() + ".log");
        // The whole file must equal the message, so the device log gets no prefix or line break.
        assertEquals("device says hi", new String(Files.readAllBytes(deviceLog.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void randomValuesAreTheAskedNumberOfRandomBytes() {
        RNGetRandomValues random = StandInBridge.launch().nativeModule(RNGetRandomValues.class);
        String first = random.getRandomBase64(33);
        // 33 bytes encode to exactly 44 base64 characters (33 / 3 × 4) with no padding, and decode
        // back to 33.
        assertEquals(33, Base64.decode(first, Base64.DEFAULT).length);
        // The check rejects output with line breaks, like the ones Base64.DEFAULT encoding adds.
        assertTrue(!first.contains("\n"));
        // Two equal 33-byte random values would have odds of 2^-264, so equality points to values
        // that are not random.
        assertNotEquals(first, random.getRandomBase64(33));
    }
}
