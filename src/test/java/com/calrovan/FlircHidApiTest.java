/*
 * Tests FlircHidApi over USB with a StandInHidDevice attached. GetDevices lists the device's
 * descriptor fields, and ConnectToDevice finds the device by path and handles the USB permission
 * request. WriteHidPacket and ReadHidPacket exchange hex-encoded packets only while a connection
 * is open. connect runs the main looper so that answers posted there arrive before the promise is
 * read.
 */
package com.calrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrovan.modules.FlircHidApi;
import com.calrovan.stubs.StandInBridge;
import com.calrovan.stubs.StandInHidDevice;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FlircHidApiTest {
    /**
     * 65 bytes as hex: a leading 02 and then 64 ab bytes, 130 characters in all.
     */
    private static final String PACKET = "02" + "ab".repeat(64);
    private StandInBridge bridge;
    private FlircHidApi hid;

    @Before
    public void setUp() {
        bridge = StandInBridge.launch();
        hid = bridge.nativeModule(FlircHidApi.class);
    }

    private ReadableMap connect(String path) {
        RecordingPromise answer = new RecordingPromise();
        hid.ConnectToDevice(path, answer.promise);
        bridge.idle();
        return answer.map();
    }

    private RecordingPromise write(String packet) {
        RecordingPromise answer = new RecordingPromise();
        hid.WriteHidPacket(packet, answer.promise);
        return answer;
    }

    @Test
    public void listsTheDevice() {
        // Listing works with false here, while in the permission test false makes ConnectToDevice
        // ask for permission, and with true it connects at once.
        new StandInHidDevice(bridge.context, false);
        RecordingPromise answer = new RecordingPromise();
        hid.GetDevices(answer.promise);
        assertEquals("Devices Found: 1", answer.map().getString("msg"));
        ReadableMap device = answer.map().getArray("devices").getMap(0);
        assertEquals(StandInHidDevice.PATH, device.getString("path"));
        assertEquals(StandInHidDevice.VENDOR_ID, device.getInt("vendorId"));
        assertEquals(StandInHidDevice.PRODUCT_ID, device.getInt("productId"));
        assertEquals("258", device.getString("releaseNumber"));
        assertEquals(StandInHidDevice.SERIAL, device.getString("uuid"));
        assertEquals(StandInHidDevice.MANUFACTURER, device.getString("manufacturer"));
        assertEquals(StandInHidDevice.PRODUCT, device.getString("product"));
        assertEquals("0", device.getString("interfaceNumber"));
    }

    @Test
    public void connectedDeviceAnswersPacketsUntilDisconnected() {
        new StandInHidDevice(bridge.context, true);
        // A write before any connection is rejected with NOT_CONNECTED.
        assertEquals("NOT_CONNECTED", write(PACKET).code);
        // An unknown path resolves with a message instead of rejecting, so callers have to read
        // msg.
        assertEquals("Device not found", connect("/dev/bus/usb/009/009").getString("msg"));
        ReadableMap connected = connect(StandInHidDevice.PATH);
        assertEquals(0, connected.getInt("responseCode"));
        assertEquals("Connected", connected.getString("msg"));
        assertEquals("Already Connected", connect(StandInHidDevice.PATH).getString("msg"));

        // A 1-byte packet is rejected as INVALID_SIZE, while the full 65-byte packet is accepted.
        assertEquals("INVALID_SIZE", write("02ab").code);
        assertEquals(65, write(PACKET).map().getInt("bytesWritten"));
        RecordingPromise read = new RecordingPromise();
        hid.ReadHidPacket(read.promise);
        // The reply comes back as uppercase hex of 65 bytes, here starting with 01 where the
        // written packet started with 02.
        assertEquals(("01" + "ab".repeat(64)).toUpperCase(), read.map().getString("dataHexDump"));
        assertEquals(65, read.map().getInt("bytesRead"));

        RecordingPromise disconnected = new RecordingPromise();
        hid.DisconnectDevice(disconnected.promise);
        assertEquals("Disconnected", disconnected.map().getString("msg"));
        assertEquals("NOT_CONNECTED", write(PACKET).code);
    }

    @Test
    public void connectAsksForPermissionAndWaitsForTheAnswer() throws Exception {
        StandInHidDevice device = new StandInHidDevice(bridge.context, false);
        RecordingPromise denied = new RecordingPromise();
        hid.ConnectToDevice(StandInHidDevice.PATH, denied.promise);
        assertTrue(device.permissionRequested());
        // Nothing settles while the permission request is open; the promise waits for the device's
        // answer.
        assertEquals(0, denied.settled);
        device.answerPermission(false);
        bridge.idle();
        assertEquals("USB permission denied by user", denied.map().getString("msg"));

        RecordingPromise timedOut = new RecordingPromise();
        hid.ConnectToDevice(StandInHidDevice.PATH, timedOut.promise);
        // The permission wait ends after 30 seconds of main-looper time: after 29 seconds the
        // promise is still open, and one more second resolves it with the timeout message.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals(0, timedOut.settled);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("USB permission request timeout. Please grant permission when prompted.",
            timedOut.map().getString("msg"));

        RecordingPromise granted = new RecordingPromise();
        hid.ConnectToDevice(StandInHidDevice.PATH, granted.promise);
        device.answerPermission(true);
        bridge.idle();
        assertEquals("Connected", granted.map().getString("msg"));
        // The grant resolves the promise exactly once.
        assertEquals(1, granted.settled);
    }
}
