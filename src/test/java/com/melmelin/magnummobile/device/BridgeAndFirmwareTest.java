/*
 * Tests the remote-configuration bridge and the firmware update check of the device screen over
 * the shadow GATT. Device frames come in through deviceSends and dispatchRx, the app's writes are
 * read with lastWritten, and the test server's session socket stands on the far side. One test
 * walks a whole session: the start request, forwarding in both directions while keeping frame
 * order, and shutdown. Others stop the bridge by disconnecting and follow the firmware check, from
 * the menu item through the download to the DFU screen.
 */
package com.melmelin.magnummobile.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;

import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.dfu.DfuActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import common.AppState;
import server.VendorServer;

/** Issue 6, items 10-11: the remote-session bridge and the firmware check over the shadow GATT. */
public class BridgeAndFirmwareTest extends DeviceTestBase {
    // A Magnum30 status frame (header 0x00, 21 bytes).

    @Test
    public void remoteSessionBridgesTheDeviceAndTheServer() throws Exception {
        openSession();
        // After openSession, AppState points at the server's session port on the loopback address.
        assertEquals("127.0.0.1", AppState.host);
        assertEquals(server.sessionPort(), AppState.port);
        assertEquals("Порт открыт: " + server.sessionPort(), ShadowToast.getTextOfLatestToast());

        // An ordinary 64-byte frame (a config reply) starts no session: the app asks for one.
        deviceSends(frame(0x10));
        assertEquals("Подготовка системы...", loadText());
        deviceSends(STATUS);
        // A status frame makes the app ask the device to start a session with a 64-byte 0xA9
        // frame.
        assertArrayEquals(frame(0xA9), lastWritten());

        // The device's 0xA9 0x01 reply is what makes the app open the TCP session.
        deviceSends(bytes(0xA9, 0x01));
        assertTrue(server.awaitSession(5000));
        assertEquals("Удаленная настройка системы...", loadText());
        server.sessionSend(bytes(0x19, 0x00));
        // Bytes from the server are passed to the device as they are.
        waitFor(() -> Arrays.equals(bytes(0x19, 0x00), lastWritten()));
        deviceSends(STATUS);
        waitFor(() -> endsWith(received(), STATUS));
        // Frames in quick succession reach the server in their order.
        int before = received().length;
        // The expected stream is the 100 two-byte frames 0x20,i laid end to end, which is 200
        // bytes.
        ByteArrayOutputStream burst = new ByteArrayOutputStream();
        for (int i = 0; i < 100; i++) {
            burst.write(0x20);
            burst.write(i);
            // dispatchRx is called back to back with no idling in between, so the frames arrive
            // faster than the bridge can forward them one at a time.
            AppState.uartConnection.dispatchRx(device, bytes(0x20, i));
        }
        waitFor(() -> received().length >= before + 200);
        // Only the bytes after those already received are compared, so earlier traffic does not
        // count.
        assertArrayEquals(burst.toByteArray(), Arrays.copyOfRange(received(), before, before + 200));

        server.sessionClose();
        // When the server closes the session, port is set to -1 and host to "-1".
        waitFor(() -> AppState.port == -1);
        assertEquals("-1", AppState.host);
        deviceSends(STATUS);
        // With no session, the next status asks the device to end remote mode with a 0xAF frame;
        // the device's 0xAF ack shows the toast and hides the loading panel.
        assertArrayEquals(frame(0xAF), lastWritten());
        assertEquals("Подготовка системы...", loadText());
        deviceSends(bytes(0xAF));
        assertEquals("TCP соединения закрыто.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.LinearLayoutLoad).getVisibility());
    }

    @Test
    public void disconnectStopsARunningBridge() throws Exception {
        openSession();
        deviceSends(frame(0xA9));
        assertTrue(server.awaitSession(5000));

        // A GATT disconnect in the middle of a session must close the bridge's socket as well.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle(1000);
        assertEquals("Устройство отключено", ShadowToast.getTextOfLatestToast());
        assertFalse(AppState.connected);
        // The bridge's socket is closed: its session ends and host and port are cleared.
        waitFor(() -> AppState.port == -1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerFirmwareIsDownloadedAndHandedToTheDfuScreen() throws Exception {
        server.setFirmwareVersions(301, 1);
        connectAndUnlock();
        // The menu is rebuilt once the version is known, and idle lets the rebuild run.
        activity.invalidateOptionsMenu();
        idle(100);
        waitFor(this::updateItemShown);
        // No dialog has been shown yet, because the update item only appears in the action bar.
        assertEquals("", dialogMessage());

        shadowOf(activity).clickMenuItem(R.id.action_bootloader);
        waitFor(() -> dialogMessage().equals("Доступно обновление системы с версии 300 до 301. Обновить?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming makes the app send 0xB8 to the device, but only after the firmware has been
        // downloaded.
        waitFor(() -> Arrays.equals(bytes(0xB8), lastWritten()));
        assertEquals("Переход в режим загрузчика...", loadText());
        File firmware = new File(app.getFilesDir(), "firmware.zip");
        try (InputStream served = VendorServer.class.getResourceAsStream("firmware.zip")) {
            // The downloaded file must match the served resource byte for byte.
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(firmware.toPath()));
        }

        deviceSends(bytes(0xB8));
        // After the device acknowledges 0xB8 and disconnects, the app hands over to DfuActivity
        // with the device address and the file path.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle(1000);
        Intent dfu = shadowOf(activity).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), dfu.getComponent().getClassName());
        assertEquals("11:22:33:44:55:00", dfu.getStringExtra("Address"));
        assertEquals(firmware.toString(), dfu.getStringExtra("Path"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firmwareNotNewerIsReportedAndOldBoardsReadTheirOwnItem() {
        server.setFirmwareVersions(300, 301);
        connectAndUnlock();
        shadowOf(activity).clickMenuItem(R.id.action_bootloader);
        // The server's version equals the device's 300, so the check reports that no update is
        // needed.
        waitFor(() -> "Обновление системы не требуется! Версия прошивки 300".equals(ShadowToast.getTextOfLatestToast()));

        // A status frame with header 0x50 marks an older board, which reads a different server
        // item; here that item holds 301.
        deviceSends(bytes(0x50, 100, 1, 7, 3, 1, 0x11, 0x22, 0x33, 2, 0, 0, 5, 4, 0, 10, 20, 30, 40, 50, 60));
        activity.invalidateOptionsMenu();
        idle(100);
        waitFor(this::updateItemShown);
        shadowOf(activity).clickMenuItem(R.id.action_bootloader);
        waitFor(() -> dialogMessage().equals("Доступно обновление системы с версии 300 до 301. Обновить?"));
    }

    /**
     * Connects and unlocks (firmware 300) once the check started when the screen built its menu
     * (while the version was still unknown) has shown the update item.
     */
    private void connectAndUnlock() {
        connect();
        waitFor(this::updateItemShown);
        unlock();
        assertEquals(300, AppState.firmwareVersion);
    }

    /** A 64-byte frame: the header, zeros, and the 8-bit sum (here the header again) in byte 63. */
    private static byte[] frame(int header) {
        byte[] frame = new byte[64];
        frame[0] = frame[63] = (byte) header;
        return frame;
    }

    private byte[] received() {
        try {
            return server.sessionReceived(0, 0);
        } catch (InterruptedException e) {
            // Turns an interruption into a test failure, so the polling lambdas do not have to
            // handle a checked exception.
            throw new AssertionError(e);
        }
    }

    private static boolean endsWith(byte[] data, byte[] end) {
        // Compares only the last end.length bytes and returns false when data is shorter than end.
        return data.length >= end.length && Arrays.equals(end, Arrays.copyOfRange(data, data.length - end.length, data.length));
    }

    /** The update item sits in the action bar (shown as an action) rather than in the overflow. */
    private boolean updateItemShown() {
        return find(activity.getWindow().getDecorView());
    }

    private static boolean find(View view) {
        // Depth-first search that stops at the first action view carrying the bootloader item id.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == R.id.action_bootloader)
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (find(((ViewGroup) view).getChildAt(i)))
                    return true;
        return false;
    }

    private String loadText() {
        return ((TextView) activity.findViewById(R.id.tvLoadText)).getText().toString();
    }

    /** The latest dialog's message ("" for none, or for the PIN dialog, which has its own view). */
    private static String dialogMessage() {
        // getLatestDialog is null when no dialog has ever been shown; a dialog without
        // android.R.id.message gives "" too.
        TextView message = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
