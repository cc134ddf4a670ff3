/*
 * Tests the device screen over the shadow GATT: the PIN dialog, the general, sync and files tabs,
 * renaming, and leaving. Device frames are fed in with deviceSends, and each command the app
 * writes is read back with lastWritten. Views are reached through the activity or through the PIN
 * fragment's dialog. Helpers type, click or select, then idle the looper so that posted work has
 * run before the test asserts anything.
 */
package com.melmelin.magnummobile.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.tabs.TabLayout;
import com.melmelin.magnummobile.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import common.AppState;

/** The device screen over the shadow GATT: PIN, the three tabs, rename and leaving. */
public class DeviceScreenTest extends DeviceTestBase {
    // Magnum30 status: levels 100/1/7/3/1, config 11 22 33, noise 2, alarm on, volume 5, tone 4, readings 10..60.

    @Test
    public void connectAndEnterPin() {
        connect();
        // Connecting enables notifications on the tx characteristic through its CCCD descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tx.getDescriptor(CCCD).getValue());
        assertTrue(activity.pinFragment.getDialog().isShowing());
        assertEquals("Идёт подключение...", this.<TextView>pin(R.id.tvTop).getText().toString());

        // Reply 0x70 0x00 asks for the anti-theft tag; 0x70 0x01 reveals the old-PIN field.
        deviceSends(bytes(0x70, 0x00));
        assertEquals("Поднесите противокражный датчик к антенне", this.<TextView>pin(R.id.tvTop).getText().toString());
        deviceSends(bytes(0x70, 0x01));
        assertEquals(View.VISIBLE, pin(R.id.etPinOld).getVisibility());

        type(R.id.etPinOld, "1234");
        // Each typed digit is sent as its own byte after the 0x40 header, so "1234" becomes 40 01
        // 02 03 04.
        assertArrayEquals(bytes(0x40, 1, 2, 3, 4), lastWritten());
        // A reply with 0xFF after the header is a rejection; the app shows the remaining attempts
        // and the error under the field.
        deviceSends(bytes(0x40, 0xFF, 0, 0, 1));
        assertEquals("Неверный пин код! Осталось попыток: 2", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, pin(R.id.tvPinOldError).getVisibility());

        type(R.id.etPinOld, "4321");
        assertArrayEquals(bytes(0x40, 4, 3, 2, 1), lastWritten());
        // An accepted reply echoes the PIN; the asserted version 300 matches 0x012C, the last two
        // bytes read low byte first.
        deviceSends(bytes(0x40, 4, 3, 2, 1, 0, 0x2C, 0x01));
        // Once the PIN is accepted the dialog is dismissed and the PIN is saved.
        assertNull(activity.pinFragment.getDialog());
        assertEquals(300, AppState.firmwareVersion);
        assertEquals("4321", AppState.savedPin);
    }

    @Test
    public void noReplyWithinFiveSecondsAsksForThePin() {
        connect();
        assertEquals(View.GONE, pin(R.id.etPinOld).getVisibility());
        // DelayTask sleeps on a background thread in real time, so the looper clock cannot shorten it.
        waitFor(() -> pin(R.id.etPinOld).getVisibility() == View.VISIBLE);
    }

