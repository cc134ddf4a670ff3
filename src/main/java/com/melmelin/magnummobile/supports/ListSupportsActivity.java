/*
 * Shows the user's support requests in a list, headed by one row describing what the user may
 * order. Loading runs as a two-step chain through one task field. A payments-total request builds
 * the header row, and its success response starts a requests fetch whose entries are appended
 * after a caption. Every response comes back to onResponse, which tells them apart by method name
 * and response text. A response carrying a host and port instead stores them in AppState and
 * closes the screen.
 */
package com.melmelin.magnummobile.supports;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.auth.LoginActivity;
import com.melmelin.magnummobile.device.DeviceStatus;

import network.HttpRequestTask;
import common.AppState;

import java.util.ArrayList;

public class ListSupportsActivity extends AppCompatActivity implements HttpRequestTask.ResponseListener {
    /**
     * Rows for the adapter: the header built from the payments total, then a caption row and one
     * row per request when any exist. Both chain steps share it, and it is cleared only when a new
     * payments total arrives.
     */
    private final ArrayList<RequestItem> requests = new ArrayList<>();
    private LinearLayout centerLayout;
    private ProgressBar progressBar;
    private TextView emptyView;
    private ListView itemsList;
    /**
     * Task of the current chain step, replaced by each new request so loadPayments can cancel
     * whichever step is in flight.
     */
    private HttpRequestTask requestTask;

    /**
     * Hides the swipe spinner straight away; progress is then shown by the center progress bar
     * that loadPayments turns on.
     */
    private void refresh(SwipeRefreshLayout swipeLayout) {
        loadPayments();
        swipeLayout.setRefreshing(false);
    }

    /**
     * Starts the whole chain, after cancelling a chain still running. It hides the list and shows
     * the progress bar in the center area until a response arrives.
     */
    private void loadPayments() {
        if (requestTask != null) requestTask.cancel(true);
        setPanelVisibility(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE);
        // The task gets this activity as listener, so its result returns through onResponse with
        // method mmGetPaymentsTotal.
        requestTask = new HttpRequestTask(this, "mmGetPaymentsTotal", "?token=" + AppState.token);
    }

    /**
     * Arguments follow the order empty text, progress bar, center area, list. GONE, VISIBLE,
     * VISIBLE, GONE is the loading state; VISIBLE, GONE, VISIBLE, GONE the empty state; GONE,
     * GONE, GONE, VISIBLE the filled list.
     */
    private void setPanelVisibility(int oEmptyView, int oProgressBar, int oCenterLayout, int oItemsList) {
        emptyView.setVisibility(oEmptyView);
        progressBar.setVisibility(oProgressBar);
        centerLayout.setVisibility(oCenterLayout);
        itemsList.setVisibility(oItemsList);
    }

