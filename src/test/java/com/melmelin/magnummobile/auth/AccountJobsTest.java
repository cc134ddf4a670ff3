/*
 * Drives the registration, activation, login, password restore, stored-session and logout flows
 * through the real activities, using Robolectric. A shared server object records calls and holds
 * accounts, codes and payments. Each test clicks views, then polls with waitFor until a visible
 * change or a queued activity shows the request has finished. It then checks toasts, the static
 * AppState fields and the server's call counts. Started screens are taken from the shadow's intent
 * queue, one at a time.
 */
package com.melmelin.magnummobile.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melmelin.magnummobile.AppTestBase;
import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.scanner.ScanInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;

import common.AppState;

/** The account jobs of issue 4 (and issue 3's first start) through the app's own screens. */
public class AccountJobsTest extends AppTestBase {

    /**
     * The account email shared by every test; the server looks accounts up by it.
     */
    private static final String EMAIL = "ivan@mail.example";
    /**
     * Appending "x" to this password gives the mismatched repeat used in register().
     */
    private static final String PASS = "secret1";

    @Test
    public void mainActivityNotLoggedInStartsFirstActivity() {
        // No token is stored and AppState is not logged in, so the screen sends the user straight
        // to FirstActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertStarted(main, FirstActivity.class);
    }

    @Test
    public void register() {
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        type(reg, R.id.etEmail, EMAIL);
        type(reg, R.id.etAccountNo, "4711");
        type(reg, R.id.etPass, PASS);
        // The repeat field differs by one character, so the client should refuse the form before
        // any request is made.
        type(reg, R.id.etPass2, PASS + "x");
        reg.findViewById(R.id.btnNext).performClick();
        assertEquals("Пароли не совпадают", ShadowToast.getTextOfLatestToast());
        // A zero count proves the mismatch was caught on the device, with no request sent.
        assertEquals(0, server.calls("mmRegistration"));

        type(reg, R.id.etPass2, PASS);
        reg.findViewById(R.id.btnNext).performClick();
        // peekNextStartedActivity leaves the intent queued, so assertStarted can still take it
        // afterwards.
        waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        assertStarted(reg, CodeActivity.class);
        assertEquals(EMAIL, AppState.email);
        // After a successful registration the server holds an activation code for the email;
        // activate() later types that code in.
        assertNotNull(server.activationCode(EMAIL));
        assertTrue(reg.isFinishing());
    }

    @Test
    public void activate() {
        // The last argument false creates the account unactivated, so a code is still needed.
        server.addAccount(EMAIL, PASS, "4711", false);
        // Sets the email that RegActivity would normally have left behind, because CodeActivity is
        // built directly here.
        AppState.email = EMAIL;
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class).setup().get();
        code.findViewById(R.id.btnNext).performClick();
        assertEquals("Введите код", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.calls("mmActivation"));

        code.findViewById(R.id.tvSendCode).performClick();
        // The Next button becoming visible again marks the end of the resend request.
        waitFor(() -> code.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        assertEquals(1, server.calls("mmRepeatCode"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("OK: "));

        // The code is read back from the server, so the test never needs to know how codes are
        // generated.
        type(code, R.id.etCode, server.activationCode(EMAIL));
        code.findViewById(R.id.btnNext).performClick();
        waitFor(() -> shadowOf(code).peekNextStartedActivity() != null);
        assertStarted(code, ScanInfoActivity.class);
        // Activation is followed by exactly one token check, which fills login and accountNo in
        // AppState.
        assertEquals(1, server.calls("mmCheckToken"));
        assertTrue(AppState.loggedIn);
        assertEquals(EMAIL, AppState.login);
        assertEquals("4711", AppState.accountNo);
    }

    @Test
    public void logIn() {
        server.addAccount(EMAIL, PASS, "4711", true);
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        first.findViewById(R.id.btnLogin).performClick();
        LoginActivity login = startNext(first, LoginActivity.class);

        type(login, R.id.etLogin, EMAIL);
        type(login, R.id.etPass, "wrong");
        login.findViewById(R.id.btnLogNext).performClick();
        // The button coming back marks the end of the failed request; the progress bar must be
        // GONE again by then.
        waitFor(() -> login.findViewById(R.id.btnLogNext).getVisibility() == View.VISIBLE);
        // The toast shows the server's error text behind an "Error: " prefix.
        assertEquals("Error: Неверный логин или пароль", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.pbLogNext).getVisibility());

        type(login, R.id.etPass, PASS);
        login.findViewById(R.id.btnLogNext).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertStarted(login, ScanInfoActivity.class);
        // A login with an activated account fetches the user info exactly once.
        assertEquals(1, server.calls("mmGetUserInfo"));
        assertTrue(AppState.loggedIn);
        assertEquals(EMAIL, AppState.login);

        // An account still waiting for its code goes to code entry with the typed login kept.
        server.addAccount("petr@mail.example", PASS, "", false);
        // A fresh LoginActivity is used so that the first screen's intent queue plays no part.
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(second, R.id.etLogin, "petr@mail.example");
        type(second, R.id.etPass, PASS);
        second.findViewById(R.id.btnLogNext).performClick();
        waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        assertStarted(second, CodeActivity.class);
        assertEquals("petr@mail.example", AppState.email);
    }

