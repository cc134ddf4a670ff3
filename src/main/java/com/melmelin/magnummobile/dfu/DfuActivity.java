/*
 * Lets the user upload a firmware ZIP to a Bluetooth LE device through DfuService and shows the
 * upload's progress. onCreate reads the device, its address and an optional file path from the
 * launching intent. If no device was passed, it starts a batched scan that restarts itself until a
 * result matches deviceAddress, and the match starts the upload. A file chosen in the picker
 * returns in onActivityResult, and a CursorLoader then reads its name and size before the upload
 * button is shown. onUploadClicked builds a DfuServiceInitiator from selectedDevice and fileUri,
 * and progressListener turns the library's events into view updates. The screen closes on
 * completion, abort or error, and a press on home during an upload pauses the service and opens
 * CancelUploadDialog.
 */
package com.melmelin.magnummobile.dfu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelin.magnummobile.R;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;

/**
 * Activity that lets the user pick a firmware ZIP file, finds the target BLE device by its address
 * and uploads the file with {@link DfuService}.
 * <p>
 * The upload is started with {@link DfuServiceInitiator}.
 * </p>
 */
public class DfuActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        CancelUploadDialog.Listener {

    /**
     * Null until it comes from the "device" intent extra or from a scan match. onUploadClicked
     * does nothing while it is null, and the batch callback uses it to decide whether to scan
     * again.
     */
    private BluetoothDevice selectedDevice;

    /**
     * Taken from the "Address" intent extra and compared with String.equals against each scanned
     * device address, so only an exact string match counts.
     */
    private String deviceAddress;
    /**
     * Set from the "Path" extra or from the picker result, and cleared to null when the loader
     * finds no row or is reset. onUploadClicked passes it unchanged to setZip.
     */
    private Uri fileUri = null;
    private TextView fileNameView, fileSizeView, fileStatusView,
            progressTextView, uploadingTextView;
    private Button selectFileButton, uploadButton;
    private ProgressBar progressBar;