    /**
     * Branches are tested in order and only the first match runs. The missing-token test must stay
     * ahead of the other error tests, and the method-specific error branches ahead of the
     * catch-all error branch. A missing-token error opens the login screen without touching the
     * panels.
     */
    @Override
    public void onResponse(String result, String method) {
        SupportAdapter adapter;
        if (result.contains("Error: ") && result.contains("Токен не найден")) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.putExtra("OnScan", false);
            startActivity(loginIntent);
            AppState.showMessage(getApplicationContext(), "Error: ", result);
        } else if (result.contains("Error: ") && method.equals("mmGetRequests")) {
            // A failed requests fetch still shows the list if the payments step already produced
            // the header row.
            AppState.showMessage(getApplicationContext(), "Error: ", result);
            setPanelVisibility(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
            if (requests.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Не удалось составить список...", Toast.LENGTH_SHORT).show();
                setPanelVisibility(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
            } else {
                adapter = new SupportAdapter(this, R.layout.list_item, requests);
                itemsList.setAdapter(adapter);
                setPanelVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE);
            }
        } else if (result.contains("Error: ") && method.equals("mmGetSession")) {
            // A failed session request only shows the message and leaves the panels as they are.
            AppState.showMessage(getApplicationContext(), "Error: ", result);
        } else if (result.contains("Error: ")) {
            // Any other error switches to the empty state.
            AppState.showMessage(getApplicationContext(), "Error: ", result);
            setPanelVisibility(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
        } else if (result.contains("<Port>") && result.contains("<Host>")) {
            // A response holding both Port and Host tags is treated as session data. For the old
            // protocol the port is shifted by one, so a returned Port of 5000 is stored as 5001.
            AppState.port = Integer.parseInt(AppState.extractTag(result, "<Port>", "</Port>"));
            AppState.host = AppState.extractTag(result, "<Host>", "</Host>");
            if (AppState.deviceStatus.protocol == DeviceStatus.ProtocolVersion.Old)
                AppState.port = AppState.port + 1;
            Toast.makeText(getApplicationContext(), "Порт открыт: " + AppState.port, Toast.LENGTH_SHORT).show();
            finish();
        } else if (result.contains("<AvalibleDayQuan>") && method.equals("mmGetPaymentsTotal")) {
            // First chain step: the list is rebuilt from nothing, starting with a header row.
            // Unlimited days take priority over a counted balance. With 0 days and a quantity of 3
            // the header reports 3 available settings with kind New; with both at 0 it becomes a
            // Buy row offering a purchase.
            requests.clear();
            RequestItem item = new RequestItem();
            int dayQuan = Integer.parseInt(AppState.extractTag(result, "<AvalibleDayQuan>", "</AvalibleDayQuan>"));
            int quan = Integer.parseInt(AppState.extractTag(result, "<AvalibleQuan>", "</AvalibleQuan>"));
            if (dayQuan > 0) {
                item.subject = "Вам доступны безлимитные настройки до " + AppState.extractTag(result, "<QuanExpiredDateStr>", "</QuanExpiredDateStr>");
                item.kind = RequestItem.RequestKind.New;
            } else if (quan > 0) {
                item.subject = "Вам доступно настроек: " + quan;
                item.kind = RequestItem.RequestKind.New;
            } else {
                item.subject = "Нужна помощь в настройке систем? Мы сделаем это для Вас!";
                item.body = "Приобретая настройки, вы сможете оставить заявку на дистанционную настройку антенн. Специалисты технической службы подключатся к антеннам и произведут настройку в назначенное Вами время.";
                item.personName = "Приобрести настройки";
                item.kind = RequestItem.RequestKind.Buy;
            }
            // Both New variants share this body and action label; the Buy row set its own above.
            if(item.kind == RequestItem.RequestKind.New){
                item.body = "Оставьте заявку и мы свяжемся с Вами в ближайшее время!";
                item.personName = "Оставить заявку";
            }
            requests.add(item);
            // Second chain step; replacing requestTask lets a later loadPayments cancel this
            // fetch.
            requestTask = new HttpRequestTask(this, "mmGetRequests", "?token=" + AppState.token);
        } else if (result.contains("<Request>") && method.equals("mmGetRequests")) {
            // Splitting on the closing tag gives one chunk per request plus any text after the
            // last one. That trailing chunk has no opening tag and is skipped below.
            String[] opers = result.split("</Request>");
            for (String operStr : opers) {
                if (operStr.contains("<Request>")) {
                    // Size 1 means only the header is present, so the caption is added once, just
                    // before the first request. Two requests give header, caption, request,
                    // request.
                    if(requests.size() == 1) {
                        RequestItem captItem = new RequestItem();
                        captItem.subject = "Заявки в работе";
                        captItem.kind = RequestItem.RequestKind.Caption;
                        requests.add(captItem);
                    }
                    RequestItem item = new RequestItem();
                    item.id = Integer.parseInt(AppState.extractTag(operStr, "<ID>", "</ID>"));
                    item.dateCreated = AppState.extractTag(operStr, "<DateCreatedStr>", "</DateCreatedStr>");
                    item.body = AppState.extractTag(operStr, "<Body>", "</Body>");
                    item.personName = AppState.extractTag(operStr, "<PersonName>", "</PersonName>");
                    item.phone = AppState.extractTag(operStr, "<Phone>", "</Phone>");
                    item.state = AppState.extractTag(operStr, "<State>", "</State>");
                    item.subject = AppState.extractTag(operStr, "<Subject>", "</Subject>");
                    item.kind = RequestItem.RequestKind.Item;
                    requests.add(item);
                }
            }
            // Empty only if no header row was built before this response.
            if (requests.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Не удалось составить список...", Toast.LENGTH_SHORT).show();
                setPanelVisibility(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
            } else {
                adapter = new SupportAdapter(this, R.layout.list_item, requests);
                itemsList.setAdapter(adapter);
                setPanelVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE);
            }
        } else {
            // Any other response is shown raw. The empty state is used only when no rows exist
            // yet, so a list already built stays on screen.
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            if(requests.isEmpty()){
                setPanelVisibility(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
            }
        }
    }

    /**
     * Only binds views and the refresh listener; the first load comes from onResume, which follows
     * onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_supports);
        setTitle("Мои заявки");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        centerLayout = findViewById(R.id.llCenterText);
        progressBar = findViewById(R.id.pbLoad);
        emptyView = findViewById(R.id.tvEmpty);
        itemsList = findViewById(R.id.lvItems);
        SwipeRefreshLayout swipeLayout = findViewById(R.id.pullToRefresh);
        swipeLayout.setOnRefreshListener(() -> refresh(swipeLayout));
    }

    /**
     * Up navigation cancels a still-running step, then closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (requestTask != null && requestTask.getStatus() == AsyncTask.Status.RUNNING) requestTask.cancel(true);
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads on every resume, including the first one after onCreate, so each return to this
     * screen rebuilds the list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadPayments();
    }
}