    @Test
    public void changePin() {
        connect();
        deviceSends(bytes(0x70, 0x00));
        // An all-zero PIN in the reply means no PIN is set, so the app offers to set one.
        deviceSends(bytes(0x40, 0, 0, 0, 0, 0, 1, 0));
        assertEquals("Пин-код еще не был установлен. Хотите задать новый пин-код устройству?", dialogMessage());
        button(DialogInterface.BUTTON_POSITIVE);
        // Agreeing arms the change-PIN command 0x48 and hides the old-PIN field, because there is
        // no old PIN.
        assertEquals(0x48, activity.pendingCommand);
        assertEquals(View.GONE, pin(R.id.etPinOld).getVisibility());

        byte[] before = lastWritten();
        type(R.id.etPin, "5678");
        type(R.id.etPin2, "5679");
        assertEquals(View.VISIBLE, pin(R.id.tvPinError).getVisibility());
        assertEquals(View.VISIBLE, pin(R.id.tvPin2Error).getVisibility());
        // When the two fields differ, both errors show and nothing new is written to the device.
        assertArrayEquals(before, lastWritten());
        type(R.id.etPin2, "5678");
        // Once the two match, 0x48 is sent with the new digits only.
        assertArrayEquals(bytes(0x48, 5, 6, 7, 8), lastWritten());
        deviceSends(bytes(0x48, 5, 6, 7, 8));
        assertEquals("Пин-код изменен!", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", AppState.savedPin);

        shadowOf(activity).clickMenuItem(R.id.action_pin);
        idle(100);
        assertEquals(View.VISIBLE, pin(R.id.etPinOld).getVisibility());
        // A wrong old PIN is caught on the device against the saved PIN, before any write.
        type(R.id.etPinOld, "1111");
        assertEquals(View.VISIBLE, pin(R.id.tvPinOldError).getVisibility());
        type(R.id.etPinOld, "5678");
        type(R.id.etPin, "1357");
        type(R.id.etPin2, "1357");
        // With an old PIN the frame carries the new digits first and then the old ones.
        assertArrayEquals(bytes(0x48, 1, 3, 5, 7, 5, 6, 7, 8), lastWritten());
        deviceSends(bytes(0x48, 0xFF, 0, 0, 0));
        assertEquals("Ошибка!", ShadowToast.getTextOfLatestToast());
        // After a rejected change the saved PIN stays as it was.
        assertEquals("5678", AppState.savedPin);
    }

    @Test
    public void generalTab() {
        connect();
        unlock();
        // The resting margin is taken before any status frame, so that markers are measured from
        // it.
        int base = topMargin(R.id.div1);
        deviceSends(STATUS);
        assertEquals(10, this.<ProgressBar>view(R.id.pb1).getProgress());
        assertEquals(60, this.<ProgressBar>view(R.id.pb6).getProgress());
        assertEquals(marker(base, 10), topMargin(R.id.div1));
        assertEquals(marker(base, 60), topMargin(R.id.div6));
        assertEquals("1", text(R.id.tvAlarm));
        assertEquals("0", text(R.id.tvJammer));
        assertEquals("100", text(R.id.tvThreshold));
        assertTrue(this.<RadioButton>view(R.id.RB_TX_2).isChecked());
        assertTrue(this.<RadioButton>view(R.id.RB_Noise_2).isChecked());
        assertTrue(this.<RadioButton>view(R.id.RB_Jamer_2).isChecked());
        assertTrue(this.<RadioButton>view(R.id.RB_Gain_2).isChecked());
        assertEquals(5, this.<Spinner>view(R.id.Spinner_Volume).getSelectedItemPosition());
        assertEquals("Версия прошивки: 300", text(R.id.tvFirmwareDevice));
        assertEquals(View.GONE, view(R.id.LinearLayoutLoad).getVisibility());

        view(R.id.RB_TX_3).performClick();
        // Picking RB_TX_3 writes a 0x08 frame that echoes the status with byte 3 set to 10 and the
        // readings sent as zeros; this marks changes as pending.
        assertArrayEquals(bytes(0x08, 100, 1, 10, 3, 1, 0x11, 0x22, 0x33, 1, 2, 0, 5, 4, 0, 0, 0, 0, 0, 0), lastWritten());
        assertTrue(activity.changesPending);
        activity.onClickSave(null);
        idle(100);
        assertArrayEquals(bytes(0x28), lastWritten());
        // Only the device's 0x28 ack clears changesPending and shows the saved toast.
        deviceSends(bytes(0x28));
        assertFalse(activity.changesPending);
        assertEquals("Настройки сохранены!", ShadowToast.getTextOfLatestToast());
        activity.onClickCancel(view(R.id.btnCancel));
        idle(100);
        // Cancel sends 0x38.
        assertArrayEquals(bytes(0x38), lastWritten());

        view(R.id.btn_clear_max).performClick();
        deviceSends(bytes(0x00, 100, 1, 7, 3, 1, 0x11, 0x22, 0x33, 2, 0, 0, 5, 4, 0, 5, 5, 5, 5, 5, 5));
        // The new, lower maximum of 5 moves the marker back toward its resting place.
        assertEquals(marker(base, 5), topMargin(R.id.div6));
        assertEquals("0", text(R.id.tvAlarm));

        deviceSends(bytes(0x10, 0x01, 0, 0));
        // A 0x10 config reply makes the app answer with 0x19 0x00 while the general tab is shown.
        assertArrayEquals(bytes(0x19, 0x00), lastWritten());
    }

    @Test
    public void syncTab() throws Exception {
        connect();
        unlock();
        deviceSends(STATUS);
        selectTab(1);
        deviceSends(STATUS);
        // With the sync tab selected, a status frame gets 0x19 0x01 instead.
        assertArrayEquals(bytes(0x19, 0x01), lastWritten());

        byte[] config = new byte[140];
        config[0] = 0x10;
        config[1] = 0x01;
        config[2] = 1;
        // Byte 2 set to 1 turns inversion on, and byte 3 gives the ping value 50.
        config[3] = 50;
        for (int i = 4; i < config.length; i++)
            config[i] = (byte) i;
        deviceSends(config);
        List<?> entries = field(((LineChart) view(R.id.chart1)).getData().getDataSetByIndex(0), LineDataSet.class, "entries");
        assertEquals(136, entries.size());
        Float last = field(entries.get(135), entries.get(135).getClass(), "y");
        assertEquals(139, last, 0);
        Switch inversion = view(R.id.switchInversion);
        assertTrue(inversion.isChecked());
        assertEquals(View.VISIBLE, inversion.getVisibility());
        SeekBar ping = view(R.id.sbPing);
        assertEquals(50, ping.getProgress());
        // A ping of 50 is shown as 2.5 ms.
        assertEquals("2.5 мс", text(R.id.tvPing));

        inversion.performClick();
        // Toggling inversion writes 0x18 0x01 with the inversion byte now 0, followed by the
        // unchanged ping of 50.
        assertArrayEquals(bytes(0x18, 0x01, 0, 50), lastWritten());
        assertTrue(activity.changesPending);
        ping.setProgress(60);
        // setProgress alone does not fire the stop-tracking callback, so the listener is called
        // the way a user's release would call it.
        shadowOf(ping).getOnSeekBarChangeListener().onStopTrackingTouch(ping);
        idle(100);
        assertArrayEquals(bytes(0x18, 0x01, 0, 60), lastWritten());
    }

    @Test
    public void filesTabListsTheSessionsOfTheDevice() throws Exception {
        // openSession sets AppState.requestId, which the single row in the list must show.
        openSession();

        selectTab(2);
        ListView list = view(R.id.lvItems);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Заявка № " + AppState.requestId, ((TextView) row.findViewById(R.id.tvRequestId)).getText().toString());

        // A pull answered by a page that is no list leaves the earlier list on screen.
        serverAnswersAPage();
        SwipeRefreshLayout pull = view(R.id.pullToRefresh);
        // SwipeRefreshLayout exposes no getter for its listener, so it is read from the mListener
        // field.
        DeviceScreenTest.<SwipeRefreshLayout.OnRefreshListener>field(pull, SwipeRefreshLayout.class, "mListener").onRefresh();
        // A refresh hides the list at once; the failed load shows it again and hides the progress
        // bar.
        assertEquals(View.GONE, list.getVisibility());
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.pbLoad).getVisibility());
    }

    @Test
    public void oldProtocolDevice() {
        connect();
        unlock();
        // Header 0x50 marks the older protocol, so the screen shows up/down buttons instead of the
        // seek bar.
        deviceSends(bytes(0x50, 100, 1, 7, 3, 1, 0x11, 0x22, 0x33, 2, 0, 0, 5, 4, 0, 10, 20, 30, 40, 50, 60));
        assertEquals(View.VISIBLE, view(R.id.llupdown).getVisibility());
        assertEquals(View.GONE, view(R.id.seekupdown).getVisibility());
        deviceSends(bytes(0x60, 0x01, 0, 0));
        // That protocol's config reply 0x60 is answered with 0x69 0x00.
        assertArrayEquals(bytes(0x69, 0x00), lastWritten());

        selectTab(2);
        assertEquals(View.VISIBLE, view(R.id.tvEmpty).getVisibility());
        assertEquals("Файлы недоступны для текущего типа устройства", text(R.id.tvEmpty));
        // For this device type the files tab makes no server request.
        assertEquals(0, server.calls("mmGetConfigFiles"));
    }

    @Test
    public void renameKeepsTheNameForTheAddress() {
        connect();
        unlock();
        TextView name = view(R.id.tvNameDevice);
        assertEquals("BLE_MAGNUM_30", name.getText().toString());
        name.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText("Касса 1");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Касса 1", name.getText().toString());

        // Clearing the list and calling init again proves the new name was stored under the device
        // address.
        AppState.savedDevices.clear();
        AppState.init(app);
        assertEquals(1, AppState.savedDevices.size());
        assertEquals(ADDRESS, AppState.savedDevices.get(0).address);
        assertEquals("Касса 1", AppState.savedDevices.get(0).name);
    }

    @Test
    public void leave() {
        connect();
        unlock();
        pressBack();
        assertEquals("Отключиться от системы?", dialogMessage());
        button(DialogInterface.BUTTON_POSITIVE);
        // Confirming the disconnect does not finish the screen straight away.
        assertFalse(activity.isFinishing());

        deviceSends(STATUS);
        view(R.id.RB_Gain_1).performClick();
        assertTrue(activity.changesPending);
        pressBack();
        assertEquals("Сохранить изменения в системе?", dialogMessage());
        // Neutral closes the save dialog without leaving, so the connection stays up.
        button(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(AppState.connected);

        pressBack();
        assertEquals("Сохранить изменения в системе?", dialogMessage());
        // Negative disconnects the GATT without saving; the toast and finish only come after the
        // device's disconnect callback.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(shadowOf(gatt).isConnected());
        deviceDisconnects();
        assertEquals("Устройство отключено", ShadowToast.getTextOfLatestToast());
        assertFalse(AppState.connected);
        assertFalse(AppState.uartConnection.isConnected());
        assertTrue(activity.isFinishing());
    }

    private void type(int id, String text) {
        this.<EditText>pin(id).setText(text);
        // Idling lets the writes triggered by the text change run before the test reads
        // lastWritten.
        idle(100);
    }

    private void selectTab(int position) {
        ((TabLayout) view(R.id.tabs)).getTabAt(position).select();
        // A longer idle lets the tab switch and its page settle.
        idle(1000);
    }

    private void pressBack() {
        // The activity's key handler, as the back key reaches it (dispatchKeyEvent under Robolectric stops short of it).
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(100);
    }

    private void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(100);
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Where a peak marker sits for a maximum: its resting margin less the bar height's share. */
    private int marker(int base, int max) {
        double bar = view(R.id.pb1).getLayoutParams().height;
        // Example: with a bar 500 high and a maximum of 60, the margin is base + 500/250 × −60 =
        // base − 120; the cast truncates toward zero.
        return (int) (base + bar / 250.0 * -max);
    }

    private int topMargin(int id) {
        return ((ViewGroup.MarginLayoutParams) view(id).getLayoutParams()).topMargin;
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T pin(int id) {
        // Throws if the PIN dialog has already been dismissed, because getDialog() then returns
        // null.
        return (T) activity.pinFragment.getDialog().findViewById(id);
    }


    /** The chart stand-in has no getters (the app reads none), so its points are read as fields. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField looks only at the given class and ignores inherited fields, so callers
        // pass the class that declares the field.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
