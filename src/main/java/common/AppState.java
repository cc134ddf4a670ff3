/*
 * Holds process-wide static state that every screen shares: the session fields, the chosen device
 * and its connection, ids handed from one screen to the next, and remembered device names. init
 * loads the session and saved names from two SharedPreferences files; saveUserInfo, clearSession
 * and saveName write them back. extractTag and stripTag read fields out of tag-delimited text
 * replies by plain string search, without an XML parser.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.melmelin.magnummobile.device.BleUartConnection;
import com.melmelin.magnummobile.device.DeviceActivity;
import com.melmelin.magnummobile.device.DeviceStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;

/**
 * The app's shared state: the session, the chosen device and its connection, and the helpers the
 * screens use to read server replies.
 */
public class AppState {

    // Root of the vendor's API and of the stats/download server; a run or test may point them elsewhere.
    public static String serverUrl = "https://api.vendor.example/";
    public static String statsUrl = "https://stats.vendor.example/";

    private static final String SESSION_PREFS = "session";
    private static final String DEVICE_PREFS = "devices";

    /**
     * Loaded by init and written by saveUserInfo; null until a session has been stored.
     */
    public static String token, login, email, accountNo;
    public static boolean loggedIn, loggedOut, scanAllowed, connected, sessionPending, suppressTcpRequest;

    public static String deviceName, deviceUid;
    /**
     * host "-1" and port -1 stay until a session port is assigned; the session test expects port
     * still -1 after a refused session.
     */
    public static String host = "-1";
    public static int port = -1;
    public static String savedPin = "0000";
    public static int firmwareVersion;

    /**
     * Ids handed between screens through statics, e.g. PaymentAdapter sets paymentId before
     * starting ListHistoryActivity.
     */
    public static int requestId, serviceId, paymentId;

    public static DeviceStatus deviceStatus = new DeviceStatus();
    public static BleUartConnection uartConnection;
    public static DeviceActivity deviceActivity;

    /**
     * Address-to-name pairs mirrored from the device preferences; renameDevice edits them in
     * memory and saveName persists them.
     */
    public static ArrayList<SavedDevice> savedDevices = new ArrayList<>();

    public static class SavedDevice {
        public String address;
        public String name;

        SavedDevice(String address, String name) {
            this.address = address;
            this.name = name;
        }
    }

    public static void init(Context context) {
        SharedPreferences session = context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
        token = session.getString("token", null);
        login = session.getString("login", null);
        email = session.getString("email", null);
        accountNo = session.getString("accountNo", null);

        // Cleared first so a second init does not duplicate every saved device.
        savedDevices.clear();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
            // Each preference key is a device address and its value the name; String.valueOf turns
            // a non-string value into its text instead of failing.
            savedDevices.add(new SavedDevice(entry.getKey(), String.valueOf(entry.getValue())));
        }
    }

    /**
     * Only a user info reply (it carries a Login tag) is taken; its fields are stored with the
     * current token.
     */
    public static boolean saveUserInfo(String reply, Context context) {
        if (!reply.contains("<Login>"))
            return false;
        login = extractTag(reply, "<Login>", "</Login>");
        email = extractTag(reply, "<Email>", "</Email>");
        accountNo = extractTag(reply, "<AccountNo>", "</AccountNo>");
        // apply writes asynchronously, but the statics above are already updated, so readers see
        // the new values at once.
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit()
                .putString("token", token)
                .putString("login", login)
                .putString("email", email)
                .putString("accountNo", accountNo)
                .apply();
        return true;
    }

    public static void clearSession(Context context) {
        // Only the stored copy is cleared; token, login and the other statics keep their values in
        // memory.
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static String deviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String hashPassword(String password) {
        try {
            // Each digest byte is masked to 0..255 and written as two lowercase hex digits, so the
            // 32-byte SHA-256 digest always gives 64 characters; byte -1 becomes ff.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash)
                hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String encode(String text) {
        try {
            // Form encoding: a space becomes + and reserved characters become %XX of their UTF-8
            // bytes, so "a b&c" gives "a+b%26c".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The text between the first start and the next end after it; "" when start is absent.
     */
    public static String extractTag(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0)
            return "";
        from += start.length();
        int to = text.indexOf(end, from);
        // Example: text "<A>1</A><A>2</A>" with "<A>" and "</A>" gives "1"; with no end after the
        // start, the rest of the text is returned.
        return to < 0 ? text.substring(from) : text.substring(from, to);
    }

    /**
     * The text after the first tag, so the next extractTag reads that item's fields.
     */
    public static String stripTag(String text, String tag) {
        int from = text.indexOf(tag);
        // Returns text unchanged when tag is absent, so a loop that relies on the text shrinking
        // needs its own end test.
        return from < 0 ? text : text.substring(from + tag.length());
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String title, String reply) {
        // title is also the start marker: with title "OK: " and reply "<R>OK: done</R>" the toast
        // reads "OK: done"; when title is not in reply, only title is shown.
        showMessage(context, title + extractTag(reply, title, "</"));
    }

    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void logMessage(Context context, String title, String reply) {
        Log.i(context.getPackageName(), title + extractTag(reply, title, "</"));
    }

    public static int toUnsigned(byte data) {
        return data & 0xFF;
    }

    public static String byteToHex(byte data) {
        return String.format("%02X", data & 0xFF);
    }

    public static void renameDevice(String name, String address) {
        // Only the first entry with that address is renamed; an unknown address is appended, and
        // nothing is persisted until saveName.
        for (SavedDevice device : savedDevices) {
            if (device.address.equals(address)) {
                device.name = name;
                return;
            }
        }
        savedDevices.add(new SavedDevice(address, name));
    }

    public static void saveName(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE).edit();
        // Keys are written or overwritten but never removed, so an entry dropped from the list
        // stays in the preferences.
        for (SavedDevice device : savedDevices)
            editor.putString(device.address, device.name);
        editor.apply();
    }
}
