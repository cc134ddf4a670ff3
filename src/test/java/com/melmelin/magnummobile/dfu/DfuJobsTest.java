/*
 * Drives DfuActivity under Robolectric from its two entry points: an intent with an address and a
 * file path, as the device screen sends it, and one with a BluetoothDevice, as the scanner sends
 * it. Each test checks what the screen shows and which DfuService intent it starts. Scans are
 * simulated by calling the registered ScanCallbacks directly, the file picker by a resolve entry
 * plus the PickedFiles provider, and the DFU library's progress, error and action traffic by
 * LocalBroadcastManager broadcasts. Every controller built through start is kept in started, so
 * destroyScreens can tear each screen down after the test.
 */
package com.melmelin.magnummobile.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelin.magnummobile.AppTestBase;
import com.melmelin.magnummobile.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.error.GattError;

/** Issue 7: DfuActivity as the device screen and the scanner start it; the DFU transfer itself is not run. */
public class DfuJobsTest extends AppTestBase {
    /**
     * Used as the screen's device, as the advertised address that should trigger the upload, and
     * in every progress and error broadcast.
     */
    private static final String ADDRESS = "11:22:33:44:55:66";
    private final List<ActivityController<DfuActivity>> started = new ArrayList<>();

    @Test
    public void fromDeviceScreenScansForTheAddressThenUploads() throws Exception {
        BluetoothAdapter adapter = bluetoothOn();
        // 300 zero bytes are enough; only the name and the size, shown as "300 байт", are checked.
        File zip = new File(app.getCacheDir(), "fw.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(new byte[300]);
        }
        DfuActivity a = start(new Intent(app, DfuActivity.class).putExtra("Address", ADDRESS).putExtra("Path", zip.getPath()));
        assertEquals("fw.zip", text(a, R.id.file_name));
        assertEquals("300 байт", text(a, R.id.file_size));
        assertEquals("ОК", text(a, R.id.file_status));
        assertEquals(View.GONE, a.findViewById(R.id.action_select_file).getVisibility());
        assertEquals("Поиск устройства...", text(a, R.id.textviewUploading));

        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The callbacks are copied into a set so that a later check can tell whether the running
        // scan is still the same one.
        Set<ScanCallback> firstScan = new HashSet<>(scanner.getScanCallbacks());
        assertEquals(1, firstScan.size());
        // An advertisement from another address starts no service, and the one scan left
        // afterwards has a different callback, so the scan was replaced rather than kept.
        advertise(adapter, "AA:BB:CC:DD:EE:FF");
        idle(3000);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, scanner.getScanCallbacks().size());
        assertFalse(firstScan.containsAll(scanner.getScanCallbacks()));

