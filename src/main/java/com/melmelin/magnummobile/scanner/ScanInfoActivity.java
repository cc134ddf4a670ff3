/*
 * Runs the screen that starts a device search. A button tap first checks the Bluetooth permissions
 * required on Android 12 and later. It then checks that location services and Bluetooth are on,
 * and only after all checks opens DeviceListDialogFragment. Each failed check asks the system or
 * the user and returns, so the user taps again once it is resolved. When a device is picked, its
 * name and address go into AppState and the current UART connection is asked to disconnect. Either
 * the device screen or the DFU screen then opens, and this activity finishes.
 */
package com.melmelin.magnummobile.scanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.device.DeviceActivity;
import com.melmelin.magnummobile.dfu.DfuActivity;

import common.AppState;
import model.DeviceItem;

public class ScanInfoActivity extends AppCompatActivity  implements DeviceListDialogFragment.OnDeviceSelectedListener {

    private boolean isBluetoothEnabled() {
        // False both when the device has no Bluetooth adapter and when the adapter is off.
        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter() != null && manager.getAdapter().isEnabled();
    }

    public static Boolean isLocationEnabled(Context context) {
        // API 28 and later ask LocationManager directly. Older versions read the secure location
        // mode setting, where any mode other than off counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isLocationEnabled();
        } else {
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            return (mode != Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    @SuppressLint("MissingPermission")
    private void requestEnableBluetooth() {
            // The result of this request is not read here, so the search begins on the user's next
            // tap of the scan button.
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 0);
    }




    private boolean checkLocationEnabled(){

        // With location off, this opens the location settings screen, shows a long toast and
        // returns false, so no dialog opens.
        if(!isLocationEnabled(this)){
            Intent locIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(locIntent);
            Toast toast = Toast.makeText(this,
                    "Для поиска устройств, необходимо включить GPS", Toast.LENGTH_LONG);
            toast.show();
            return false;
        }
        return true;
    }


    @Override
    public void onDeviceSelected(DeviceItem device) {

        AppState.connected = true;
        AppState.deviceName = device.name;
        AppState.deviceUid = device.device.getAddress();
        // The disconnect is only queued, so it may complete after the next activity has started.
        AppState.uartConnection.disconnect().enqueue();

        Intent intent;
        // device.dfu chooses the screen: DfuActivity when it is set, DeviceActivity otherwise.
        if(device.dfu == false){
            intent = new Intent(ScanInfoActivity.this, DeviceActivity.class);
        }
        else {
            intent = new Intent(ScanInfoActivity.this, DfuActivity.class);
        }

        // The BluetoothDevice is Parcelable and travels as the extra named device.
        intent.putExtra("device", device.device);
        startActivity(intent);



        // Finishing removes the scan screen, so Back from the next screen does not return here.
        finish();
    }

    @Override
    public void onScanCancelled() {

    }

    public void onButtonScanInfoClick(View view){
        // On Android 12 and later each missing permission is requested on its own and the method
        // returns. When both are missing, two taps pass before the search can start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.BLUETOOTH_SCAN)) {
                    // Rationale case: denied before, so the reason is shown and it is asked again.
                    Toast.makeText(this, R.string.no_required_permission, Toast.LENGTH_SHORT).show();
                }
                // Requested in either case.
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN},
                        0);
                return;
            }
            else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.BLUETOOTH_CONNECT)) {
                    // Rationale case: denied before, so the reason is shown and it is asked again.
                    Toast.makeText(this, R.string.no_required_permission, Toast.LENGTH_SHORT).show();
                }
                // Requested in either case.
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                        0);
                return;
            }
        }

        if(checkLocationEnabled()){
            if(isBluetoothEnabled())
            {
                // Passing null stores no UUID, so the dialog's scan filter gets a null service
                // UUID.
                DeviceListDialogFragment dialogFragment = DeviceListDialogFragment.newInstance(null);
                dialogFragment.show(getSupportFragmentManager(), "scan_fragment");
            }
            else requestEnableBluetooth();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_info);
        setTitle("Поиск системы");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow closes this screen, and the call still goes on to the superclass.
        if(item.getItemId() == android.R.id.home)
            finish();


        return super.onOptionsItemSelected(item);
    }
}
