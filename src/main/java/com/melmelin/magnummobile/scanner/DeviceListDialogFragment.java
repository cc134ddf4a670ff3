/*
 * Shows a dialog that scans for Bluetooth LE devices and lets the user pick one. startScan checks
 * location permission, resets the views, clears the adapter and runs a low-latency scan that
 * reports in batches. Each batch goes into DeviceListAdapter.updateDevices, and the title changes
 * once anything is discovered. A handler stops the scan after five seconds, and stopScan brings
 * back the scan and help buttons. The host activity must implement OnDeviceSelectedListener:
 * picking a row stops the scan, closes the dialog and hands over the DeviceItem, and cancelling
 * reports onScanCancelled.
 */
package com.melmelin.magnummobile.scanner;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.melmelin.magnummobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import model.DeviceItem;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class DeviceListDialogFragment extends DialogFragment {


    /**
     * Bound to the thread that creates the fragment. It carries only the scan timeout, so clearing
     * all of its callbacks drops just a pending timeout.
     */
    private final Handler handler = new Handler();

    /**
     * Read once in onCreate, which runs before onCreateDialog starts the first scan, and used as
     * the service UUID of the only scan filter.
     */
    private ParcelUuid serviceUuid;

    private OnDeviceSelectedListener listener;
    private ListView listView;
    private DeviceListAdapter adapter;
    private View helpButton;
    private TextView titleView;
    private View helpTextView;
    private View permissionRationaleView;
    private View scanButton;
    /**
     * Set when startScan hands the callback to the scanner and cleared by stopScan. stopScan
     * checks it so the scanner is stopped, and the buttons restored, only once per scan.
     */
    private boolean scanning = false;

    public static DeviceListDialogFragment newInstance(final UUID service) {
        DeviceListDialogFragment fragment = new DeviceListDialogFragment();
        Bundle args = new Bundle();
        // A null service adds no argument, so serviceUuid stays null.
        if (service != null)
            args.putParcelable(PARAM_UUID, new ParcelUuid(service));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Swaps the list for the help text in place; startScan switches the views back.
     */
    private void onHelpClick(final View view) {
        titleView.setText(R.string.scanner_title_help);
        listView.setVisibility(View.GONE);
        helpButton.setVisibility(View.GONE);
        helpTextView.setVisibility(View.VISIBLE);
    }

    /**
     * The scan is stopped before dismissing, so no later batch updates the adapter. The cast
     * relies on only device rows being clickable.
     */
    private void onDeviceItemClick(final AlertDialog dialog, final AdapterView parent, final View view, final int position, final long id) {
        stopScan();
        dialog.dismiss();
        listener.onDeviceSelected((DeviceItem) adapter.getItem(position));
    }

    /**
     * cancel rather than dismiss, so onCancel runs and the listener receives onScanCancelled.
     */
    private static void cancelDialog(final AlertDialog dialog, final View view) {
        dialog.cancel();
    }

    private void onScanClick(final View view) {
        startScan();
    }


    private void onScanTimeout() {
        if(scanning)
            stopScan();
    }

    private void startScan() {
        // Without the permission no scan starts. When Android asks for a rationale and it is
        // hidden, the first call only shows it. A later call, or one where no rationale is needed,
        // asks the system, and the answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Show the rationale once; if it is already shown, request the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    && permissionRationaleView.getVisibility() == View.GONE) {
                permissionRationaleView.setVisibility(View.VISIBLE);
                return;
            }
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_PERMISSION_LOCATION);
            return;
        }


        titleView.setText(R.string.scanner_title_none);
        listView.setVisibility(View.VISIBLE);
        helpTextView.setVisibility(View.GONE);
        helpButton.setVisibility(View.GONE);
        scanButton.setVisibility(View.GONE);
        if (permissionRationaleView != null)
            permissionRationaleView.setVisibility(View.GONE);

        // Clearing first means each run lists only devices reported during that run.
        adapter.clear();
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // A 1000 ms report delay makes the scanner deliver results in batches through
        // onBatchScanResults, about once a second, rather than through onScanResult.
        final ScanSettings settings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();

        final List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(serviceUuid).build());
        scanner.startScan(filters, settings, scanCallback);
        scanning = true;

        // Stops the scan after 5000 ms if it is still running; a timeout left from an earlier scan
        // is dropped first.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::onScanTimeout,5000);

    }

    private void stopScan() {
        if (scanning) {
            // Only here do the buttons come back, so after a timeout or a stop the user can rescan
            // or open the help.
            scanButton.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.VISIBLE);
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            scanning = false;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Throws a NullPointerException if the fragment has no activity.
        Context context = Objects.requireNonNull(getActivity());
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.device_list_dialog, null);
        /* set up the list view */
        listView = view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(android.R.id.empty));

        adapter = new DeviceListAdapter();
        listView.setAdapter(adapter);
        helpButton = view.findViewById(R.id.btn_help);

        titleView = view.findViewById(R.id.tv_top);
        titleView.setText(R.string.scanner_title_none);
        helpTextView = view.findViewById(R.id.tv_help);
        helpTextView.setVisibility(View.GONE);
        helpButton.setOnClickListener(this::onHelpClick);

        final AlertDialog dialog = builder
                .setView(view)
                .create();

        // Registered after the dialog is created, because the click handler must dismiss it.
        listView.setOnItemClickListener((parent, view1, position, id) -> onDeviceItemClick(dialog, parent, view1, position, id));
        permissionRationaleView = view.findViewById(R.id.permission_rationale);
        /* set up cancel button */
        final Button cancelButton = view.findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(view1 -> cancelDialog(dialog, view1));

        /* set up scan button */
        scanButton = view.findViewById(R.id.action_scan);
        scanButton.setOnClickListener(this::onScanClick);

        // Scans automatically only on first creation; after recreation from saved state the user
        // taps the scan button.
        if(savedInstanceState == null)
        startScan();

        return dialog;
    }


    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        try {
            // Attaching fails with a ClassCastException naming the context when the host does not
            // implement the listener.
            listener = (OnDeviceSelectedListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDeviceSelectedListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null && args.containsKey(PARAM_UUID))
            serviceUuid = args.getParcelable(PARAM_UUID);
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);

        // listener was set in onAttach, so the host hears about the cancel button and any other
        // cancellation of the dialog.
        listener.onScanCancelled();
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        if (requestCode == REQ_PERMISSION_LOCATION) {
            // A grant retries startScan, which now passes the check. A denial, or an empty result
            // from an interrupted request, shows the rationale and a toast instead.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                permissionRationaleView.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), R.string.no_required_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStop() {
        // Stops the scanner when the fragment leaves the screen. The pending timeout still fires
        // later but does nothing, since scanning is already false.
        stopScan();
        super.onStop();
    }

    /**
     * Created with the fragment, so startScan and stopScan pass the same callback object, which is
     * how the scanner identifies the scan to stop.
     */
    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
        }


        @Override
        public void onBatchScanResults(@NonNull final List<ScanResult> results) {
                // Runs for each batch, and the title tells whether anything has been discovered so
                // far in this run.
                adapter.updateDevices(results);
                if(adapter.discoveredDevices.isEmpty())
                    titleView.setText(R.string.scanner_title_none);
                else  titleView.setText(R.string.scanner_title);
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };


    public interface OnDeviceSelectedListener {

        void onDeviceSelected(DeviceItem device);

        void onScanCancelled();
    }

    private static final String PARAM_UUID = "param_uuid";

    /**
     * Matched in onRequestPermissionsResult to recognise this fragment's location request.
     */
    private static final int REQ_PERMISSION_LOCATION = 34;
}