    //region Overrides
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature_dfu);
        setTitle("Обновление системы");
        // getSupportActionBar returns null when the theme has no action bar. Enabling the home
        // button lets onOptionsItemSelected receive android.R.id.home.
        if( getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // Views.
        fileNameView = findViewById(R.id.file_name);
        fileSizeView = findViewById(R.id.file_size);
        fileStatusView = findViewById(R.id.file_status);
        selectFileButton = findViewById(R.id.action_select_file);
        uploadButton = findViewById(R.id.action_upload);
        progressTextView = findViewById(R.id.textviewProgress);
        uploadingTextView = findViewById(R.id.textviewUploading);
        progressBar = findViewById(R.id.progressbar_file);

        // Register service listener.
        DfuServiceListenerHelper.registerProgressListener(this,
                this.progressListener);

        //  Get selected device.
        this.selectedDevice = getIntent().getParcelableExtra("device");
        this.deviceAddress = getIntent().getStringExtra("Address");

        //  Check file saved in the storage.
        String path = getIntent().getStringExtra("Path");
        // A path given by the caller skips the picker. The name and size come straight from the
        // File, and hiding the select button stops the user from replacing it.
        if (path != null) {
            File file = new File(path);
            showFileInfo(file.getName(), file.length());
            fileUri = Uri.fromFile(new File(path));
            selectFileButton.setVisibility(View.GONE);
        }
        // Without a device the scan runs, and its match calls onUploadClicked itself. With a
        // device, the user starts the upload by pressing the button.
        if (selectedDevice == null)
            startDeviceScan();
        else
            uploadingTextView.setText("Устройство готово");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister service listener.
        DfuServiceListenerHelper.unregisterProgressListener(this,
                this.progressListener);
        // A search still running ends with the screen.
        BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // While DfuService runs, home asks whether to cancel instead of leaving. super is still
        // called in both cases.
        if (item.getItemId() == android.R.id.home) {
            if (isDfuServiceRunning())
                abortDfuService();
            else
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the previous fileUri and the file views as they were.
        if (resultCode != Activity.RESULT_OK)
            return;

        // Getting file uri.
        this.fileUri = data.getData();
        final Bundle extras = data.getExtras();
        // A URI in EXTRA_STREAM replaces the one from getData when both are present.
        if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
            this.fileUri = extras.getParcelable(Intent.EXTRA_STREAM);
        }

        // Getting file name and size from URI.
        final Bundle args = new Bundle();
        args.putParcelable("uri", this.fileUri);
        // restartLoader, unlike initLoader, drops the earlier loader with id 1. A second file
        // choice therefore queries its new URI instead of reusing the old cursor.
        getLoaderManager().restartLoader(1, args, this);
    }

    //region Cursor loader callbacks
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        final Uri uri = args.getParcelable("uri");
        // The null projection asks for all columns. onLoadFinished then reads only DISPLAY_NAME
        // and SIZE.
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onLoadFinished(final Loader<Cursor> loader,
                               final Cursor data) {
        //  If no file info was found show message.
        if (data != null && data.moveToNext()) {
            final String fileName = data.getString(data
                    .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
            final int fileSize = data.getInt(data
                    .getColumnIndex(MediaStore.MediaColumns.SIZE));
            showFileInfo(fileName, fileSize);
            //  Allow the upload.
            uploadButton.setVisibility(View.VISIBLE);
        } else {
            // The name, size and fileUri are cleared and an error status is shown. The upload
            // button's visibility is not changed here.
            fileNameView.setText(null);
            fileSizeView.setText(null);
            fileUri = null;
            fileStatusView.setText("Неверный формат файла");
        }
    }

    /**
     * The cursor is no longer valid, so the file info derived from it and fileUri are dropped.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        fileNameView.setText(null);
        fileSizeView.setText(null);
        fileUri = null;
    }
    //endregion
    //endregion

    //region Dfu progress listener
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            // The phases that have no measurable amount, such as connecting, disconnecting,
            // starting and validating, set the bar to indeterminate.
            progressBar.setIndeterminate(true);
            progressTextView.setText("Подключение...");
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            progressTextView.setText("Отключение...");
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            progressTextView.setText("Запуск...");
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            progressTextView.setText("Запуск загрузчика...");
        }

        @Override
        public void onProgressChanged(final String deviceAddress,
                                      final int percent, final float speed,
                                      final float avgSpeed,
                                      final int currentPart,
                                      final int partsTotal) {
            // Once a percentage arrives, the bar becomes determinate and shows that value.
            progressBar.setIndeterminate(false);
            progressBar.setProgress(percent);
            progressTextView.setText(getString(R.string.dfu_uploading_percentage, percent));

            // When the library reports several parts, for example currentPart 1 and partsTotal 2,
            // those two numbers fill the part string. A single part shows a plain status.
            if (partsTotal > 1)
                uploadingTextView.setText(getString(
                        R.string.dfu_status_uploading_part, currentPart,
                        partsTotal));
            else
                uploadingTextView.setText("Обновление...");
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            progressBar.setIndeterminate(true);
            progressTextView.setText("Валидация...");
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // A successful update closes the screen after a toast.
            showToast("Устройство обновлено!");
            finish();
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            progressTextView.setText(R.string.dfu_status_aborted);
            // Cancel the notification after a short delay.
            new Handler().postDelayed(this::onUploadCancelled, 200);
        }

        @Override
        public void onError(final String deviceAddress, final int error,
                            final int errorType, final String message) {
            // Any error closes the screen and shows the library's message in a toast.
            finish();
            showToast("Ошибка: " + message);
        }

        /**
         * Called when the abort by the user was completed.
         */
        private void onUploadCancelled() {
            showToast("Загрузка отменена.");
            final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the library's notification so nothing stays visible after the abort.
            manager.cancel(DfuService.NOTIFICATION_ID);
            finish();
        }
    };
    //endregion
    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {

        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {

            for (final ScanResult result : results) {

                if (result.getDevice() == null)
                    continue;
                // On a match the scan stops and the upload starts at once. onUploadClicked gets
                // null because it never reads its view.
                if (result.getDevice().getAddress().equals(deviceAddress)) {
                    selectedDevice = result.getDevice();
                    BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
                    onUploadClicked(null);
                }
            }
            // No match in this batch: the scan is stopped and started again, so the search repeats
            // until the address is seen.
            if (selectedDevice == null) {
                BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
                startDeviceScan();
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            // A failed scan only updates the status text and is not retried.
            uploadingTextView.setText("Ошибка при поиске...");
        }

    };

    /**
     * The scanner delivers batches every 3000 ms, and hardware batching is turned off. The empty
     * filter list reports every advertising device, and the callback picks the target by address.
     */
    private void startDeviceScan() {
        uploadingTextView.setText("Поиск устройства...");
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(3000L)
                .setUseHardwareBatchingIfSupported(false).build();

        scanner.startScan(new ArrayList<>(), settings,
                scanCallback);
    }

    /**
     * Opens a picker for a ZIP file.
     */
    public void onSelectFileClicked(final View view) {
        // CATEGORY_OPENABLE asks for a URI that ContentResolver can open, and the zip MIME type
        // narrows the picker to ZIP files. When no app can handle the intent, nothing happens.
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/zip");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            // onActivityResult does not check request code 1. It reacts to any result that is
            // RESULT_OK.
            startActivityForResult(intent, 1);
        }
    }

    /*
     * Check DFU service is running.
     */
    private boolean isDfuServiceRunning() {
        // DfuService is recognised by comparing class names in the running-service list. This is
        // the only way the activity learns that an upload is in progress.
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(
                    service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works as a toggle: a second press while the service runs pauses it and asks to cancel. Until
     * the search has found selectedDevice a press does nothing; the search starts the upload.
     */
    public void onUploadClicked(final View view) {

        if (isDfuServiceRunning()) {
            abortDfuService();
            return;
        }
        if (selectedDevice == null)
            return;
        // The controls switch to the uploading state before the service starts. The device name
        // and address come from selectedDevice, and fileUri is the ZIP source.
        showUploadingState();
        final DfuServiceInitiator starter = new DfuServiceInitiator(
                selectedDevice.getAddress())
                .setDeviceName(selectedDevice.getName())
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(false)
                .setPacketsReceiptNotificationsValue(12)
                .setPrepareDataObjectDelay(400L)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                .setZip(fileUri)
                .setForeground(false);

        //  Initializing DfuService.
        starter.start(this, DfuService.class);
    }

    //  Run uploading state.
    private void showUploadingState() {
        progressBar.setVisibility(View.VISIBLE);
        progressTextView.setText(null);
        uploadingTextView.setText("Загрузка...");
        uploadingTextView.setVisibility(View.VISIBLE);
        //  Invisible controls.
        selectFileButton.setVisibility(View.GONE);
        uploadButton.setVisibility(View.GONE);
    }

    //  Show toast.
    private void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    //  Notify the service and ask the user about cancelling.
    private void abortDfuService() {
        // The pause request reaches DfuService as a local broadcast carrying EXTRA_ACTION.
        final Intent pauseAction = new Intent(
                DfuService.BROADCAST_ACTION);
        // The transfer waits while the dialog is open.
        pauseAction.putExtra(DfuService.EXTRA_ACTION,
                DfuService.ACTION_PAUSE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pauseAction);

        // The dialog is shown under the tag "DfuActivity". The activity implements
        // CancelUploadDialog.Listener, and onCancelUpload below is that override.
        CancelUploadDialog.newInstance().show(
                this.getSupportFragmentManager(), "DfuActivity");
    }

    //  Show file info.
    private void showFileInfo(final String fileName, final long fileSize) {
        fileNameView.setText(fileName);
        // The size is formatted through a string resource. The loader path passes an int here and
        // the File path passes a long.
        fileSizeView.setText(getString(R.string.dfu_file_size_text, fileSize));
        fileStatusView.setText("ОК");
    }

    @Override
    public void onCancelUpload() {
        // This shows an aborting status and then closes the screen. It sends nothing further to
        // DfuService.
        progressBar.setIndeterminate(true);
        uploadingTextView.setText(R.string.dfu_status_aborting);
        progressTextView.setText(null);
        finish();
    }
}
