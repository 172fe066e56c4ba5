/*
 * Exposes a USB HID device to React Native JavaScript. GetDevices lists attached USB devices, and
 * ConnectToDevice opens one by its device path. WriteHidPacket and ReadHidPacket then exchange
 * fixed 65-byte packets as hex strings until DisconnectDevice releases the device. When the app
 * lacks access, ConnectToDevice asks the system for permission and parks its promise in shared
 * fields, which a broadcast receiver (registered in the constructor) or a 30-second main-thread
 * timeout later settles. The open connection, claimed interface and endpoints live in instance
 * fields that the packet calls read, so a connect must succeed before any read or write. Connect
 * and disconnect failures mostly resolve with responseCode 1 and a msg, while GetDevices and the
 * packet calls reject with an error code.
 */
package com.calrovan.modules;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;

public class FlircHidApi extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    /**
     * Every packet written or read must be exactly this many bytes, which is 130 hex characters.
     * In the write fallback, the first byte is taken as the report ID and the remaining 64 bytes
     * become the report data.
     */
    private static final int PACKET_CHUNK_SIZE = 65;
    private static final int REPORT_ID_OUTPUT = 2;
    private static final int REPORT_ID_INPUT = 1;
    private static final int HID_REPORT_TYPE_OUTPUT = 2;
    private static final int HID_REPORT_TYPE_INPUT = 1;
    /**
     * bRequest value of the HID class SET_REPORT request used by the control-transfer fallback in
     * WriteHidPacket. HID_REPORT_TYPE_OUTPUT fills the high byte of wValue alongside it.
     */
    private static final int HID_SET_REPORT = 9;
    private static final int HID_GET_REPORT = 1;
    
    /**
     * Action of the permission PendingIntent. The receiver's IntentFilter uses the same string, so
     * the two must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "com.calrovan.USB_PERMISSION";
    private static final long PERMISSION_TIMEOUT_MS = 30000; // 30 seconds
    
    /**
     * The connection fields are set together by connectToDeviceInternal and cleared together by
     * DisconnectDevice. usbConnection and connectedDevice both being non-null is what the other
     * methods treat as connected.
     */
    private UsbDeviceConnection usbConnection = null;
    private UsbDevice connectedDevice = null;
    private UsbInterface usbInterface = null;
    /**
     * Either endpoint stays null if interface 0 has none in that direction. WriteHidPacket then
     * goes straight to the control transfer, and ReadHidPacket rejects with NO_ENDPOINT.
     */
    private UsbEndpoint usbEndpointIn = null;
    private UsbEndpoint usbEndpointOut = null;
    
    // Permission handling
    private Promise pendingPermissionPromise = null;
    /**
     * Set together in requestUsbPermission and cleared together once the receiver, the timeout or
     * an error settles the promise, so at most one permission request is outstanding. All access
     * happens under the instance lock.
     */
    private UsbDevice pendingPermissionDevice = null;
    private BroadcastReceiver usbPermissionReceiver = null;
    /**
     * The handler and runnable exist only while a timeout is scheduled. cancelPermissionTimeout
     * nulls both, so a later cancel does nothing.
     */
    private Handler permissionTimeoutHandler = null;
    private Runnable permissionTimeoutRunnable = null;

    public FlircHidApi(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registered once per module instance and kept until onCatalystInstanceDestroy, so a
        // permission reply is received whenever it arrives.
        registerUsbPermissionReceiver();
    }
    
    private void registerUsbPermissionReceiver() {
        usbPermissionReceiver = new BroadcastReceiver() {
            // Runs for each permission broadcast. A reply for a device other than the pending one,
            // or with nothing pending, is ignored and leaves the timeout running; only a
            // device-path match settles the promise.
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (FlircHidApi.this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        
                        if (pendingPermissionPromise != null && pendingPermissionDevice != null) {
                            // Devices are compared by device path, not by object identity, because
                            // the intent carries a parcelled copy of the device.
                            boolean deviceMatches = device != null && pendingPermissionDevice.getDeviceName() != null && 
                                                   pendingPermissionDevice.getDeviceName().equals(device.getDeviceName());
                            
                            if (deviceMatches) {
                                // The scheduled timeout is dropped once the matching reply has
                                // arrived.
                                cancelPermissionTimeout();
                                
                                UsbManager usbManager = (UsbManager) reactContext.getSystemService(Context.USB_SERVICE);
                                boolean hasPermission = false;
                                
                                if (usbManager != null && pendingPermissionDevice != null) {
                                    // hasPermission is checked in addition to the grant extra, so
                                    // either source counts as a grant.
                                    hasPermission = usbManager.hasPermission(pendingPermissionDevice);
                                }
                                
                                // Check if permission was granted (either by user or already had it)
                                if (hasPermission || permissionGranted) {
                                    // Permission granted, try connecting
                                    connectToDeviceInternal(pendingPermissionDevice, pendingPermissionPromise);
                                } else {
                                    // Permission denied
                                    WritableMap response = Arguments.createMap();
                                    // A denial resolves rather than rejects, with code 1, like the
                                    // other connect failures.
                                    response.putString("msg", "USB permission denied by user");
                                    response.putInt("responseCode", 1);
                                    pendingPermissionPromise.resolve(response);
                                }
                                
                                // Cleared after either outcome, so a repeated broadcast for the
                                // same device finds nothing pending and does nothing.
                                pendingPermissionPromise = null;
                                pendingPermissionDevice = null;
                            }
                        }
                    }
                }
            }
        };
        
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ requires an export flag for runtime-registered receivers
            getReactApplicationContext().registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getReactApplicationContext().registerReceiver(usbPermissionReceiver, filter);
        }
    }
    
    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Unregistering here stops permission broadcasts from reaching a module whose React
        // instance is being torn down.
        if (usbPermissionReceiver != null) {
            try {
                reactContext.unregisterReceiver(usbPermissionReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver was not registered, ignore
            }
            usbPermissionReceiver = null;
        }
        // Stops a scheduled timeout from running after teardown.
        cancelPermissionTimeout();
        // A connected device is let go, as DisconnectDevice would.
        if (usbConnection != null) {
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection = null;
        }
    }
    
    private void cancelPermissionTimeout() {
        // Does nothing when no timeout is scheduled.
        if (permissionTimeoutHandler != null && permissionTimeoutRunnable != null) {
            permissionTimeoutHandler.removeCallbacks(permissionTimeoutRunnable);
            permissionTimeoutHandler = null;
            permissionTimeoutRunnable = null;
        }
    }
    
    private void startPermissionTimeout() {
        // Any earlier timeout is removed first, so only the newest request's 30-second window can
        // fire.
        cancelPermissionTimeout();
        // Posted to the main looper, where receivers registered without a handler also run. The
        // body still takes the instance lock shared with requestUsbPermission.
        permissionTimeoutHandler = new Handler(Looper.getMainLooper());
        permissionTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (FlircHidApi.this) {
                    // Does nothing if the receiver or an error path has already settled and
                    // cleared the request.
                    if (pendingPermissionPromise != null) {
                        WritableMap response = Arguments.createMap();
                        response.putString("msg", "USB permission request timeout. Please grant permission when prompted.");
                        response.putInt("responseCode", 1);
                        pendingPermissionPromise.resolve(response);
                        pendingPermissionPromise = null;
                        pendingPermissionDevice = null;
                    }
                }
            }
        };
        permissionTimeoutHandler.postDelayed(permissionTimeoutRunnable, PERMISSION_TIMEOUT_MS);
    }

    @Override
    public String getName() {
        return "FlircHidApi";
    }
    
    /**
     * Returns the device release number as an int, or null when neither source yields one. With
     * permission, it opens a temporary connection and reads bytes 12 and 13 of the raw
     * descriptors, which hold the little-endian bcdDevice field of the USB device descriptor.
     * Without permission, or on any exception, it parses UsbDevice.getVersion() instead.
     */
    private Integer getBcdDevice(UsbDevice device, UsbManager usbManager) {
        try {
            if (usbManager.hasPermission(device)) {
                UsbDeviceConnection tempConnection = usbManager.openDevice(device);
                if (tempConnection != null) {
                    try {
                        byte[] rawDescriptors = tempConnection.getRawDescriptors();
                        if (rawDescriptors != null && rawDescriptors.length >= 14) {
                            // Little-endian: 0x00 at byte 12 and 0x02 at byte 13 give 0x0200,
                            // which is 512.
                            int bcdDevice = ((rawDescriptors[13] & 0xFF) << 8) | (rawDescriptors[12] & 0xFF);
                            return bcdDevice;
                        }
                    } finally {
                        // Closed even after the early return, so the descriptor read never leaves
                        // the device open.
                        tempConnection.close();
                    }
                }
            }
        } catch (Exception e) {
            // Fall back to device version string
        }
        
        try {
            // Here "2.10" gives major 2 and minor 10, so (2 << 8) | 10 = 522; the minor part is
            // read as decimal, not as hex digits. A version with no dot or with non-numeric parts
            // falls through to null.
            String version = device.getVersion();
            if (version != null && version.contains(".")) {
                String[] parts = version.split("\\.");
                if (parts.length >= 2) {
                    int major = Integer.parseInt(parts[0]);
                    int minor = Integer.parseInt(parts[1]);
                    return (major << 8) | minor;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Resolves with every attached device that can be described, each as a map of strings and
     * ints. A device whose description throws is skipped and not counted, so msg reports only the
     * devices listed. It rejects only when the USB service is missing or the enumeration itself
     * throws.
     */
    @ReactMethod
    public void GetDevices(Promise promise) {
        try {
            UsbManager usbManager = (UsbManager) reactContext.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                promise.reject("USB_SERVICE_ERROR", "UsbManager service not available");
                return;
            }
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            WritableArray devicesArray = Arguments.createArray();
            int deviceCount = 0;

            for (UsbDevice device : deviceList.values()) {
                try {
                    WritableMap deviceMap = Arguments.createMap();
                    
                    // Get interface number of the first interface
                    int interfaceNumber = 0;
                    // Only the first interface is considered, and a device without interfaces
                    // reports interface number 0.
                    if (device.getInterfaceCount() > 0) {
                        UsbInterface usbInterface = device.getInterface(0);
                        interfaceNumber = usbInterface.getId();
                    }
                    deviceMap.putString("interfaceNumber", String.valueOf(interfaceNumber));
                    deviceMap.putInt("vendorId", device.getVendorId());
                    deviceMap.putInt("productId", device.getProductId());
                    
                    // Get release number (bcdDevice) from USB device descriptor
                    // Try to access USB descriptor if permission available
                    Integer bcdDevice = getBcdDevice(device, usbManager);
                    // releaseNumber is the decimal string of the combined value, so 0x0200 becomes
                    // "512". When getBcdDevice returns null, the version string is passed through
                    // as is, or "null" if it is null too.
                    if (bcdDevice != null) {
                        deviceMap.putString("releaseNumber", String.valueOf(bcdDevice));
                    } else {
                        // Fallback: use version string as approximation
                        deviceMap.putString("releaseNumber", String.valueOf(device.getVersion()));
                    }
                    
                    // Serial, manufacturer and product names can throw SecurityException without
                    // device permission. Null is normalised to an empty string, so JavaScript
                    // always receives a string for each.
                    String serialNumber = "";
                    try {
                        serialNumber = device.getSerialNumber();
                        if (serialNumber == null) {
                            serialNumber = "";
                        }
                    } catch (SecurityException e) {
                        // Permission denied, use empty string
                    }
                    deviceMap.putString("uuid", serialNumber);
                    
                    String manufacturer = "";
                    try {
                        manufacturer = device.getManufacturerName();
                        if (manufacturer == null) {
                            manufacturer = "";
                        }
                    } catch (SecurityException e) {
                        // Permission denied, use empty string
                    }
                    deviceMap.putString("manufacturer", manufacturer);
                    
                    String product = "";
                    try {
                        product = device.getProductName();
                        if (product == null) {
                            product = "";
                        }
                    } catch (SecurityException e) {
                        // Permission denied, use empty string
                    }
                    deviceMap.putString("product", product);
                    // This path is the key that ConnectToDevice later matches against.
                    deviceMap.putString("path", device.getDeviceName() != null ? device.getDeviceName() : "");

                    devicesArray.pushMap(deviceMap);
                    deviceCount++;
                } catch (Exception e) {
                    // Continue to next device if one fails
                    continue;
                }
            }

            WritableMap response = Arguments.createMap();
            response.putArray("devices", devicesArray);
            response.putString("msg", "Devices Found: " + deviceCount);
            response.putInt("responseCode", 0);
            promise.resolve(response);
        } catch (Exception ex) {
            promise.reject("ERROR", ex.getMessage());
        }
    }

    /**
     * Looks up the device by the path that GetDevices reported. An existing connection, to
     * whatever device, resolves as "Already Connected", so DisconnectDevice must run before
     * switching devices. Without permission, the promise is handed to requestUsbPermission and
     * settled later by the receiver or the timeout rather than here.
     */
    @ReactMethod
    public void ConnectToDevice(String deviceName, Promise promise) {
        try {
            UsbManager usbManager = (UsbManager) reactContext.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                promise.reject("USB_SERVICE_ERROR", "UsbManager service not available");
                return;
            }
            
            if (connectedDevice != null && usbConnection != null) {
                WritableMap response = Arguments.createMap();
                response.putString("msg", "Already Connected");
                response.putInt("responseCode", 0);
                promise.resolve(response);
                return;
            }

            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            UsbDevice device = null;
            
            for (UsbDevice dev : deviceList.values()) {
                // Exact path match. An unknown path resolves with code 1 instead of rejecting.
                if (dev.getDeviceName().equals(deviceName)) {
                    device = dev;
                    break;
                }
            }

            if (device == null) {
                WritableMap response = Arguments.createMap();
                response.putString("msg", "Device not found");
                response.putInt("responseCode", 1);
                promise.resolve(response);
                return;
            }

            // Check if we have permission
            if (!usbManager.hasPermission(device)) {
                // Request permission using Android's USB permission dialog
                requestUsbPermission(device, usbManager, promise);
                return;
            }

            // Permission already granted, connect directly
            connectToDeviceInternal(device, promise);
        } catch (Exception ex) {
            // Exceptions resolve with code 1 rather than rejecting, matching the other connect
            // failures.
            WritableMap response = Arguments.createMap();
            response.putString("msg", "Error: " + ex.getMessage());
            response.putInt("responseCode", 1);
            promise.resolve(response);
        }
    }
    
    /**
     * Stores the promise, starts the timeout, then asks the system to show its permission dialog.
     * The outcome arrives later through the receiver.
     */
    private void requestUsbPermission(UsbDevice device, UsbManager usbManager, Promise promise) {
        synchronized (this) {
            try {
                // Cancel any existing pending permission request
                if (pendingPermissionPromise != null) {
                    // A newer request replaces an older one, and the older promise is resolved
                    // with code 1 so that each promise is still settled once.
                    cancelPermissionTimeout();
                    WritableMap errorResponse = Arguments.createMap();
                    errorResponse.putString("msg", "Previous permission request cancelled");
                    errorResponse.putInt("responseCode", 1);
                    pendingPermissionPromise.resolve(errorResponse);
                }
                
                // Store pending request
                pendingPermissionPromise = promise;
                pendingPermissionDevice = device;
                
                // Start timeout
                startPermissionTimeout();
                
                // Request permission - this will show Android's system permission dialog
                Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
                // Carries the device so the receiver can compare paths.
                permissionIntent.putExtra(UsbManager.EXTRA_DEVICE, device);
                
                // FLAG_IMMUTABLE is added only from API 23, where the flag exists.
                int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
                }
                // Use a unique request code based on device name hash to avoid conflicts
                int requestCode = device.getDeviceName().hashCode();
                // The request code is the hash of the device path. With FLAG_UPDATE_CURRENT, a
                // repeat request for the same path reuses one PendingIntent and refreshes its
                // extras.
                PendingIntent permissionPendingIntent = PendingIntent.getBroadcast(
                    reactContext, requestCode, permissionIntent, pendingIntentFlags);
                
                // This shows Android's system permission dialog
                usbManager.requestPermission(device, permissionPendingIntent);
                
            } catch (Exception e) {
                // The pending state is undone before resolving, so the timeout cannot settle this
                // promise a second time.
                cancelPermissionTimeout();
                pendingPermissionPromise = null;
                pendingPermissionDevice = null;
                WritableMap response = Arguments.createMap();
                response.putString("msg", "Error requesting permission: " + e.getMessage());
                response.putInt("responseCode", 1);
                promise.resolve(response);
            }
        }
    }

    
    /**
     * Opens the device and claims interface 0 with force, which detaches any kernel driver bound
     * to it. It then records the connection and endpoints in the instance fields. Every failure
     * closes whatever was opened and resolves with code 1, and the caller must already hold
     * permission.
     */
    private void connectToDeviceInternal(UsbDevice device, Promise promise) {
        try {
            UsbManager usbManager = (UsbManager) reactContext.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                WritableMap response = Arguments.createMap();
                response.putString("msg", "UsbManager service not available");
                response.putInt("responseCode", 1);
                promise.resolve(response);
                return;
            }
            
            UsbDeviceConnection connection = usbManager.openDevice(device);
            
            if (connection != null) {
                // Find the HID interface (usually interface 0)
                if (device.getInterfaceCount() > 0) {
                    UsbInterface hidInterface = device.getInterface(0);
                    // If the claim fails, the opened connection is closed, so nothing is left
                    // half-connected.
                    if (connection.claimInterface(hidInterface, true)) {
                        // Find input and output endpoints
                        UsbEndpoint epIn = null;
                        UsbEndpoint epOut = null;
                        
                        // If interface 0 has several endpoints in one direction, the last one
                        // found is kept.
                        for (int i = 0; i < hidInterface.getEndpointCount(); i++) {
                            UsbEndpoint endpoint = hidInterface.getEndpoint(i);
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                epIn = endpoint;
                            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                epOut = endpoint;
                            }
                        }
                        
                        // Fields are assigned only after a successful claim, so a failed attempt
                        // leaves them as they were.
                        this.usbConnection = connection;
                        this.connectedDevice = device;
                        this.usbInterface = hidInterface;
                        this.usbEndpointIn = epIn;
                        this.usbEndpointOut = epOut;
                        
                        WritableMap response = Arguments.createMap();
                        response.putString("msg", "Connected");
                        response.putInt("responseCode", 0);
                        promise.resolve(response);
                    } else {
                        // Failed to claim interface - close the connection
                        connection.close();
                        WritableMap response = Arguments.createMap();
                        response.putString("msg", "Failed to claim interface");
                        response.putInt("responseCode", 1);
                        promise.resolve(response);
                    }
                } else {
                    // No interfaces available - close the connection
                    connection.close();
                    WritableMap response = Arguments.createMap();
                    response.putString("msg", "Device has no interfaces");
                    response.putInt("responseCode", 1);
                    promise.resolve(response);
                }
            } else {
                WritableMap response = Arguments.createMap();
                response.putString("msg", "Failed to open device connection");
                response.putInt("responseCode", 1);
                promise.resolve(response);
            }
        } catch (Exception ex) {
            WritableMap response = Arguments.createMap();
            response.putString("msg", "Error: " + ex.getMessage());
            response.putInt("responseCode", 1);
            promise.resolve(response);
        }
    }

    /**
     * Takes exactly 130 hex characters (65 bytes). It first tries a bulk transfer on the OUT
     * endpoint; if that endpoint is absent or the transfer returns a negative count, it sends the
     * packet as a HID SET_REPORT control transfer. bytesWritten is 65 after a bulk write and 64
     * after the fallback, because the report ID travels in wValue. A negative result resolves with
     * code 1, while bad input or no connection rejects.
     */
    @ReactMethod
    public void WriteHidPacket(String packetData, Promise promise) {
        try {
            if (usbConnection == null || connectedDevice == null) {
                promise.reject("NOT_CONNECTED", "USB device is not connected");
                return;
            }

            // Convert hex string to byte array
            byte[] data;
            try {
                // An odd-length string makes the converter read past its end and throw, which is
                // reported as INVALID_HEX.
                data = hexStringToByteArray(packetData);
            } catch (Exception e) {
                promise.reject("INVALID_HEX", "Invalid hex string: " + e.getMessage());
                return;
            }
            
            // Validate size
            if (data.length != PACKET_CHUNK_SIZE) {
                promise.reject("INVALID_SIZE", 
                    String.format("packet data length (%d) != PACKET_CHUNK_SIZE (%d). Hex string: %s (size = %d)",
                        data.length, PACKET_CHUNK_SIZE, packetData, packetData.length()));
                return;
            }

            // Try bulk transfer first if endpoint exists
            int result = -1;
            if (usbEndpointOut != null) {
                // A timeout of 0 waits with no limit.
                result = usbConnection.bulkTransfer(usbEndpointOut, data, data.length, 0);
            }
            
            // If bulk transfer failed or no endpoint, try control transfer
            if (result < 0) {
                // Split off the report ID; the rest is the report payload
                byte reportId = data[0];
                byte[] reportData = new byte[PACKET_CHUNK_SIZE - 1];
                System.arraycopy(data, 1, reportData, 0, reportData.length);
                
                // Control transfer to send output report (class request, recipient: interface)
                int requestType = UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 0x01;
                int request = HID_SET_REPORT;
                // Report type in the high byte and report ID in the low byte: output type 2 with
                // report ID 2 gives 0x0202.
                int value = (HID_REPORT_TYPE_OUTPUT << 8) | (reportId & 0xFF);
                // wIndex is the claimed interface number, or 0 when none is recorded.
                int index = (usbInterface != null) ? usbInterface.getId() : 0;
                
                result = usbConnection.controlTransfer(requestType, request, value, index, reportData, reportData.length, 0);
            }
            
            if (result < 0) {
                WritableMap response = Arguments.createMap();
                response.putString("msg", "HID write error: " + result);
                response.putInt("responseCode", 1);
                promise.resolve(response);
                return;
            }

            WritableMap response = Arguments.createMap();
            response.putInt("bytesWritten", result);
            promise.resolve(response);
        } catch (Exception ex) {
            promise.reject("ERROR", "HID write error: " + ex.getMessage());
        }
    }

    /**
     * Waits up to 10 seconds for one IN transfer into a 65-byte buffer and resolves with its
     * 130-character uppercase hex dump. A shorter transfer rejects with INVALID_SIZE. A timeout or
     * other failure returns a negative count, which rejects with read_ERROR.
     */
    @ReactMethod
    public void ReadHidPacket(Promise promise) {
        try {
            if (usbConnection == null || connectedDevice == null) {
                promise.reject("NOT_CONNECTED", "USB device is not connected");
                return;
            }

            if (usbEndpointIn == null) {
                promise.reject("NO_ENDPOINT", "Input endpoint not found");
                return;
            }

            byte[] buffer = new byte[PACKET_CHUNK_SIZE];
            int result = usbConnection.bulkTransfer(usbEndpointIn, buffer, PACKET_CHUNK_SIZE, 10000); // 10 second timeout

            if (result < 0) {
                promise.reject("read_ERROR", "HID read error: " + result);
                return;
            }

            if (result != PACKET_CHUNK_SIZE) {
                promise.reject("INVALID_SIZE", 
                    String.format("hid_read length (%d) != PACKET_CHUNK_SIZE (%d)", result, PACKET_CHUNK_SIZE));
                return;
            }

            // Convert to hex string
            String hexString = byteArrayToHexString(buffer);

            WritableMap response = Arguments.createMap();
            response.putString("dataHexDump", hexString);
            response.putInt("responseCode", 0);
            response.putInt("bytesRead", result);
            promise.resolve(response);
        } catch (Exception ex) {
            promise.reject("ERROR", "HID read error: " + ex.getMessage());
        }
    }

    /**
     * Releases the interface and closes the connection when present, then clears every connection
     * field so ConnectToDevice can open a device again. With nothing connected, it still resolves
     * "Disconnected" with code 0.
     */
    @ReactMethod
    public void DisconnectDevice(Promise promise) {
        try {
            if (usbConnection != null && usbInterface != null) {
                usbConnection.releaseInterface(usbInterface);
            }
            if (usbConnection != null) {
                usbConnection.close();
            }
            usbConnection = null;
            connectedDevice = null;
            usbInterface = null;
            usbEndpointIn = null;
            usbEndpointOut = null;

            WritableMap response = Arguments.createMap();
            response.putString("msg", "Disconnected");
            response.putInt("responseCode", 0);
            promise.resolve(response);
        } catch (Exception ex) {
            WritableMap response = Arguments.createMap();
            response.putString("msg", "Error disconnecting: " + ex.getMessage());
            response.putInt("responseCode", 1);
            promise.resolve(response);
        }
    }

    /**
     * Two characters form one byte, high nibble first: "1F" gives (1 << 4) + 15 = 31. The length
     * is assumed even, and an empty string gives an empty array.
     */
    private byte[] hexStringToByteArray(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Each byte becomes two uppercase hex digits. The formatter treats a negative byte as
     * unsigned, so -1 becomes "FF".
     */
    private String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
