/*
 * Relays bytes between the BLE UART link and a TCP server at AppState.host and AppState.port.
 * start marks the task running and runs doInBackground, which opens the socket and sends each
 * chunk read from it to the device through BleUartConnection.writeBytes; sendBytesAsync carries
 * device data the other way. The loop ends when the server closes, an exception occurs or
 * closeSocket clears running. doInBackground then sets finished, resets host and port to -1 and
 * closes the output stream, and BleUartConnection uses finished to run its closing exchange with
 * the device.
 */
package com.melmelin.magnummobile.device;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import common.AppState;

public class TcpBridgeTask extends AsyncTask<String, String, String> {
    /**
     * running holds from start until the loop ends or closeSocket runs; finished is set as
     * doInBackground exits and cleared by BleUartConnection once the device answers 0xAF.
     */
    public boolean running = false, finished = false;
    /**
     * Null in the idle task BleUartConnection builds in its constructor; only tasks built with a
     * connection are started.
     */
    public BleUartConnection uartService;
    private Socket socket;
    private OutputStream outputStream;
    // One sending thread at most, so packets reach the socket in the order they were sent; it ends
    // when idle.
    private final Executor sender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    public TcpBridgeTask(BleUartConnection ble) {
        uartService = ble;
    }

    /**
     * Runs on the sender thread; write errors are swallowed, so a failed send is lost without
     * notice.
     */
    private void writeBytes(byte[] buffer) {
        if (outputStream != null) {
            try {
                outputStream.write(buffer);
                outputStream.flush();
            }
            catch (IOException e) {
            }
        }
    }

    public void sendBytesAsync(byte[] buffer) {

        // Sends run in order on the sending thread. Bytes sent before the socket opens are dropped,
        // because outputStream is still null.
        Runnable task = () -> writeBytes(buffer);

        sender.execute(task);
    }

    /**
     * An AsyncTask can be executed only once, so each session needs a new TcpBridgeTask; running
     * is set before execute so callers see it at once.
     */
    void start() { running = true; execute(""); }

    private void closeSocket() {
        try {

            running = false;

            //The socket is not created yet while the connection is still being opened
            if (socket != null) {
                socket.close();
            }
        }
        catch (IOException e) {
        }
    }

    /**
     * Closing the socket makes the blocked read in doInBackground throw, which ends the loop; a
     * new thread keeps the caller from waiting on the close.
     */
    void stopAsync() {
        Runnable task = this::closeSocket;

        new Thread(task).start();
    }

    @Override
    protected String doInBackground(String... strings) {
            try {
                // Lookup and connect happen here, off the main thread; a failure jumps to the
                // catch and the task ends as if the server had closed.
                InetAddress serverAddress = InetAddress.getByName(AppState.host);
                socket = new Socket(serverAddress, AppState.port);
                outputStream = socket.getOutputStream();

                DataInputStream is = new DataInputStream(socket.getInputStream());

                int readBuffer;

                while (running) {
                    readBuffer = is.read();
                    if (readBuffer != -1) {
                        // Takes up to 64 already-buffered bytes after the first, so each chunk is
                        // 1 to 65 bytes: a 100-byte burst goes out as 65 bytes, then 35.
                        int more = is.available();
                        more = Math.min(more, 64);
                        byte[] moreBuffer = new byte[more];

                        is.readFully(moreBuffer, 0, more);

                        byte[] currentBytes = new byte[moreBuffer.length + 1];
                        System.arraycopy(moreBuffer, 0, currentBytes, 1, moreBuffer.length);
                        currentBytes[0] = (byte) readBuffer;
                        uartService.writeBytes(currentBytes);
                    }
                    // The server closed the connection: the session ends.
                    else running = false;
                }
            }
            catch (Exception e) {
            }

        // Runs on every exit path; host and port at -1 keep BleUartConnection from starting or
        // requesting a new session until they are set again.
        finished = true;
        AppState.port = -1; AppState.host = "-1";
        running = false;
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            }
            catch (IOException e) {
            }
        }
        outputStream = null;

        return null;
    }
}
