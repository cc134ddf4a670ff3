/*
 * Shows the signed-in user's remaining request allowances and opens the other screens. onCreate
 * binds the views and initialises AppState. When the device has Bluetooth LE, it also stores a
 * BleUartConnection in AppState; otherwise it closes. Each onResume sends a logged-out user to
 * FirstActivity, or shows the loading panel and requests mmGetPaymentsTotal with the saved token.
 * onResponse turns the reply into one of three panels: allowances, none, or error. The exit dialog
 * clears the session and returns to FirstActivity.
 */
package com.melmelin.magnummobile.auth;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.device.BleUartConnection;
import com.melmelin.magnummobile.device.DeviceActivity;
import com.melmelin.magnummobile.history.ListPaymentsActivity;
import com.melmelin.magnummobile.packages.ListPackagesActivity;
import com.melmelin.magnummobile.scanner.ScanInfoActivity;
import com.melmelin.magnummobile.supports.ListSupportsActivity;

import network.HttpRequestTask;
import common.AppState;

public class MainActivity extends AppCompatActivity implements HttpRequestTask.ResponseListener, BleUartConnection.UartListener {

    /**
     * State panels: package, no package, loading and error. Each path below that changes them
     * leaves exactly one of the four visible. The left and right blocks sit inside the package
     * panel.
     */
    private LinearLayout packageLayout, noPackageLayout, loadingLayout, errorLayout, leftLayout, rightLayout;
    private TextView leftCountView, leftTextView, leftDateView, rightCountView, rightTextView, rightDateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_main);

        packageLayout = findViewById(R.id.llPackeg);
        noPackageLayout = findViewById(R.id.llPackegNone);
        loadingLayout = findViewById(R.id.llPackegLoad);
        errorLayout = findViewById(R.id.llPackegError);
        leftLayout = findViewById(R.id.llPackegLeft);
        rightLayout = findViewById(R.id.llPackegRight);
        leftCountView = findViewById(R.id.tvLeftCount);
        leftTextView = findViewById(R.id.tvLeftText);
        leftDateView = findViewById(R.id.tvLeftDate);
        rightCountView = findViewById(R.id.tvRightCount);
        rightTextView = findViewById(R.id.tvRightText);
        rightDateView = findViewById(R.id.tvRightDate);

        AppState.init(this);
        // Check must features
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without Bluetooth LE the activity shows a toast and finishes, and the return skips
            // the UART setup, so AppState.uartConnection is not assigned here.
            Toast.makeText(this, R.string.no_ble, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // This activity is passed as the listener, so UART events come back through onUartEvent.
        AppState.uartConnection = new BleUartConnection(this);
    }

    @Override
    public void onUartEvent(BluetoothDevice device, byte[] message, String action, int status) {
        // Forwards each UART event unchanged to the DeviceActivity held in AppState; when none is
        // set, the event is dropped.
        if (AppState.deviceActivity != null) {
            AppState.deviceActivity.onUartEvent(device, message, action, status);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen, so the totals reload each time, for example after
        // the packages list closes. FirstActivity is started without finishing this activity.
        if (!AppState.loggedIn){
            startActivity(new Intent(MainActivity.this, FirstActivity.class));
        } else {
            packageLayout.setVisibility(View.GONE);
            noPackageLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            //Load limits from server
            new HttpRequestTask(MainActivity.this, "mmGetPaymentsTotal", "?token=" + AppState.token);
        }
    }

    @Override
    public void onResponse(String response, String method){
        // The error marker is tested first, so any reply containing "Error: " shows the error
        // panel even if it also has the totals tags. A reply with neither, or one for another
        // method, is shown in a toast with the error panel.
        if (response.contains("Error: ")) {
            AppState.logMessage(this.getApplicationContext(), "Error: ", response);
            packageLayout.setVisibility(View.GONE);
            noPackageLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        } else if ((response.contains("<AvalibleDayQuan>")) && (method.equals("mmGetPaymentsTotal"))) {
            int leftCnt = Integer.parseInt(AppState.extractTag(response, "<AvalibleDayQuan>", "</AvalibleDayQuan>"));
            leftCountView.setText(String.valueOf(leftCnt));
            // A count of 0 hides the left block, but its date is still set below.
            if (leftCnt == 0 ) { leftLayout.setVisibility(View.GONE); } else {
                leftLayout.setVisibility(View.VISIBLE);
                // Russian plural forms by the last digits: 1, 21, 31 take the first form, 2 to 4
                // and 22 to 24 the second, and the rest (5 to 20, 25 to 30, ...) the third.
                if (leftCnt % 10 == 1 && leftCnt % 100 != 11) {
                    // For example, 21 and 101 land here, while 11 and 111 fail the %100 test and
                    // reach the third form.
                    leftTextView.setText("день безлимитных заявок");
                } else if (leftCnt % 10 >= 2 && leftCnt % 10 <= 4 && (leftCnt % 100 < 12 || leftCnt % 100 > 14)) {
                    // 12 passes the 2 to 4 test on %10, but 12%100 is 12, inside 12 to 14, so it
                    // falls to the third form; 23 and 104 land here.
                    leftTextView.setText("дня безлимитных заявок");
                } else {
                    leftTextView.setText("дней безлимитных заявок");
                }
            }
            leftDateView.setText(AppState.extractTag(response, "<QuanExpiredDateStr>", "</QuanExpiredDateStr>"));
            int rightCnt = Integer.parseInt(AppState.extractTag(response, "<AvalibleQuan>", "</AvalibleQuan>"));
            rightCountView.setText(String.valueOf(rightCnt));
            // Unlike the left block, only exactly 1 gets the singular text; 21 shows the plural.
            if (rightCnt == 0 ) { rightLayout.setVisibility(View.GONE); } else {
                rightLayout.setVisibility(View.VISIBLE);
                if (rightCnt == 1) {
                    rightTextView.setText("доступная заявка");
                } else {
                    rightTextView.setText("доступных заявок");
                }
            }
            // The right block has no date, so any earlier text is cleared.
            rightDateView.setText("");
            // When both counts are 0, the no-package panel replaces the package panel.
            if ((rightCnt == 0)&&(leftCnt == 0)) {
                packageLayout.setVisibility(View.GONE);
                noPackageLayout.setVisibility(View.VISIBLE);
            } else {
                packageLayout.setVisibility(View.VISIBLE);
                noPackageLayout.setVisibility(View.GONE);
            }
            errorLayout.setVisibility(View.GONE);
        } else {
            Toast.makeText(this.getApplicationContext(), response, Toast.LENGTH_SHORT).show();
            packageLayout.setVisibility(View.GONE);
            noPackageLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
        // Every branch ends here, so the loading panel is hidden whatever the reply.
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Resets the login fields and the stored session, then opens FirstActivity and finishes, so
     * back navigation cannot return to this screen.
     */
    private void logout(DialogInterface dialog, int whichButton) {
        AppState.loggedIn = false;
        AppState.token = null;
        AppState.login = null;
        AppState.email = null;
        AppState.accountNo = null;
        AppState.clearSession(this);
        startActivity(new Intent(MainActivity.this, FirstActivity.class));
        finish();
    }

    /**
     * Cancel button handler; AlertDialog dismisses itself on a button click, so nothing more is
     * needed.
     */
    private static void ignoreDialog(DialogInterface dialog, int whichButton) {
        //Ignore
    }

    // *** EVENT HANDLERS ***
    public void onButtonDefClick(View view){
        // AppState.scanAllowed is cleared before ScanInfoActivity opens.
        AppState.scanAllowed = false;
        startActivity(new Intent(MainActivity.this, ScanInfoActivity.class));
    }

    /**
     * Retry after a failed load: the same panel switch and request as onResume, without the login
     * check.
     */
    public void onButtonErrorClick(View view){
        packageLayout.setVisibility(View.GONE);
        noPackageLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        //Load limits from server
        new HttpRequestTask(MainActivity.this, "mmGetPaymentsTotal", "?token=" + AppState.token);
    }

    public void onButtonExitClick(View view){
        new AlertDialog.Builder(MainActivity.this)
                .setMessage("Выйти из аккаунта?")
                .setPositiveButton("Да", (dialog, which) -> MainActivity.this.logout(dialog, which))
                .setNegativeButton("Отмена", (dialog, which) -> MainActivity.ignoreDialog(dialog, which))
                .show();
    }

    public void onButtonInstructionClick(View view){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://manual.example/instructions/")));
    }

    /**
     * The list buttons only start their screens; this activity stays underneath and reloads the
     * totals in onResume.
     */
    public void onButtonPackageClick(View view){
        startActivity(new Intent(MainActivity.this, ListPackagesActivity.class));
    }

    public void onButtonPaymentsClick(View view){
        startActivity(new Intent(MainActivity.this, ListPaymentsActivity.class));
    }

    public void onButtonSupportsClick(View view){
        startActivity(new Intent(MainActivity.this, ListSupportsActivity.class));
    }

}