        // The matching address stops every scan and starts DfuService with the address and a file
        // URI built from the path extra.
        advertise(adapter, ADDRESS);
        idle(3000);
        assertTrue(scanner.getScanCallbacks().isEmpty());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(ADDRESS, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(Uri.fromFile(zip), service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        assertEquals("Загрузка...", text(a, R.id.textviewUploading));
    }

    @Test
    public void uploadTappedBeforeTheDeviceIsFoundAndLeavingWhileSearching() {
        BluetoothAdapter adapter = bluetoothOn();
        // The picker must be registered before the screen is started and the select button is
        // tapped.
        pickerAnswers();
        DfuActivity a = start(new Intent(app, DfuActivity.class).putExtra("Address", ADDRESS));
        pickFile(a, Uri.parse("content://picked/fw_3.zip"));
        // waitFor repeats the check until it holds, so the test does not depend on exactly when
        // the status is set.
        waitFor(() -> "ОК".equals(text(a, R.id.file_status)));
        // Upload tapped while the device is still unknown starts no service and leaves the single
        // scan running.
        a.findViewById(R.id.action_upload).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        // Taken out of started so destroyScreens does not destroy it a second time; leaving the
        // screen must stop the scan.
        started.remove(0).pause().stop().destroy();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void fromScannerPicksAFileThenUploads() {
        pickerAnswers();
        DfuActivity a = fromScanner();
        assertEquals("Устройство готово", text(a, R.id.textviewUploading));
        // A screen started with a device from the scanner runs no scan of its own.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // A file URI of fw.zip, which this test never writes, fails the format check and keeps
        // upload hidden.
        pickFile(a, Uri.fromFile(new File(app.getCacheDir(), "fw.zip")));
        waitFor(() -> "Неверный формат файла".equals(text(a, R.id.file_status)));
        assertEquals(View.GONE, a.findViewById(R.id.action_upload).getVisibility());

        // PickedFiles answers this URI with its last path segment as the name and 1234 as the
        // size.
        pickFile(a, Uri.parse("content://picked/fw_2.zip"));
        waitFor(() -> "ОК".equals(text(a, R.id.file_status)));
        assertEquals("fw_2.zip", text(a, R.id.file_name));
        assertEquals("1234 байт", text(a, R.id.file_size));

        a.findViewById(R.id.action_upload).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(ADDRESS, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The name comes from the shadow device name set in fromScanner.
        assertEquals("DFU_ProgMagnum", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertEquals(Uri.parse("content://picked/fw_2.zip"), service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        assertEquals(View.GONE, a.findViewById(R.id.action_upload).getVisibility());
    }

    @Test
    public void progressBroadcastsUpdateTheScreenUntilDoneOrError() {
        DfuActivity a = fromScanner();
        ProgressBar bar = a.findViewById(R.id.progressbar_file);
        // The library's special progress constants show a text and an indeterminate bar; a plain
        // number such as 42 shows a percentage.
        progress(DfuBaseService.PROGRESS_CONNECTING, 0);
        assertEquals("Подключение...", text(a, R.id.textviewProgress));
        assertTrue(bar.isIndeterminate());
        progress(DfuBaseService.PROGRESS_STARTING, 0);
        assertEquals("Запуск...", text(a, R.id.textviewProgress));
        progress(DfuBaseService.PROGRESS_ENABLING_DFU_MODE, 0);
        assertEquals("Запуск загрузчика...", text(a, R.id.textviewProgress));
        // With 2 parts the part line reads "Часть 1 из 2", because progress always sends part 1;
        // with 1 part at 60 the single-update text is shown instead.
        progress(42, 2);
        assertFalse(bar.isIndeterminate());
        assertEquals(42, bar.getProgress());
        assertEquals("42%", text(a, R.id.textviewProgress));
        assertEquals("Часть 1 из 2", text(a, R.id.textviewUploading));
        progress(60, 1);
        assertEquals("Обновление...", text(a, R.id.textviewUploading));
        progress(DfuBaseService.PROGRESS_VALIDATING, 0);
        assertEquals("Валидация...", text(a, R.id.textviewProgress));
        assertTrue(bar.isIndeterminate());
        // Completion shows a toast and finishes the screen.
        progress(DfuBaseService.PROGRESS_COMPLETED, 0);
        assertEquals("Устройство обновлено!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // A second screen in the same test; the first is finishing but stays in started for
        // teardown.
        DfuActivity b = fromScanner();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, 133)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE));
        idle(100);
        assertTrue(b.isFinishing());
        assertEquals("Ошибка: " + GattError.parseConnectionError(133), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upWhileUploadingPausesAndAsksThenResumesOrAborts() {
        DfuActivity a = fromScanner();
        // Reports DfuService as running, so pressing up is handled as leaving during an upload.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DfuService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        List<Integer> actions = new ArrayList<>();
        // Records each action the screen broadcasts to the service, in order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, -1));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));

        // Up sends a pause at once and opens a dialog; the negative button resumes and the screen
        // stays open.
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle(100);
        assertEquals(List.of(DfuBaseService.ACTION_PAUSE), actions);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(List.of(DfuBaseService.ACTION_PAUSE, DfuBaseService.ACTION_RESUME), actions);
        assertFalse(a.isFinishing());

        shadowOf(a).clickMenuItem(android.R.id.home);
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(List.of(DfuBaseService.ACTION_PAUSE, DfuBaseService.ACTION_RESUME,
                DfuBaseService.ACTION_PAUSE, DfuBaseService.ACTION_ABORT), actions);
        assertEquals("Отмена…", text(a, R.id.textviewUploading));
        assertTrue(a.isFinishing());
    }

    /** Stops the screens a test started, so their progress listeners leave the DFU library's list. */
    @After
    public void destroyScreens() {
        // Controllers go through pause, stop and destroy in lifecycle order, so each screen's
        // progress listeners are removed before the next test.
        for (ActivityController<DfuActivity> c : started)
            c.pause().stop().destroy();
    }

    /** DfuActivity as ScanInfoActivity starts it for a DFU_ device. */
    private DfuActivity fromScanner() {
        // bluetoothOn comes first so the shadow adapter is enabled; the name set here has the DFU_
        // prefix the scanner looks for.
        BluetoothDevice device = bluetoothOn().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("DFU_ProgMagnum");
        return start(new Intent(app, DfuActivity.class).putExtra("device", device));
    }

    private DfuActivity start(Intent intent) {
        // setup runs create, start and resume, so the screen is fully shown before the test
        // inspects it.
        ActivityController<DfuActivity> c = Robolectric.buildActivity(DfuActivity.class, intent).setup();
        started.add(c);
        return c.get();
    }

    private BluetoothAdapter bluetoothOn() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** A file picker that answers from PickedFiles. */
    private void pickerAnswers() {
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        // Built to equal the intent the screen sends, so the resolve entry matches it and the
        // picker is found.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "files";
        picker.activityInfo.name = "files.Picker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, picker);
    }

    /** The select button, then the picker's answer. */
    private static void pickFile(DfuActivity a, Uri uri) {
        a.findViewById(R.id.action_select_file).performClick();
        // Confirms the select button launched a GET_CONTENT request before its result is
        // delivered.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // Delivers RESULT_OK with the picked URI as data, as a real picker would return it.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** One advertisement of the address, heard by every running scan. */
    private static void advertise(BluetoothAdapter adapter, String address) {
        // A result with no scan record, an RSSI of -50 and a timestamp of 0; only the device
        // address matters here.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), null, -50, 0);
        // The callbacks are copied first because a callback may stop or restart a scan and change
        // the scanner's list during the loop.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /**
     * The current part is always 1, so parts alone decides which part text the screen shows.
     */
    private void progress(int data, int parts) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, data)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
                .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, parts));
        idle(100);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The document provider a picker's answer points to: each path names a zip of 1234 bytes. */
    public static class PickedFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), 1234});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a zip, whatever its path.
            return "application/zip";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null and delete and update change no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
