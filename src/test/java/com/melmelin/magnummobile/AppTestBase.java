/*
 * Base for Robolectric tests: before each test it starts a local server, points both server URLs
 * at it and resets every AppState static to its declared initial value, and after each test it
 * stops the server. waitFor drives the main looper so AsyncTask results reach their listeners, and
 * find searches a view tree by type.
 */
package com.melmelin.magnummobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.melmelin.magnummobile.device.DeviceStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import common.AppState;
import server.VendorServer;

/**
 * Starts the vendor server's stand-in for each test, points the app at it and gives every test
 * the fresh process state that the app's statics would have.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected VendorServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new VendorServer();
        server.start();
        // Both roots go to the local server, so API, stats and download requests all reach it.
        AppState.serverUrl = server.url();
        AppState.statsUrl = server.url();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Every device has an ANDROID_ID (Robolectric's has none); the screens send it with the token check.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c3f8a1e9b2d4706");
        // Statics survive from one test to the next, so each is reset by hand to match its
        // declaration; a static added to AppState needs a line here too.
        AppState.token = AppState.login = AppState.email = AppState.accountNo = null;
        AppState.loggedIn = AppState.loggedOut = AppState.scanAllowed = AppState.connected = false;
        AppState.sessionPending = AppState.suppressTcpRequest = false;
        AppState.deviceName = AppState.deviceUid = null;
        AppState.host = "-1";
        AppState.port = -1;
        AppState.savedPin = "0000";
        AppState.firmwareVersion = 0;
        AppState.requestId = AppState.serviceId = AppState.paymentId = 0;
        AppState.deviceStatus = new DeviceStatus();
        AppState.uartConnection = null;
        AppState.deviceActivity = null;
        AppState.savedDevices.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Points the app at a page that is neither a list nor an error (the stand-in's payment page), as a proxy's page would answer. */
    protected void serverAnswersAPage() {
        // HttpRequestTask appends method and query, so method mmGetPayments with query ?token=t
        // requests url() + "pay?page=mmGetPayments?token=t", and every method lands on the pay
        // page.
        AppState.serverUrl = server.url() + "pay?page=";
    }

    /** Runs the main looper until the condition holds (background requests finish meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 seconds of wall time; each pass idles the main looper first, so
        // posted results run before the condition is checked.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in 10 s");
            try {
                // The short sleep gives background threads time to finish between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first view of that type in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, checking a view before its children, so the view passed in wins if it
        // matches.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
