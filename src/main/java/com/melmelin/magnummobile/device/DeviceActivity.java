/*
 * Runs the screen for one Bluetooth device: it connects over the shared UART link, asks for the
 * PIN, and then trades byte packets with the device while two tabs show status and configuration.
 * Replies arrive through onUartEvent and are routed by their first byte. Most of them update
 * AppState.deviceStatus or the PIN dialog, and some send a follow-up request back through
 * sendCommand. HTTP replies in onResponse set the remote-session host and port and check for newer
 * firmware. A firmware download ends in a bootloader command, and the disconnect that follows
 * opens DfuActivity.
 */
package com.melmelin.magnummobile.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import network.DownloadTask;
import network.HttpRequestTask;
import app.pin.ui.DelayTask;
import app.pin.ui.PinSettingsDialog;
import common.AppState;
import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.dfu.DfuActivity;
import com.melmelin.magnummobile.supports.ListSupportsActivity;
import com.google.android.material.tabs.TabLayout;

import java.io.File;

public class DeviceActivity  extends AppCompatActivity implements HttpRequestTask.ResponseListener, DelayTask.DelayCallback, DownloadTask.DownloadListener, BleUartConnection.UartListener {

    /**
     * Becomes false again when the device answers 0x28 or 0x38. While it is true, confirmExit
     * offers to save before leaving.
     */
    public boolean changesPending;

    private ViewPager viewPager;

    private boolean checkingFirmware;
    private MenuItem bootloaderItem;

    /**
     * Set when the device answers 0xB8. On the next disconnect it decides whether DfuActivity is
     * started before the activity finishes.
     */
    private boolean dfuPending;

    /**
     * Holds the level passed to showPinFragment: 0x40 when the screen opens and 0x48 when the PIN
     * is being changed. It is public so the PIN dialog side can read it.
     */
    public byte pendingCommand;

    private LinearLayout loadLayout;
    private TextView loadText;

    /**
     * Set by onFirmwareLoaded before the 0xB8 command is sent, so it is already filled in when the
     * disconnect handler passes it to DfuActivity.
     */
    private File firmwarePath;

    /**
     * Looked up again on every received packet, so it always reflects the tab that is visible at
     * that moment.
     */
    public Fragment currentFragment;

    public DevicePagerAdapter pagerAdapter;

    public PinSettingsDialog pinFragment;

