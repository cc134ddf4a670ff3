/*
 * Drives the list screens end to end against the local server: payments and their history, the
 * package list and offer, the support list with its summary, the new request form, and starting a
 * remote session for a request in work. Each test seeds the server through helper calls, builds
 * activities with Robolectric and waits on the main looper for replies before asserting. Most
 * tests reload a screen with pause then resume, and several send every request to a non-list page
 * to check that earlier rows stay.
 */
package com.melmelin.magnummobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelin.magnummobile.auth.LoginActivity;
import com.melmelin.magnummobile.auth.PersonActivity;
import com.melmelin.magnummobile.auth.RegShopActivity;
import com.melmelin.magnummobile.device.DeviceStatus;
import com.melmelin.magnummobile.history.ListHistoryActivity;
import com.melmelin.magnummobile.history.ListPaymentsActivity;
import com.melmelin.magnummobile.packages.ListPackagesActivity;
import com.melmelin.magnummobile.packages.OfferActivity;
import com.melmelin.magnummobile.scanner.ScanInfoActivity;
import com.melmelin.magnummobile.supports.ListSupportsActivity;
import com.melmelin.magnummobile.supports.ListSupportsAddActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import common.AppState;

/** The list jobs of issue 5: payments and history, packages, offer, support requests and their sessions. */
public class ListJobsTest extends AppTestBase {
    private static final String EMAIL = "user@example.com";
    /**
     * Expected as the toast text when serverAnswersAPage is on, so it must match the page the
     * server returns.
     */
    private static final String PAGE = "<html><body>Платёж не найден</body></html>";

    private void logIn() {
        // The token is issued by the server directly, so no test passes through the login screen.
        server.addAccount(EMAIL, "secret", "A-1", true);
        AppState.token = server.issueToken(EMAIL);
        AppState.loggedIn = true;
    }

    private int paid(int serviceId) {
        int id = server.addPayment(EMAIL, serviceId);
        // A payment counts only once marked paid; the id is returned for tests that check which
        // payment a screen chose.
        server.markPaid(id);
        return id;
    }

