package com.melmelin.magnummobile.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import b3.u2_2;
import util.AppState;
import util.Checksum;

import java.util.UUID;

/**
 * Links the device's BLE UART to the listener context and, while a session runs, to a TCP socket
 * through TcpBridgeTask.
 */
public class BleUartConnection extends b3.d_2 implements b3.f_2 {

    /**
     * The app writes to RX and gets notifications from TX; x1 accepts the service only when both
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
        F(this);
    }

    //Connect to the device whose address is stored in AppState
    public void connect() {
        // AppState.deviceAddress must be a valid Bluetooth address, because getRemoteDevice
        // rejects malformed ones.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppState.deviceAddress);

        r(device).K(false).H(5, 100).j();
    }

    /**
     * For states 0 and 3, h(device) also reports status 0, so the user sees the disconnect message
     * and a running TCP bridge is stopped.
     */
    public void toggleConnection() {
        //Check current connection status and break connection or try to reconnect.
        switch (v()) {
            case 0:
            case 3:
                q();
                h(device);
                break;
            default:
                super.s().j();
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
            //A TCP session-starting packet starts the TCP bridge if the address and port are set:
            if ((rawData[0] == (byte) 0xA9 || rawData.length == 64) &&
                !AppState.tcpHost.equals("-1") && AppState.tcpPort != -1 && !tcpTask.running) {
                // A new task is needed per session because an AsyncTask can be executed only once.
                tcpTask = new TcpBridgeTask(this);
                tcpTask.start2();
                // start2 sets running at once, so the check below also forwards this packet and
                // the event ends as TCP_RUN.
                event = "no.nordicsemi.android.nrftoolbox.uart.BROADCAST_TCP_START";
            }
            else {
                //Otherwise, sending an empty 0xA9 packet to the device and waiting
                if (!AppState.suppressTcpRequest && !AppState.tcpHost.equals("-1") && AppState.tcpPort != -1 && !tcpTask.running) {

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
            // Only h() passes status 0. The other callbacks pass 1, 2, 3 or -1, which reach only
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
        // Writes are dropped until x1 finds the RX characteristic, and again after n2 clears it.
        if (writeCharacteristic != null) {
            u2_2 writeRequest = J(writeCharacteristic, buffer);
            // M() is used only when the characteristic lacks PROPERTY_WRITE.
            if (!writeWithResponse) {
                writeRequest.M();
            }
            writeRequest.j();
        }
    }

    /**
     * Connection callbacks map to statuses for handleEvent: f→1, b→2, c→3, h→0, n→-1.
     */
    @Override
    public void a(BluetoothDevice device) {

    }

    @Override
    public void b(BluetoothDevice device) {
        handleEvent(this.device, null, "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE", 2);
    }

    @Override
    public void c(BluetoothDevice device) {
        handleEvent(this.device, null, "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE", 3);
    }

    @Override
    public void d(BluetoothDevice device) {
    }

    @Override
    public void e(BluetoothDevice device) {
    }

    @Override
    public boolean m(BluetoothDevice device) {
        return b3.e_2.a(this, device);
    }

    @Override
    public void f(BluetoothDevice device) {
        handleEvent(this.device, null, "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE", 1);
    }

    @Override
    public void h(BluetoothDevice device) {
        handleEvent(this.device, null, "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE", 0);
    }

    @Override
    public void g(BluetoothDevice device) {
    }

    @Override
    public void i(BluetoothDevice device, boolean value) {
    }

    @Override
    public void j(BluetoothDevice device) {
    }

    @Override
    public void k(BluetoothDevice device, String text, int code) {
    }

    @Override
    public void l(BluetoothDevice device, int value) {
    }

    @Override
    public void n(BluetoothDevice device) {
        handleEvent(this.device, null, "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE", -1);
    }

    @Override
    protected b3.d_2.b_2 x() {
        return new UartGattCallback();
    }

    private class UartGattCallback extends b3.d_2.b_2 {

        private void forwardRx(BluetoothDevice device, d3.a_2 data) {
            dispatchRx(device, data.l());
        }

        @Override
        protected void U0() {
            BleUartConnection.this.G(notifyCharacteristic)
                    .j(this::forwardRx);

            BleUartConnection.this.E(260).j();

            BleUartConnection.this.u(notifyCharacteristic)
                    .j();
        }

        @Override
        protected void n2() {
            // These are cleared so a reconnect finds the characteristics again and starts over
            // with write-with-response.
            writeCharacteristic = null;
            notifyCharacteristic = null;
            writeWithResponse = true;
        }

        @Override
        public boolean x1(BluetoothGatt gatt) {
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
                // writeWithResponse returns to true only in n2.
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
