/*
 * Sets up a Robolectric world in which DeviceActivity talks to a simulated BLE device.
 * chooseDevice fills the shared AppState fields, connect starts the activity, builds the shadow
 * GATT service and reports the link as up, and deviceSends then feeds notification frames one at a
 * time while idle moves the main looper's clock. The calls must come in that order, because gatt,
 * device and tx exist only after connect; openSession builds on connect and unlock to reach a
 * server session. The AppState statics and these fields are shared with the subclass tests, and
 * endPinTimer runs after every test.
 */
package com.melmelin.magnummobile.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.melmelin.magnummobile.AppTestBase;
import com.melmelin.magnummobile.auth.MainActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.UUID;

import common.AppState;

/**
 * The antenna's stand-in for device tests: MainActivity (which creates AppState.uartConnection),
 * a device chosen as the scanner does, DeviceActivity started with the "device" extra, and a
 * shadow GATT with the UART service that the tests drive frame by frame.
 */
public abstract class DeviceTestBase extends AppTestBase {
    /**
     * The same address is stored as AppState.deviceUid and passed to getRemoteDevice, so the app's
     * device and the shadow device the test drives are the same one.
     */
    protected static final String ADDRESS = "11:22:33:44:55:FF";
    protected static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    protected static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    protected static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    protected static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * All of these stay null until connect runs, so helpers that use gatt or tx need connect
     * first.
     */
    protected MainActivity main;
    protected ActivityController<DeviceActivity> controller;
    protected DeviceActivity activity;
    protected BluetoothDevice device;
    protected BluetoothGatt gatt;
    protected BluetoothGattCharacteristic tx;

    /** Starts MainActivity and chooses a device the way ScanInfoActivity.onDeviceSelected does. */
    protected void chooseDevice(String name) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow adapter is marked enabled before any activity asks for Bluetooth.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        AppState.connected = true;
        AppState.deviceName = name;
        AppState.deviceUid = ADDRESS;
    }

    /**
     * Chooses a BLE_MAGNUM_30, starts DeviceActivity as the scanner does and lets the shadow GATT
     * connect with the UART service (notifications on TX enabled). The PIN dialog is then shown.
     */
    protected DeviceActivity connect() {
        chooseDevice("BLE_MAGNUM_30");
        Intent intent = new Intent(main, DeviceActivity.class)
                .putExtra("device", app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS));
        controller = Robolectric.buildActivity(DeviceActivity.class, intent).setup();
        activity = controller.get();
        // Lets the activity's queued start-up work run so its connection has created a
        // BluetoothGatt, which get(0) below relies on.
        idle(100);
        // The device comes from the app's own connection, so the shadow calls below act on the
        // object the app is using.
        device = AppState.uartConnection.getBluetoothDevice();
        gatt = shadowOf(device).getBluetoothGatts().get(0);

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        // The service is made discoverable before the connection change is reported, so the
        // discovery that follows the connection finds RX and TX.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The longer idle lets discovery and notification set-up finish before a test sends its
        // first frame.
        idle(2000);
        return activity;
    }

    /**
     * DeviceActivity's 5-s PIN timer sleeps on AsyncTask's serial executor, which outlives the
     * test: interrupted here, as the process ending would, so the next test's tasks do not queue
     * behind it.
     */
    @After
    public void endPinTimer() throws Exception {
        // Null when the test never called connect, so there is no timer to cancel.
        if (activity != null) {
            // Read by reflection because the field is private; if it is renamed, getDeclaredField
            // throws and every device test fails in teardown.
            Field timer = DeviceActivity.class.getDeclaredField("timeoutTimer");
            timer.setAccessible(true);
            ((AsyncTask<?, ?, ?>) timer.get(activity)).cancel(true);
        }
    }

    /** A status frame (Magnum30) with readings, maxima, alarm and jammer counts and settings. */
    protected static final byte[] STATUS = bytes(0x00, 100, 1, 7, 3, 1, 0x11, 0x22, 0x33, 2, 0, 1, 5, 4, 0, 10, 20, 30, 40, 50, 60);

    /** The device is unlocked with the anti-theft tag: 0x70 0x00, then its 0x40 reply (firmware 300). */
    protected void unlock() {
        // The tag frame must come first; the 0x40 reply is sent after it, in the order the device
        // would send them.
        deviceSends(bytes(0x70, 0x00));
        deviceSends(bytes(0x40, 1, 2, 3, 4, 0, 0x2C, 0x01));
    }

    /** A request in work chosen on the support list (AppState.sessionPending): the first status frame asks mmGetSession. */
    protected void openSession() {
        connect();
        // Builds the server side a session needs: an account, its token in AppState, a paid
        // payment and a request set to the in-work state.
        server.addAccount("shop@example.com", "secret", "1001", true);
        AppState.token = server.issueToken("shop@example.com");
        server.markPaid(server.addPayment("shop@example.com", 1));
        AppState.requestId = server.addRequest("shop@example.com", "Настройка");
        server.setRequestState(AppState.requestId, "В работе");
        AppState.sessionPending = true;
        unlock();
        deviceSends(STATUS);
        // AppState.port stays -1 until the session reply arrives; waitFor keeps checking until it
        // changes.
        waitFor(() -> AppState.port != -1);
    }

    

    /** A frame from the device: a notification on TX, then the main looper idles. */
    protected void deviceSends(byte... frame) {
        // Each call replaces the characteristic's value, so one call is one notification with
        // exactly these bytes.
        tx.setValue(frame);
        // Calls the app's GATT callback directly on the test thread; the idle after it runs
        // whatever the callback posted to the main looper.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        idle(100);
    }

    /** The link goes down (after the app's disconnect request, or the device's own). */
    protected void deviceDisconnects() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle(1000);
    }

    /** What the app last wrote to RX. */
    protected byte[] lastWritten() {
        // Only the latest write is returned, so a check has to come right after the frame that
        // caused the write.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** Runs the main looper's clock forward by the given milliseconds. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Builds a byte array from ints, so frames can be written as 0x40, 0xFF, ... */
    protected static byte[] bytes(int... values) {
        // Each int is cast to byte, which keeps its low 8 bits: 0xFF becomes -1 and 300 would
        // become 44.
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }
}
