package com.calrovan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Stand-in for one USB HID device, which these machines lack: attached through Robolectric's
 * UsbManager with its ids, names, version and interface 0 (one IN and one OUT endpoint). It answers
 * each 65-byte packet written to it with one computed from that packet (the packet echoed with
 * report id 1), and plays the system's permission dialog: its answer is the ACTION_USB_PERMISSION
 * broadcast that the app asked for. Robolectric takes the two shadows below from
 * robolectric.properties.
 */
public class StandInHidDevice {
    public static final String PATH = "/dev/bus/usb/001/002";
    public static final int VENDOR_ID = 0x1209;
    public static final int PRODUCT_ID = 0x0001;
    public static final String SERIAL = "HID-0001";
    public static final String MANUFACTURER = "Stand-in";
    public static final String PRODUCT = "HID stand-in";
    public static final String VERSION = "1.2";
    private static final int PACKET_SIZE = 65;
    private static PendingIntent permissionDialog;

    public final UsbDevice device;
    private final Context context;

    /** Attaches the device, with or without the app's permission to open it. */
    public StandInHidDevice(Context context, boolean permission) {
        this.context = context;
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] {
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
            new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "HID", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        device = new UsbDevice.Builder(PATH, VENDOR_ID, PRODUCT_ID, 0, 0, 0, MANUFACTURER, PRODUCT, VERSION,
            new UsbConfiguration[] {configuration}, SERIAL, false, false, false, false, false)
            .build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return SERIAL;
                }
            });
        permissionDialog = null;
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** Whether the app has asked for permission and awaits the dialog's answer. */
    public boolean permissionRequested() {
        return permissionDialog != null;
    }

    /** The user answers the permission dialog; the system grants and broadcasts the answer. */
    public void answerPermission(boolean granted) throws PendingIntent.CanceledException {
        if (granted) {
            usbManager().grantPermission(device);
        }
        PendingIntent dialog = permissionDialog;
        permissionDialog = null;
        dialog.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    /** The system's permission request: the dialog is up until answerPermission. */
    @Implements(UsbManager.class)
    public static class ShadowHidUsbManager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            permissionDialog = pi;
        }
    }

    /** The device's side of a connection: an answer for each packet written, read back from IN. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowHidConnection extends ShadowUsbDeviceConnection {
        private final Deque<byte[]> answers = new ArrayDeque<>();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (length != PACKET_SIZE) {
                    return -1;
                }
                byte[] answer = Arrays.copyOf(buffer, PACKET_SIZE);
                answer[0] = 1;
                answers.add(answer);
                return length;
            }
            byte[] answer = answers.poll();
            if (answer == null) {
                return -1;
            }
            int read = Math.min(length, answer.length);
            System.arraycopy(answer, 0, buffer, 0, read);
            return read;
        }
    }
}
