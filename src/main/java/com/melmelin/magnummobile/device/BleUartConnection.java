package com.melmelin.magnummobile.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.data.Data;
import common.AppState;
import util.Checksum;

import java.util.UUID;

/**
 * Links the device's BLE UART to the listener context and, while a session runs, to a TCP socket
 * through TcpBridgeTask.
 */
public class BleUartConnection extends BleManager implements BleManagerCallbacks {

    /**
     * The app writes to RX and gets notifications from TX; isRequiredServiceSupported accepts the service only when both
     * are found.
     */
    private static final UUID UART_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID UART_RX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID UART_TX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public TcpBridgeTask tcpTask;
    private final Context context;
    private final UartListener listener;
    private BluetoothGattCharacteristic writeCharacteristic, notifyCharacteristic;
    private boolean writeWithResponse = true;
    private BluetoothDevice device;

    /**
     * The context must implement UartListener; otherwise the cast below throws ClassCastException.
     */
    public BleUartConnection(Context context) {
        super(context);
        this.context = context;

        //The context receives all UART events
        listener = (UartListener) context;
        //TCP bridge without a UART connection; replaced once the device starts a TCP session
        tcpTask = new TcpBridgeTask(null);
        //Subscribe to connection event handling
        setGattCallbacks(this);
    }

    //Connect to the device whose address is stored in AppState
    public void connect() {
        // AppState.deviceUid must be a valid Bluetooth address, because getRemoteDevice
        // rejects malformed ones.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppState.deviceUid);

        connect(device).useAutoConnect(false).retry(5, 100).enqueue();
    }

    /**
     * For states 0 and 3, onDeviceDisconnected(device) also reports status 0, so the user sees the disconnect message
     * and a running TCP bridge is stopped.
     */
    public void toggleConnection() {
        //Check current connection status and break connection or try to reconnect.
        switch (getConnectionState()) {
            case 0:
            case 3:
                close();
                onDeviceDisconnected(device);
                break;
            default:
                super.disconnect().enqueue();
                break;
        }
    }

    //Forwards the data received from the notify characteristic
    public void dispatchRx(BluetoothDevice device, byte[] rawData) {
        // RX packets always carry status 0, but the RX branch never reads status.
        handleEvent(device, rawData, "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_RX", 0);
    }

    //Process the incoming UART/BLE data from the connected device
    public void handleEvent(BluetoothDevice device, final byte[] rawData, String event, int status) {
        // Only this branch reads rawData; connection events pass null. Every notification must
        // hold at least one byte for rawData[0].
        if (event.equals("no.nordicsemi.android.nrftoolbox.uart.BROADCAST_UART_RX")) //receiving messages
        {
            //A TCP session-starting packet (an 0xA9 frame) starts the TCP bridge if the address and port are set:
            if (rawData[0] == (byte) 0xA9 &&
                !AppState.host.equals("-1") && AppState.port != -1 && !tcpTask.running) {
                // A new task is needed per session because an AsyncTask can be executed only once.
                tcpTask = new TcpBridgeTask(this);
                tcpTask.start();
                // start sets running at once, so the check below also forwards this packet and
                // the event ends as TCP_RUN.
                event = "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_TCP_START";
            }
            else {
                //Otherwise, sending an empty 0xA9 packet to the device and waiting
                if (!AppState.suppressTcpRequest && !AppState.host.equals("-1") && AppState.port != -1 && !tcpTask.running) {

                    // A 0xA9 request frame is sent on every packet received while no session runs.
                    // Its 64 bytes are zero apart from byte 0 and the checksum in byte 63.
                    byte[] bytes = new byte[64];
                    bytes[0] = (byte) 0xA9;
                    //Checksum in the last byte:
                    bytes[63] = Checksum.calculate(bytes, 63);
                    writeBytes(bytes);

                    event = "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_TCP_WAIT";
                }
            }


            //While TCP is running, sending what is received to the socket:
            if (tcpTask.running) {
                tcpTask.sendBytesAsync(rawData);
                event = "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_TCP_RUN";
            }
            else {
                //Otherwise, waiting the last message from TCP session and stopping the TCP bridge
                if (tcpTask.finished) {
                    // After a session ends, each packet other than 0xAF is answered with a 0xAF
                    // frame, until the device replies with 0xAF.
                    if (rawData[0] == (byte)0xAF) {
                        tcpTask.finished = false;
                        AppState.deviceStatus.extendedFormat = true;
                        AppState.showMessage(context, "TCP соединения закрыто.");

                        event = "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_TCP_STOP";
                    }
                    else {
                        //Waiting to finish the TCP bridge...
                        var bytes = new byte[64];
                        bytes[0] = (byte) 0xAF;

                        bytes[63] = Checksum.calculate(bytes, 63);

                        writeBytes(bytes);
                        event = "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_TCP_WAIT";
                    }
                }
            }
        }

        //Executing if the BLE device state has changed to "DISCONNECTED" by some reason
        if (event.equals("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE")) {
            // Only onDeviceDisconnected() passes status 0. The other callbacks pass 1, 2, 3 or -1, which reach only
            // the listener.
            if (status == 0) {
                AppState.showMessage(context, "Устройство отключено");
                AppState.connected = false;

                //Stopping the TCP bridge if the device has been disconnected
                if (tcpTask.running) {
                    tcpTask.stopAsync();
                }
            }
        }

        //Passing the event to the listener (the context):
        listener.onUartEvent(device, rawData, event, status);
    }