    @Test
    public void restorePassword() {
        server.addAccount(EMAIL, PASS, "4711", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The link is found by its visible text because the test uses no view id for it.
        byText(login, "Забыли пароль?").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The restore dialog's first EditText takes the email.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(EMAIL);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> login.findViewById(R.id.btnLogNext).getVisibility() == View.VISIBLE);
        assertEquals("OK: Временный пароль отправлен на " + EMAIL, ShadowToast.getTextOfLatestToast());

        type(login, R.id.etLogin, EMAIL);
        // The temporary password the server issued is used as the login password.
        type(login, R.id.etPass, server.temporaryPassword(EMAIL));
        login.findViewById(R.id.btnLogNext).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // A temporary-password login shows the new token in a toast before it moves on to
        // ScanInfoActivity.
        assertEquals("TokenNewPass: " + AppState.token, ShadowToast.getTextOfLatestToast());
        assertStarted(login, ScanInfoActivity.class);
        assertTrue(AppState.loggedIn);
    }

    @Test
    public void stayLoggedIn() {
        server.addAccount(EMAIL, PASS, "4711", true);
        // The token is issued by the server and stored, so MainActivity starts with a session the
        // server knows.
        storeToken(server.issueToken(EMAIL));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FirstActivity first = startNext(main, FirstActivity.class);
        // While the stored token is being checked, FirstActivity hides its login button.
        assertEquals(View.GONE, first.findViewById(R.id.btnLogin).getVisibility());
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        assertTrue(AppState.loggedIn);
        assertTrue(first.isFinishing());
        // A valid token sends FirstActivity back to MainActivity, which loads the packages; with
        // no payments that ends on the "none" panel.
        MainActivity again = startNext(first, MainActivity.class);
        waitFor(() -> again.findViewById(R.id.llPackegLoad).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, again.findViewById(R.id.llPackegNone).getVisibility());

        // A token the server does not know: the login and register buttons come back.
        storeToken("0123456789abcdef0123456789abcdef");
        // The in-memory session is cleared so that only the stored token decides what happens.
        AppState.token = null;
        AppState.loggedIn = false;
        FirstActivity unknown = startNext(Robolectric.buildActivity(MainActivity.class).setup().get(), FirstActivity.class);
        waitFor(() -> unknown.findViewById(R.id.btnLogin).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.btnReg).getVisibility());
        assertEquals("Error: Токен не найден", ShadowToast.getTextOfLatestToast());
        // A rejected token starts no screen; the user stays on FirstActivity with both buttons
        // back.
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }

    @Test
    public void limits() throws Exception {
        server.addAccount(EMAIL, PASS, "4711", true);
        storeToken(server.issueToken(EMAIL));
        AppState.loggedIn = true;
        // The controller is kept so that reload() can pause and resume this same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitLoaded(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llPackegNone).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llPackeg).getVisibility());

        // Payment kind 1 adds one request, so the right half shows 1 and the left half stays
        // hidden.
        server.markPaid(server.addPayment(EMAIL, 1));   // one request
        reload(controller);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llPackeg).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llPackegNone).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llPackegLeft).getVisibility());
        assertHalf(main, R.id.tvRightCount, R.id.tvRightText, "1", "доступная заявка");

        // Kind 4 adds one day, which makes the left half appear with a count of 1.
        server.markPaid(server.addPayment(EMAIL, 4));   // one day
        reload(controller);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llPackegLeft).getVisibility());
        assertHalf(main, R.id.tvLeftCount, R.id.tvLeftText, "1", "день безлимитных заявок");

        // Three more days and three more requests give 1+3 = 4 days and 1+3 = 4 requests, and both
        // words change to their forms for 4.
        server.markPaid(server.addPayment(EMAIL, 5));   // three days
        server.markPaid(server.addPayment(EMAIL, 2));   // three requests
        reload(controller);
        assertHalf(main, R.id.tvLeftCount, R.id.tvLeftText, "4", "дня безлимитных заявок");
        assertHalf(main, R.id.tvRightCount, R.id.tvRightText, "4", "доступных заявок");

        // Thirty more days give 4+30 = 34 days.
        server.markPaid(server.addPayment(EMAIL, 6));   // thirty days
        reload(controller);
        assertHalf(main, R.id.tvLeftCount, R.id.tvLeftText, "34", "дня безлимитных заявок");

        // The server cannot be reached: the error panel; once it can, retry loads the limits.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppState.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        reload(controller);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llPackegError).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llPackeg).getVisibility());
        // The real server address is restored before the retry, so the retry can succeed.
        AppState.serverUrl = server.url();
        byText(main, "Повторить").performClick();
        // Retry shows the loading panel straight away, before the request has finished.
        assertEquals(View.VISIBLE, main.findViewById(R.id.llPackegLoad).getVisibility());
        waitLoaded(main);
        assertEquals(View.GONE, main.findViewById(R.id.llPackegError).getVisibility());
        // The numbers after recovery match those before the failure, because nothing is lost when
        // a load fails.
        assertHalf(main, R.id.tvLeftCount, R.id.tvLeftText, "34", "дня безлимитных заявок");
    }

    @Test
    public void logOut() {
        server.addAccount(EMAIL, PASS, "4711", true);
        storeToken(server.issueToken(EMAIL));
        AppState.loggedIn = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitLoaded(main);
        byText(main, "Выход").performClick();
        // The exit confirmation is the latest dialog; its positive button logs out.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.isFinishing());
        assertStarted(main, FirstActivity.class);

        // A fresh process finds no stored session.
        AppState.token = AppState.login = AppState.email = AppState.accountNo = null;
        AppState.loggedIn = false;
        AppState.init(app);
        assertNull(AppState.token);
        assertNull(AppState.login);
    }

    // *** helpers ***

    private void storeToken(String token) {
        // commit() writes synchronously, so the screen built next reads the token from the
        // "session" preferences.
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    /**
     * Sets the text directly, with no key events, which is enough for screens that read the field
     * when a button is clicked.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * The test relies on the screen loading its limits again on resume; pausing first makes resume
     * run once more.
     */
    private static void reload(ActivityController<MainActivity> controller) {
        controller.pause().resume();
        waitLoaded(controller.get());
    }

    /**
     * The loading panel turns GONE after both success and failure, so callers then check which
     * panel is showing.
     */
    private static void waitLoaded(MainActivity main) {
        waitFor(() -> main.findViewById(R.id.llPackegLoad).getVisibility() == View.GONE);
    }

    /**
     * Checks one half of the limits panel: the number and the word that goes with it.
     */
    private static void assertHalf(Activity activity, int countId, int textId, String count, String text) {
        assertEquals(count, ((TextView) activity.findViewById(countId)).getText().toString());
        assertEquals(text, ((TextView) activity.findViewById(textId)).getText().toString());
    }

    /**
     * Consumes the queued intent; a second call would see the next intent, or null.
     */
    private static void assertStarted(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /**
     * Builds the started screen with the intent it was actually given, so any extras reach it.
     */
    private static <T extends Activity> T startNext(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * findViewsWithText matches text that contains the given string, ignoring case, and get(0)
     * throws if nothing matches.
     */
    private static View byText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

}