    /**
     * A 0x70 reply marks this timer as cancelled.
     */
    private DelayTask timeoutTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_device_activity);

        // Keeps the screen awake for the whole session, so the device link is not interrupted by
        // the display sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        pagerAdapter = new DevicePagerAdapter(getSupportFragmentManager(), this);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        loadText = findViewById(R.id.tvLoadText);
        loadLayout = findViewById(R.id.LinearLayoutLoad);

        loadLayout.setOnClickListener(DeviceActivity::onLoadClick);

        setLoadStatus(View.VISIBLE, "Идет загрузка данных...");

        setTitle("Управление защитой");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0.0F);
        }

        changesPending = false;

        // Сброс конфигурации прибора
        AppState.deviceStatus.reset();

        dfuPending = false;

        // After 5000 ms, onDelayFinished opens the old PIN input with its error hidden.
        timeoutTimer = new DelayTask(this, 5000L);

        // 0x40 is the level used when entering the device. The 0x40 reply handler closes this
        // dialog once the PIN is accepted.
        showPinFragment((byte)0x40);

        AppState.deviceActivity = this;
        AppState.uartConnection.connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared reference so that nothing reached through AppState keeps pointing at a
        // destroyed activity.
        AppState.deviceActivity = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is intercepted and goes to the same exit dialog as the home button, so the
        // user cannot leave without choosing to save, discard or disconnect.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate((R.menu.device_settings), menu);

        // bootloaderItem must be assigned before the HTTP request, because onResponse changes its
        // visibility when the reply comes back.
        bootloaderItem = menu.findItem(R.id.action_bootloader);

        // With checkingFirmware false, the info.xml reply only shows or hides the bootloader menu
        // item and opens no dialog.
        checkingFirmware = false;

        new HttpRequestTask(this, AppState.statsUrl, "download.aspx",
                "?name=info.xml&ac=" + AppState.token + "&category=MagnumMobile", true);

        return true;
    }

    public void ClickSupport(View ignored) {
        Intent intent = new Intent(this, ListSupportsActivity.class);
        startActivity(intent);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                confirmExit();
                return true;
            case R.id.action_pin:
                // Opens the PIN dialog at level 0x48, which is the level the PIN-change reply 0x48
                // is handled under.
                showPinFragment((byte)0x48);
                return true;
            case R.id.action_instruction:
                Intent openInstruction = new Intent(Intent.ACTION_VIEW, Uri.parse("https://manual.vendor.example/instruktsiya-po-ekspluatatsii-magnum-mobile/"));
                startActivity(openInstruction);
                return true;
            case (R.id.action_bootloader):
                // Sends the same info.xml request as onCreateOptionsMenu. With the flag set, the
                // reply opens an update dialog or a message instead of only changing the menu
                // item.
                checkingFirmware = true;
                new HttpRequestTask(this, AppState.statsUrl, "download.aspx",
                        "?name=info.xml&ac=" + AppState.token + "&category=MagnumMobile", true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void confirmExit() {
        AlertDialog.Builder builder;

        // With unsaved changes there are three choices: save sends 0x29, discard drops the
        // connection, and cancel just closes the dialog. Without changes there are only disconnect
        // and cancel.
        if (changesPending) {
            builder = new AlertDialog.Builder(this)
                    .setMessage("Сохранить изменения в системе?")
                    .setPositiveButton("Сохранить", this::saveSettings)
                    .setNegativeButton("Не сохранять", DeviceActivity::onDiscardClick)
                    .setNeutralButton("Отмена", null);
        } else {
            builder = new AlertDialog.Builder(this)
                    .setMessage("Отключиться от системы?")
                    .setNegativeButton("Отключиться", DeviceActivity::onDisconnectClick)
                    .setPositiveButton("Отмена", null);
        }
        builder.show();
    }

    private void saveSettings(DialogInterface ignoredDialogInterface, int ignoredI) {
        sendCommand(new byte[]{0x29});
    }

    private static void onDiscardClick(DialogInterface ignoredDialogInterface, int ignoredI) {
        // Discarding does not send anything to the device first. It only toggles the connection,
        // exactly like the plain disconnect.
        AppState.uartConnection.toggleConnection();
    }

    private static void onDisconnectClick(DialogInterface ignoredDialogInterface, int ignoredI) {
        AppState.uartConnection.toggleConnection();
    }

    private static void onLoadClick(View ignoredView){

    }

    public void onClickName(View view) {
        TextView tv =  (TextView) view;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Изменить имя антенны");

        EditText input = new EditText(this);
        input.setText(tv.getText().toString());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        // The new name is applied in three places: the label, AppState under the current device
        // UID, and then saveName to store it.
        builder.setPositiveButton("Переименовать", (dialog, which) -> {
            tv.setText(input.getText().toString());
            AppState.renameDevice(input.getText().toString(), AppState.deviceUid);
            AppState.saveName(this);
        });

        builder.setNegativeButton("Отмена", DeviceActivity::onDialogCancel);
        builder.show();
    }

    private static void onDialogCancel(DialogInterface dialog, int ignoredI) {
        dialog.cancel();
    }

    public void onClickCancel(View ignoredView) {
        sendCommand(new byte[]{(byte)0x38});
    }

    public void onClickNext(View ignoredView) {
        // The threshold is overwritten just before buildStatusPacket(false), so the packet carries
        // 0x0F here. onClickBack uses -16 (0xF0) instead.
        AppState.deviceStatus.threshold = (byte)0x0F;
        sendCommand(AppState.deviceStatus.buildStatusPacket(false));
    }

    public void onClickBack(View ignoredView) {
        AppState.deviceStatus.threshold = -16;
        sendCommand(AppState.deviceStatus.buildStatusPacket(false));
    }

    public void onClickSave(View ignoredView) {
        sendCommand(new byte[]{(byte)0x28});
    }

    @Override
    public void onResponse(String response, String method) {
        // Replies are routed by method. Config file lists go to the log tab. A reply with both
        // Port and Host sets up the remote session. Other download.aspx replies are read as the
        // firmware info.xml.
        if (method.equals("mmGetConfigFiles")) {
            pagerAdapter.logTab.onResponse(response, method);
        } else {
            if (response.contains("<Port>") && response.contains("<Host>")) {
                AppState.port = Integer.parseInt(AppState.extractTag(response, "<Port>", "</Port>"));
                AppState.host = AppState.extractTag(response, "<Host>", "</Host>");
                // Old-protocol boards use the next port up. For example, a <Port> of 5000 is
                // stored as 5001.
                if (AppState.deviceStatus.protocol == DeviceStatus.ProtocolVersion.Old)
                    AppState.port++;
                Toast.makeText(getApplicationContext(), "Порт открыт: " + AppState.port, Toast.LENGTH_SHORT).show();
            } else {
                if (method.equals("download.aspx")) {
                    if (response.contains("Error: ")) {
                        AppState.showMessage(this, "Error: ", response);
                    } else {
                        if (response.contains("<MagnumMobleItem>")) {
                            // For old-protocol boards, the response first goes through
                            // AppState.stripTag with the old-board type tag, before File and
                            // Version are extracted.
                            if (AppState.deviceStatus.protocol == DeviceStatus.ProtocolVersion.Old)
                                response = AppState.stripTag(response, "<Type>MagnumMobileOldBoard</Type>");
                            String name = AppState.extractTag(response, "<File>", "</File>");
                            int version = Integer.parseInt(AppState.extractTag(response, "<Version>", "</Version>"));

                            if (checkingFirmware) {
                                // Only a strictly greater version offers an update. For example,
                                // server 12 against device 12 shows the "no update needed"
                                // message.
                                if (version > AppState.firmwareVersion) {
                                    new AlertDialog.Builder(this)
                                            .setMessage("Доступно обновление системы с версии " + AppState.firmwareVersion + " до " + version + ". Обновить?")
                                            .setPositiveButton("Да", (dialog, which) -> openDownloadUrl(name, dialog, which))
                                            .setNegativeButton("Нет", DeviceActivity::onNoClick).show();
                                } else {
                                    showMessage("Обновление системы не требуется! Версия прошивки " + AppState.firmwareVersion);
                                }
                            } else {
                                if (version > AppState.firmwareVersion) {
                                    bootloaderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                                } else {
                                    bootloaderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void onNoClick(DialogInterface ignoredDialogInterface, int ignoredI) {

    }

    private void openDownloadUrl(String name, DialogInterface ignoredDialogInterface, int ignoredI) {
        // The download URL is built from the File name found in info.xml. When the download ends,
        // onFirmwareLoaded is called.
        new DownloadTask(this, AppState.statsUrl + "download.aspx?name=" + name + "&ac=" + AppState.token + "&category=MagnumMobile");
    }

    private void setLoadStatus(int value, String text){
        loadText.setText(text);
        loadLayout.setVisibility(value);
    }

    @Override
    public void onUartEvent(BluetoothDevice ignoredBtDevice, byte[] bytes, String action, int connectionState){
        switch (action) {
            case "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE":
                // State 0 is treated as disconnected. The activity always finishes then, and it
                // first starts DfuActivity only if 0xB8 was received before.
                if (connectionState == 0) {
                    try {
                        if(dfuPending) {
                            Intent intent = new Intent(this, DfuActivity.class);
                            String address = AppState.deviceUid;
                            // The bootloader address is the device address with its last byte
                            // raised by one. For example, a suffix of "3F" gives 0x40, and "FF"
                            // wraps to 0x00 through the byte cast. A suffix that is not hex throws
                            // NumberFormatException, an IllegalArgumentException. Then neither
                            // DfuActivity is started nor finish() is called.
                            byte tmp = (byte) ((byte) Integer.parseInt(address.substring(address.length() - 2), 16) + (byte) 0x01);
                            intent.putExtra("Address", address.substring(0, address.length() - 2) + AppState.byteToHex(tmp));
                            intent.putExtra("Path", firmwarePath.toString());
                            startActivity(intent);
                        }
                        finish();
                    } catch (IllegalArgumentException ignored) {

                    }

                }
                break;
            case "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_TCP_STOP":
                // updateLoadStatus hides or shows the overlay only when its visibility or text
                // differs, and it always does this on the UI thread.
                updateLoadStatus(View.GONE, "");
                break;
            case "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_TCP_WAIT":
                updateLoadStatus(View.VISIBLE, "Подготовка системы...");
                break;
            case "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_TCP_START":
                updateLoadStatus(View.VISIBLE, "Запуск TCP сервера...");
                break;
            case "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_TCP_RUN":
                updateLoadStatus(View.VISIBLE, "Удаленная настройка системы...");
                break;
            case "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_RX":
                // This tag is the one FragmentPagerAdapter gives the fragment at the current page
                // position. It lets the handlers below tell whether the general tab or the graph
                // tab is in front.
                currentFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
                // The first byte selects the reply type. Pairs such as 0x00/0x50 and 0x10/0x60 are
                // handled the same way.
                switch (bytes[0]) {
                    case 0x00:
                    case 0x50:
                        // Status is parsed only while the general tab is visible. On the graph
                        // tab, a status packet instead triggers a request with argument 0x01.
                        // Magnum30 boards use command 0x19 and all other protocols use 0x69.
                        if(currentFragment == pagerAdapter.generalTab) {
                            AppState.deviceStatus.parseStatus(bytes);
                            runOnUiThread(this::refreshFirstTab);
                        }

                        if(currentFragment == pagerAdapter.graphTab){
                            byte command;
                            if(AppState.deviceStatus.protocol == DeviceStatus.ProtocolVersion.Magnum30){
                                command = 0x19;
                            } else {
                                command = 0x69;
                            }
                            sendCommand(new byte[]{
                                    command, (byte) 0x01
                            });
                        }

                        // Any status reply sends the mmGetSession request once while a session is
                        // pending. The flag is then cleared whether or not the request was sent.
                        if (AppState.sessionPending) {
                            new HttpRequestTask(this, "mmGetSession",
                                    "?token=" + AppState.token + "&requestID=" + AppState.requestId + "&deviceUID=" + AppState.deviceUid +
                                            "&deviceType=" + AppState.deviceStatus.protocol.getCode());
                        }

                        AppState.sessionPending = false;
                        break;
                    case 0x10:
                    case 0x60:
                        // The mirror of the status case: config is parsed only on the graph tab.
                        // On the general tab it triggers a request with argument 0x00, using the
                        // same command byte choice.
                        if(currentFragment == pagerAdapter.graphTab){
                            AppState.deviceStatus.parseConfig(bytes);
                            runOnUiThread(this::refreshSecondTab);
                        }

                        if(currentFragment == pagerAdapter.generalTab){
                            byte command;
                            if(AppState.deviceStatus.protocol == DeviceStatus.ProtocolVersion.Magnum30){
                                command = 0x19;
                            } else {
                                command = 0x69;
                            }

                            sendCommand(new byte[]{
                                    command, (byte) 0x00
                            });
                        }
                        break;
                    case 0x70:
                        timeoutTimer.cancelled = Boolean.TRUE;
                        // A zero in byte 1 asks the user to bring the sensor to the antenna. Any
                        // other value hides the old-PIN input.
                        if (bytes[1] == 0x00) {
                            pinFragment.showStatus("Поднесите противокражный датчик к антенне");
                        } else {
                            pinFragment.showOldPinInput(View.GONE);
                        }
                        break;
                    case 0x40:
                        // Replies of 4 bytes or fewer count as a failed PIN with 3 shown. A byte 1
                        // of 0xFF means the PIN was rejected, and 3 - bytes[4] is shown; for
                        // example, bytes[4] = 1 shows 2.
                        if (bytes.length > 4) {
                            if(AppState.toUnsigned(bytes[1]) != 0xFF){
                                pinFragment.dismiss();
                                if(bytes.length > 7) {
                                    // The firmware version is little-endian in bytes 6 and 7. For
                                    // example, 0x05 and 0x01 give 0x0105 = 261. Shorter replies
                                    // fall back to version 1.
                                    AppState.firmwareVersion = ((bytes[6] & 0xFF) | ((bytes[7] & 0xFF) << 8));
                                } else {
                                    AppState.firmwareVersion = 0x0001;
                                }

                                AppState.deviceStatus.extendedFormat = true;
                                if (!AppState.sessionPending) {
                                    // An all-zero PIN in bytes 1 to 4 is read as "no PIN set", and
                                    // the user is offered the 0x48 PIN dialog. This prompt is
                                    // skipped while a remote session is pending.
                                    if(bytes[1] == 0x0 && bytes[2] == 0x0 && bytes[3] == 0x0 && bytes[4] == 0x0) {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                                        alert.setTitle("ВНИМАНИЕ!");
                                        alert.setMessage("Пин-код еще не был установлен. Хотите задать новый пин-код устройству?");

                                        alert.setPositiveButton("Задать", this::onSetPinClick);
                                        alert.setNegativeButton("Пропустить", null);

                                        alert.setCancelable(true);
                                        alert.show();
                                    }
                                }
                            } else
                                pinFragment.showWrongPin(3 - bytes[4]);
                        } else pinFragment.showWrongPin(3);

                        break;
                    case 0x48:
                        if(bytes.length >= 5 && AppState.toUnsigned(bytes[1]) != 0xFF){
                            // The PIN is stored as the decimal text of each signed byte, joined
                            // together. For example, bytes 1, 2, 3, 4 become "1234".
                            AppState.savedPin = Byte.valueOf(bytes[1]).toString() + Byte.valueOf(bytes[2]).toString() +
                                    Byte.valueOf(bytes[3]).toString() + Byte.valueOf(bytes[4]).toString();
                            showMessage("Пин-код изменен!");
                            pinFragment.dismiss();
                        } else
                            pinFragment.showWrongPin(0);
                        break;
                    case 0x28:
                        changesPending = false;
                        showMessage("Настройки сохранены!");
                        break;
                    case 0x38:
                        changesPending = false;
                        showMessage("Настройки сброшены!");
                        break;
                    case (byte)0xB8:
                        // Переход в режим обновления прошивки
                        dfuPending = true;
                    default:
                        break;
                }
                break;
            default:
                break;

        }
    }

    private void onSetPinClick(DialogInterface ignoredDialog, int ignoredWhich) {
        showPinFragment((byte)0x48);
    }
    @Override
    public void onDelayFinished(Integer tag) {
        // Always uses the most recent pinFragment, which showPinFragment replaces every time it is
        // called.
        pinFragment.showOldPinInput(View.GONE);
    }

    public void sendCommand(byte[] cmd) {
        // Every write to the device is posted to the UI thread. This includes calls from UART
        // callbacks and dialog buttons.
        runOnUiThread(() -> sendBytes(cmd));
    }

    private static void sendBytes(byte[] bytes) {
        AppState.uartConnection.writeBytes(bytes);
    }

    private void refreshFirstTab() {
        pagerAdapter.generalTab.updateUi(AppState.deviceStatus);
    }

    public void updateLoadStatus(int value, String text) {
        if(loadLayout.getVisibility() != value || loadText.getText() != text)
            runOnUiThread(() -> showLoadStatus(value, text));
    }

    private void showLoadStatus(int value, String text) {
        setLoadStatus(value, text);
    }

    @Override
    public void onFirmwareLoaded(Exception error, File file) {
        if(error != null)
            showMessage(error.getMessage());
        else {
            // Once the download succeeds, the file is stored and 0xB8 is sent. The device's 0xB8
            // reply arms dfuPending, and the disconnect that follows opens DfuActivity with this
            // path.
            updateLoadStatus(View.VISIBLE, "Переход в режим загрузчика...");
            firmwarePath = file;
            sendCommand(new byte[]{
                    (byte)0xB8
            });
        }
    }

    private void refreshSecondTab() {
        pagerAdapter.graphTab.loadSettings(AppState.deviceStatus);
    }

    private void showPinFragment(byte subLevel) {
        // Each call creates a new dialog and stores it in pinFragment. The packet handlers always
        // act on the latest instance.
        pendingCommand = subLevel;
        pinFragment = PinSettingsDialog.newInstance();
        pinFragment.show(getSupportFragmentManager(), "pin_fragment");
    }

    public void showMessage(String message) {
        // Posts the toast to the UI thread, so this is callable from the UART and HTTP callbacks.
        runOnUiThread(() -> showToast(message));
    }

    private void showToast(String message) {
        Toast.makeText(DeviceActivity.this, message, Toast.LENGTH_LONG).show();
    }
}
