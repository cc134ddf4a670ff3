/*
 * Robolectric tests that drive the search from a MainActivity button, through ScanInfoActivity, to
 * the screen opened for the chosen device. searchAllowed grants the Bluetooth and location
 * permissions and turns location and Bluetooth on before each test, and a test switches off
 * whatever it needs to see refused. openSearch builds MainActivity once and opens a fresh
 * ScanInfoActivity from the intent its button starts. search presses that screen's button and
 * returns the list in the dialog it shows. advertiseAll feeds hand-built scan results to every
 * callback the shadow LE scanner holds and moves the main looper on by a second, after which names
 * reads the rows and click chooses one.
 */
package com.melmelin.magnummobile.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelin.magnummobile.AppTestBase;
import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.auth.MainActivity;
import com.melmelin.magnummobile.device.DeviceActivity;
import com.melmelin.magnummobile.dfu.DfuActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import common.AppState;

/** Issue 6, items 1-2: the search from MainActivity's button to the chosen device's screen. */
public class DeviceSearchTest extends AppTestBase {
    /**
     * Rows are expected in advertising order, so MAGNUM is row 1 and PROG row 3; the two other
     * devices that advertiseAll sends are expected to stay off the list.
     */
    private static final String MAGNUM = "11:22:33:44:55:01", MOBILE = "11:22:33:44:55:02",
            PROG = "11:22:33:44:55:03", AM = "11:22:33:44:55:04";
    /**
     * The default adapter of the Robolectric BluetoothManager; the shadow of its LE scanner holds
     * the callbacks that advertise feeds and that the tests check are gone once a row is chosen.
     */
    private BluetoothAdapter adapter;
    /**
     * Built by the first openSearch of a test and reused by later calls, so the second search in a
     * test starts from the same MainActivity.
     */
    private MainActivity main;

    /**
     * Runs before each test, so every test starts with the search allowed unless it undoes a step
     * itself.
     */
    @Before
    public void searchAllowed() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void searchListsTheFourNamesWithSavedNamesWinning() {
        // The saved name for MAGNUM must replace its advertised name BLE_MAGNUM_30 in the list.
        AppState.renameDevice("Гараж", MAGNUM);
        AppState.saveName(app);
        // Location is off, so once the permission is granted the search must send the user to the
        // location settings instead of searching.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        ScanInfoActivity screen = openSearch();
        // Denied once before: the button asks again.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        screen.onButtonScanInfoClick(null);
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // The permission is now granted but location is still off, so this click starts the
        // location settings and shows a toast, and no search dialog is opened.
        screen.onButtonScanInfoClick(null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertEquals("Для поиска устройств, необходимо включить GPS", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        ListView list = search(screen);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.tv_top);
        assertEquals("Поиск…", title.getText().toString());
        // Each of the six devices advertises twice, 12 results in all, yet the list must hold four
        // rows: repeats add nothing, and HEADPHONES and the nameless device are left out.
        advertiseAll();
        advertiseAll();
        assertEquals(List.of("Гараж", "BLE_MAGNUM_MOBILE", "DFU_ProgMagnum", "DFU_AMMagnum"), names(list));
        // Once rows are listed, the dialog's title no longer reads Поиск… and asks for a choice.
        assertEquals("Выберите систему", title.getText().toString());
    }

    @Test
    public void choosingARowOpensTheDeviceOrTheDfuScreen() {
        ScanInfoActivity screen = openSearch();
        ListView list = search(screen);
        advertiseAll();
        // Row 1 is MAGNUM, the first device row. Choosing it marks AppState connected and stores
        // the device's advertised name and address.
        click(list, 1);
        assertTrue(AppState.connected);
        assertEquals("BLE_MAGNUM_30", AppState.deviceName);
        assertEquals(MAGNUM, AppState.deviceUid);
        // The scan is stopped on choosing, so the shadow scanner holds no callbacks.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MAGNUM, next.<BluetoothDevice>getParcelableExtra("device").getAddress());
        assertTrue(screen.isFinishing());

        // A second search from the same MainActivity, this time to choose a DFU device.
        screen = openSearch();
        list = search(screen);
        advertiseAll();
        // Row 3 is PROG, advertised as DFU_ProgMagnum, and it opens DfuActivity instead of
        // DeviceActivity.
        click(list, 3);
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PROG, next.<BluetoothDevice>getParcelableExtra("device").getAddress());
    }

    /** MainActivity (which creates AppState.uartConnection) and its search button. */
    private ScanInfoActivity openSearch() {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Drops whatever setup started, so the next started activity read in openSearch is the
            // one the button starts.
            shadowOf(main).clearNextStartedActivities();
        }
        main.onButtonDefClick(null);
        // The ScanInfoActivity is built from the intent the button started, as the system would
        // launch it.
        return Robolectric.buildActivity(ScanInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The search button; returns the list of the dialog it shows. */
    private static ListView search(ScanInfoActivity screen) {
        screen.onButtonScanInfoClick(null);
        // Lets posted work run, such as showing the dialog, before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    /** Every device advertises once, then the scanner's one-second batch is due. */
    private void advertiseAll() {
        advertise(MAGNUM, "BLE_MAGNUM_30");
        advertise(MOBILE, "BLE_MAGNUM_MOBILE");
        advertise(PROG, "DFU_ProgMagnum");
        advertise(AM, "DFU_AMMagnum");
        advertise("11:22:33:44:55:05", "HEADPHONES");
        advertise("11:22:33:44:55:06", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private void advertise(String address, String name) {
        // An unnamed device gets no name structure, so its scan record holds the flags only.
        byte[] local = name == null ? new byte[0] : name.getBytes(StandardCharsets.US_ASCII);
        // The flags take 3 bytes and a name takes 2 more than its text, so HEADPHONES (10 bytes)
        // gives a 15-byte record.
        byte[] record = new byte[name == null ? 3 : local.length + 5];
        // Each advertising structure is length, type, data, where the length counts the type byte:
        // here 2 bytes of type 0x01 (flags) with the data 0x06.
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        if (name != null) {
            // Type 0x09 is the complete local name, which ScanRecord reports as the device name;
            // its length is the text plus the type byte, 11 for HEADPHONES.
            record[3] = (byte) (local.length + 1);
            record[4] = 0x09;
            System.arraycopy(local, 0, record, 5, local.length);
        }
        // The result carries RSSI -60 and timestamp 0.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, 0);
        // The callbacks are copied first, so a callback that stops the scan while handling a
        // result does not change the collection being looped over.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** The names on the device rows (row 0 is the title). */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // getView with no view to reuse builds each row afresh from the adapter.
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        return names;
    }

    private static void click(ListView list, int position) {
        // The row's position is passed as its id too; idling then runs what the click posted, such
        // as starting the next screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