    /** Waits until the screen shows its list, then binds the row at position through the screen's adapter. */
    private static View row(Activity a, int position) {
        ListView list = a.findViewById(R.id.lvItems);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // A null convertView makes the adapter inflate and bind a fresh row each time, so the
        // returned view is not the one on screen; clicks on it still run the adapter's listeners.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity a, Class<?> screen) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, so each call checks the next start
        // in order.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void toast(String text) {
        // Compares only the latest toast, so an expected toast hidden by a later one makes this
        // time out.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void paymentsListOpensTheHistoryOfOnePayment() {
        logIn();
        paid(1);
        server.addRequest(EMAIL, "Первая заявка");
        int second = paid(2);
        server.addRequest(EMAIL, "Вторая заявка");
        Activity payments = Robolectric.buildActivity(ListPaymentsActivity.class).setup().get();
        // Payments are listed in the order added, so position 1 is the second payment, for service
        // 2.
        View r = row(payments, 1);
        assertEquals("Пакет «3 настройки»", text(r, R.id.tvName));
        // The date shows as day.month.year hours:minutes, each field zero-padded.
        assertTrue(text(r, R.id.tvDate).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        assertEquals("4000 руб.", text(r, R.id.tvPriceRUR));
        r.findViewById(R.id.btnOpen).performClick();
        assertEquals(second, AppState.paymentId);
        // The history screen is built from the intent the click started, so it runs as it would
        // after the click.
        ActivityController<ListHistoryActivity> c = Robolectric.buildActivity(ListHistoryActivity.class, started(payments, ListHistoryActivity.class)).setup();
        Activity history = c.get();
        View h = row(history, 0);
        // One row only: the request added before the second payment is not in its history.
        assertEquals(1, ((ListView) history.findViewById(R.id.lvItems)).getAdapter().getCount());
        assertEquals("Вторая заявка", text(h, R.id.tvTheme));
        assertEquals("Открыта", text(h, R.id.tvStatus));

        // A reload answered by a page that is no list leaves the earlier list on screen.
        serverAnswersAPage();
        // The test relies on resume making the screen request its list again.
        c.pause().resume();
        toast(PAGE);
        assertEquals(View.VISIBLE, history.findViewById(R.id.lvItems).getVisibility());
        AppState.serverUrl = server.url();

        // An unknown token sends the user to the login screen, not to scanning.
        AppState.token = "unknown";
        Activity again = Robolectric.buildActivity(ListPaymentsActivity.class).setup().get();
        // The default true makes the assertion fail unless the extra is present and false.
        assertFalse(started(again, LoginActivity.class).getBooleanExtra("OnScan", true));
        toast("Error: Токен не найден");
    }

    @Test
    public void packagesListActiveThenCatalogue() {
        logIn();
        ActivityController<ListPackagesActivity> c = Robolectric.buildActivity(ListPackagesActivity.class).setup();
        Activity packages = c.get();
        // Rows 0 to 2 are a caption, a hint and another caption; row 3 is not checked and row 4 is
        // the offer for service 2.
        assertEquals("У Вас ещё нет приобретённых услуг", text(row(packages, 0), R.id.tvCaption));
        assertTrue(text(row(packages, 1), R.id.tvCaption).startsWith("Чтобы оформить заявку"));
        assertEquals("Доступные к покупке пакеты", text(row(packages, 2), R.id.tvCaption));
        View offer = row(packages, 4);
        assertEquals("Пакет «3 настройки»", text(offer, R.id.tvName));
        assertEquals("+3", text(offer, R.id.tvCount));
        assertEquals("настройки", text(offer, R.id.tvCountText));
        assertEquals("4000 руб.", text(offer, R.id.tvPriceRUR));
        offer.findViewById(R.id.btnOpen).performClick();
        // The click hands the chosen service to OfferActivity through AppState.serviceId.
        assertEquals(2, AppState.serviceId);
        started(packages, OfferActivity.class);

        paid(5);
        c.pause().resume();
        // After paying for service 5 the first stage shows active packages instead of the empty
        // caption.
        assertEquals("Активные пакеты", text(row(packages, 0), R.id.tvCaption));
        View self = row(packages, 1);
        // llSelf is visible on this row, with the package name and count of service 5.
        assertEquals(View.VISIBLE, self.findViewById(R.id.llSelf).getVisibility());
        assertEquals("Безлимит на 3 дня", text(self, R.id.tvSelfName));
        assertEquals("3", text(self, R.id.tvSelfCount));
        assertEquals("Доступные к покупке пакеты", text(row(packages, 2), R.id.tvCaption));

        // A catalogue answered by a page that is no list leaves the first stage's rows on screen.
        serverAnswersAPage();
        c.pause().resume();
        // With every request answered by the page, row 0 is expected to hold the no-purchase
        // caption again.
        assertEquals("У Вас ещё нет приобретённых услуг", text(row(packages, 0), R.id.tvCaption));
    }

    @Test
    public void offerOpensThePaymentPageAndLeavesItUnpaid() throws Exception {
        logIn();
        // The payment total is read outside the app before and after, to show that opening the
        // payment page records no payment.
        String total = fetch("mmGetPaymentsTotal?token=" + AppState.token);
        AppState.serviceId = 3;
        Activity offer = Robolectric.buildActivity(OfferActivity.class).setup().get();
        TextView text = offer.findViewById(R.id.tvText);
        waitFor(() -> text.getText().length() > 0);
        assertTrue(text.getText().toString().startsWith("Договор-оферта"));
        // No < in the text means the screen shows the offer without its markup.
        assertFalse(text.getText().toString().contains("<"));
        offer.findViewById(R.id.btnOK).performClick();
        // The offer's reload answers first: the button stays hidden while the payment is pending.
        ((OfferActivity) offer).onResponse(fetch("mmGetOfferFile?token=" + AppState.token), "mmGetOfferFile");
        assertEquals(View.GONE, offer.findViewById(R.id.btnOK).getVisibility());
        waitFor(() -> shadowOf(offer).peekNextStartedActivity() != null);
        Intent pay = shadowOf(offer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // The first payment created on this test's fresh server has id 1, hence pay?id=1.
        assertEquals(server.url() + "pay?id=1", pay.getDataString());
        // Once the payment page is opened the button is shown again.
        assertEquals(View.VISIBLE, offer.findViewById(R.id.btnOK).getVisibility());
        assertEquals(total, fetch("mmGetPaymentsTotal?token=" + AppState.token));
    }

    private String fetch(String path) throws Exception {
        // Reads the raw server reply with plain java.net, outside any activity and the main
        // looper.
        try (InputStream in = new URL(server.url() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void supportListSummaryCaptionAndStates() {
        logIn();
        ActivityController<ListSupportsActivity> c = Robolectric.buildActivity(ListSupportsActivity.class).setup();
        Activity list = c.get();
        View buy = row(list, 0);
        // With nothing paid, row 0 offers to buy settings and its button leads to the package
        // list.
        assertTrue(text(buy, R.id.tvTop).startsWith("Нужна помощь"));
        assertEquals("Приобрести настройки", text(buy, R.id.btnNew));
        buy.findViewById(R.id.btnNew).performClick();
        started(list, ListPackagesActivity.class);

        paid(1);
        int first = server.addRequest(EMAIL, "Первая");   // uses up the only paid setting
        paid(2);
        int second = server.addRequest(EMAIL, "Вторая");
        server.addRequest(EMAIL, "Третья");
        server.setRequestState(second, "В работе");
        server.setRequestState(first, "Закрыта");
        c.pause().resume();
        View add = row(list, 0);
        // Service 1 gives one setting, used by the first request; service 2 gives three (the +3
        // row), of which the second and third requests use two, leaving 1.
        assertEquals("Вам доступно настроек: 1", text(add, R.id.tvTop));
        assertEquals("Оставить заявку", text(add, R.id.btnNew));
        add.findViewById(R.id.btnNew).performClick();
        started(list, ListSupportsAddActivity.class);
        // Row 1 is the caption above the requests; rows 2 to 4 list them newest first.
        assertEquals("Заявки в работе", text(row(list, 1), R.id.tvMid));
        // Each state has its own colour, and only the request in work gets a visible open button.
        assertRequest(row(list, 2), "Третья", "#2A8FAD", View.GONE);
        assertRequest(row(list, 3), "Вторая", "#00B963", View.VISIBLE);
        assertRequest(row(list, 4), "Первая", "#D81B60", View.GONE);
    }

    private static void assertRequest(View r, String subject, String colour, int openButton) {
        assertEquals(subject, text(r, R.id.tvTheme));
        // Color.parseColor gives the same int that getCurrentTextColor returns, so the check is
        // exact.
        assertEquals(Color.parseColor(colour), ((TextView) r.findViewById(R.id.tvStatus)).getCurrentTextColor());
        assertEquals(openButton, r.findViewById(R.id.btnOpen).getVisibility());
    }

    @Test
    public void newRequestChecksFieldsAndDates() throws Exception {
        logIn();
        paid(2);
        ActivityController<ListSupportsActivity> c = Robolectric.buildActivity(ListSupportsActivity.class).setup();
        Activity add = Robolectric.buildActivity(ListSupportsAddActivity.class).setup().get();
        View send = add.findViewById(R.id.btnNext);
        // Clicking with empty fields checks the theme first, then the phone, one toast at a time.
        send.performClick();
        toast("Введите тему проблемы");
        ((EditText) add.findViewById(R.id.etTheme)).setText("Не ловит метки");
        send.performClick();
        toast("Введите свой номер телефона");
        // No mmNewRequest call reaches the server while a required field is empty.
        assertEquals(0, server.calls("mmNewRequest"));
        ((EditText) add.findViewById(R.id.etPhone)).setText("9001234567");
        ((EditText) add.findViewById(R.id.etFIO)).setText("Иван Петров");
        ((EditText) add.findViewById(R.id.etMessage)).setText("Антенна у входа молчит");

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(add, day);
        // Calendar months start at 0, hence +1; the field has no zero padding, so day 5 of month
        // index 2 reads 5.3 followed by the year.
        String date = day.get(Calendar.DAY_OF_MONTH) + "." + (day.get(Calendar.MONTH) + 1) + "." + day.get(Calendar.YEAR);
        assertEquals(date, text(add, R.id.etDate));
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(add, past);
        // A past date brings up a dialog whose android.R.id.message view holds the refusal.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Нельзя выбрать прошлую дату", message.getText().toString());
        // The refused pick leaves the date field at tomorrow.
        assertEquals(date, text(add, R.id.etDate));
        add.findViewById(R.id.etTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time field shows hours and minutes zero-padded, 10 and 5 giving 10:05.
        waitFor(() -> "10:05".equals(text(add, R.id.etTime)));

        send.performClick();
        toast("OK: Заявка №1 принята");
        // A successful send finishes the form.
        assertTrue(add.isFinishing());
        c.pause().resume();
        // Row 2 is the first request row after the summary and caption, and the new request is the
        // newest.
        View r = row(c.get(), 2);
        assertEquals("Не ловит метки", text(r, R.id.tvTheme));
        assertEquals("Антенна у входа молчит", text(r, R.id.tvBody));
        // The request is for the date the field shows, not the rejected one.
        Calendar sent = Calendar.getInstance();
        // RequiredTime is read as milliseconds; removing the zone's raw offset expects the app to
        // have added it, and leaves the instant whose local day is compared.
        sent.setTimeInMillis(Long.parseLong(AppState.extractTag(fetch("mmGetRequests?token=" + AppState.token), "<RequiredTime>", "</RequiredTime>"))
                - sent.getTimeZone().getRawOffset());
        assertEquals(day.get(Calendar.DAY_OF_MONTH), sent.get(Calendar.DAY_OF_MONTH));
    }

    private static void pickDate(Activity add, Calendar day) {
        add.findViewById(R.id.etDate).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based like Calendar's, so the Calendar fields pass
        // straight through.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close so the chosen date has reached the field before the caller
        // reads it.
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void sessionForARequestInWork() {
        logIn();
        paid(6);
        int id = server.addRequest(EMAIL, "Настройка");
        server.setRequestState(id, "В работе");
        Activity list = Robolectric.buildActivity(ListSupportsActivity.class).setup().get();
        // Row 2 holds the request; its open button starts a session only when a device is
        // connected.
        row(list, 2).findViewById(R.id.btnOpen).performClick();
        toast("Для удаленной настройки требуется подключиться к устройтсву");
        // Without a device the screen records the pending session and request id in AppState and
        // sends the user to scanning.
        assertTrue(AppState.sessionPending);
        assertEquals(id, AppState.requestId);
        started(list, ScanInfoActivity.class);

        // The device screen has chosen a device and read its first status packet.
        AppState.connected = true;
        AppState.deviceUid = "11:22:33:44:55:66";
        AppState.deviceStatus.protocol = DeviceStatus.ProtocolVersion.Magnum30;
        server.setRequestState(id, "Закрыта");   // closed meanwhile: the server refuses, the list stays
        row(list, 2).findViewById(R.id.btnOpen).performClick();
        toast("Error: Заявка не в работе");
        // A refused session leaves port at its initial -1.
        assertEquals(-1, AppState.port);
        assertFalse(list.isFinishing());

        server.setRequestState(id, "В работе");
        row(list, 2).findViewById(R.id.btnOpen).performClick();
        toast("Порт открыт: " + server.sessionPort());
        assertEquals("127.0.0.1", AppState.host);
        assertEquals(server.sessionPort(), AppState.port);
        // A granted session stores the host and port and closes the list.
        assertTrue(list.isFinishing());

        AppState.deviceStatus.protocol = DeviceStatus.ProtocolVersion.Old;
        Activity old = Robolectric.buildActivity(ListSupportsActivity.class).setup().get();
        row(old, 2).findViewById(R.id.btnOpen).performClick();
        toast("Порт открыт: " + (server.sessionPort() + 1));
        // The Old protocol gets the port after the one given for Magnum30.
        assertEquals(server.sessionPort() + 1, AppState.port);
    }

    @Test
    public void personAndRegShopScreens() {
        // PersonActivity is checked only for its title.
        assertEquals("Личный кабинет", Robolectric.buildActivity(PersonActivity.class).setup().get().getTitle().toString());
        AppState.scanAllowed = true;
        Activity shop = Robolectric.buildActivity(RegShopActivity.class).setup().get();
        ViewGroup content = shop.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        // The first child of the content view's first child is the button that opens scanning.
        started(shop, ScanInfoActivity.class);
        // Opening the scan screen from here clears scanAllowed.
        assertFalse(AppState.scanAllowed);
    }
}