    //Writes an array of bytes to the RX characteristic:
    public void writeBytes(byte[] buffer) {
        // Writes are dropped until isRequiredServiceSupported finds the RX characteristic, and again after onServicesInvalidated clears it.
        if (writeCharacteristic != null) {
            WriteRequest writeRequest = writeCharacteristic(writeCharacteristic, buffer);
            // split() is used only when the characteristic lacks PROPERTY_WRITE.
            if (!writeWithResponse) {
                writeRequest.split();
            }
            writeRequest.enqueue();
        }
    }

    /**
     * Connection callbacks map to statuses for handleEvent: onDeviceConnecting→1, onDeviceConnected→2, onDeviceDisconnecting→3, onDeviceDisconnected→0, onLinkLossOccurred→-1.
     */
    @Override
    public void onDeviceReady(BluetoothDevice device) {

    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        handleEvent(this.device, null, "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE", 2);
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        handleEvent(this.device, null, "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE", 3);
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
    }

    @Override
    public void onBonded(BluetoothDevice device) {
    }

    @Override
    public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
        return BleManagerCallbacks.super.shouldEnableBatteryLevelNotifications(device);
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        handleEvent(this.device, null, "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE", 1);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        handleEvent(this.device, null, "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE", 0);
    }

    @Override
    public void onBondingFailed(BluetoothDevice device) {
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean value) {
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
    }

    @Override
    public void onError(BluetoothDevice device, String text, int code) {
    }

    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {
    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
        handleEvent(this.device, null, "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE", -1);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new UartGattCallback();
    }

    private class UartGattCallback extends BleManagerGattCallback {

        private void forwardRx(BluetoothDevice device, Data data) {
            dispatchRx(device, data.getValue());
        }

        @Override
        protected void initialize() {
            BleUartConnection.this.setNotificationCallback(notifyCharacteristic)
                    .with(this::forwardRx);

            BleUartConnection.this.requestMtu(260).enqueue();

            BleUartConnection.this.enableNotifications(notifyCharacteristic)
                    .enqueue();
        }

        @Override
        protected void onServicesInvalidated() {
            // These are cleared so a reconnect finds the characteristics again and starts over
            // with write-with-response.
            writeCharacteristic = null;
            notifyCharacteristic = null;
            writeWithResponse = true;
        }

        @Override
        public boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            boolean writeRequest = false;
            boolean writeCommand = false;

            BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
            if (service != null) {
                writeCharacteristic = service.getCharacteristic(UART_RX_UUID);
                notifyCharacteristic = service.getCharacteristic(UART_TX_UUID);
            }

            if (writeCharacteristic != null) {
                final int rxProperties = writeCharacteristic.getProperties();
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE ) > 0;
                writeCommand = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;

                // Write-with-response is used whenever the characteristic supports it.
                // writeWithResponse returns to true only in onServicesInvalidated.
                if (writeRequest) {
                    writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else {
                    writeWithResponse = false;
                }
            }

            // Both characteristics are required, plus at least one write type.
            return writeCharacteristic != null &&
                    notifyCharacteristic != null &&
                    (writeRequest || writeCommand);
        }
    }

    public interface UartListener {
        void onUartEvent(BluetoothDevice device, byte[] rawData, String event, int status);
    }
}
