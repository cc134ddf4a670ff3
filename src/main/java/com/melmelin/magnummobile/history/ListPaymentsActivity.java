/*
 * Shows the user's purchases, fetched with an mmGetPayments request and the AppState token
 * whenever the screen resumes or is pulled down. loadData switches to the loading views and starts
 * the task. onResponse parses the reply into PaymentItem rows, gives them to a PaymentAdapter and
 * chooses among the loading, list and empty view states. The items list is kept between loads, so
 * a reply of an unknown shape leaves earlier rows visible.
 */
package com.melmelin.magnummobile.history;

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

import lists.PaymentAdapter;
import lists.PaymentItem;

import network.HttpRequestTask;

import common.AppState;

import java.util.ArrayList;

public class ListPaymentsActivity extends AppCompatActivity implements HttpRequestTask.ResponseListener
{
    /**
     * Cleared only by a reply that contains payment elements.
     */
    private ArrayList<PaymentItem> items = new ArrayList<>();

    private ListView listView;
    private LinearLayout centerLayout;
    private TextView emptyView;
    private ProgressBar progressBar;

    private HttpRequestTask task;

    private void loadData()
    {
        setViewVisibility(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE);

        task = new HttpRequestTask(this, "mmGetPayments", "?token=" + AppState.token);
    }

    /**
     * The order is empty text, progress bar, center layout, list. Loading is GONE, VISIBLE,
     * VISIBLE, GONE; showing rows is GONE, GONE, GONE, VISIBLE; the empty state is VISIBLE, GONE,
     * VISIBLE, GONE.
     */
    private void setViewVisibility(int emptyViewVisibility, int progressBarVisibility, int centerLayoutVisibility, int listVisibility)
    {
        emptyView.setVisibility(emptyViewVisibility);
        progressBar.setVisibility(progressBarVisibility);
        centerLayout.setVisibility(centerLayoutVisibility);
        listView.setVisibility(listVisibility);
    }

    @Override
    public void onResponse(String result, String actionName)
    {
        // This is checked before the generic error branch. A missing-token error opens
        // LoginActivity with OnScan false and returns with the views unchanged, still in the
        // loading state.
        if (result.contains("Error: ") && result.contains("Токен не найден"))
        {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("OnScan", false);
            startActivity(intent);

            AppState.showMessage(this.getApplicationContext(), "Error: ", result);
            return;
        }
        else if (result.contains("Error: ") && actionName.equals("mmGetPayments"))
        {
            AppState.showMessage(this.getApplicationContext(), "Error: ", result);
        }
        else if (result.contains("<Payment>"))
        {
            // Each piece from the split holds one payment:
            // "<Payment><ID>3</ID></Payment><Payment><ID>4</ID></Payment>" gives
            // "<Payment><ID>3</ID>" and "<Payment><ID>4</ID>". A piece without the opening tag is
            // skipped.
            String[] payments = result.split("</Payment>");
            items.clear();

            for (String payment : payments)
            {
                if (payment.contains("<Payment>"))
                {
                    PaymentItem item = new PaymentItem();

                    // Every numeric tag goes through parseInt or parseLong. One non-numeric value
                    // throws NumberFormatException, which is not caught here, before any adapter
                    // is set.
                    item.id = Integer.parseInt(AppState.extractTag(payment, "<ID>", "</ID>"));
                    // Each date comes twice, as a number parsed with parseLong and as ready text
                    // in the matching Str tag.
                    item.quanExpiredDate = Long.parseLong(AppState.extractTag(payment, "<QuanExpiredDate>", "</QuanExpiredDate>"));
                    item.quanExpiredDateStr = AppState.extractTag(payment, "<QuanExpiredDateStr>", "</QuanExpiredDateStr>");
                    item.fullDayQuan = Integer.parseInt(AppState.extractTag(payment, "<FullDayQuan>", "</FullDayQuan>"));
                    item.fullQuan = Integer.parseInt(AppState.extractTag(payment, "<FullQuan>", "</FullQuan>"));
                    item.name = AppState.extractTag(payment, "<Name>", "</Name>");
                    item.priceRur = Integer.parseInt(AppState.extractTag(payment, "<PriceRUR>", "</PriceRUR>"));
                    item.quanProvided = Integer.parseInt(AppState.extractTag(payment, "<QuanProvided>", "</QuanProvided>"));
                    item.datePayment = Long.parseLong(AppState.extractTag(payment, "<DatePayment>", "</DatePayment>"));
                    item.serviceId = Integer.parseInt(AppState.extractTag(payment, "<ServiceID>", "</ServiceID>"));
                    item.datePaymentStr = AppState.extractTag(payment, "<DatePaymentStr>", "</DatePaymentStr>");

                    // Tag names are matched exactly as the reply spells them, AvalibleDayQuan and
                    // AvalibleQuan.
                    item.availableDayQuan = Integer.parseInt(AppState.extractTag(payment, "<AvalibleDayQuan>", "</AvalibleDayQuan>"));
                    item.availableQuan = Integer.parseInt(AppState.extractTag(payment, "<AvalibleQuan>", "</AvalibleQuan>"));

                    items.add(item);
                }
            }

            // A new adapter is built for each successful parse. With no rows, the toast shows and
            // control falls through to the empty state.
            if (!items.isEmpty())
            {
                PaymentAdapter adapter = new PaymentAdapter(this, R.layout.list_item_payments, items);
                listView.setAdapter(adapter);

                setViewVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE);
                return;
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Не удалось составить список...", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();

            // Rows from an earlier load stay on screen, because items was not cleared.
            if (!items.isEmpty())
            {
                setViewVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE);
                return;
            }
        }

        setViewVisibility(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_payments);

        this.setTitle("История покупок");

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        centerLayout = findViewById(R.id.llCenterText);
        listView = findViewById(R.id.lvItems);
        progressBar = findViewById(R.id.pbLoad);
        emptyView = findViewById(R.id.tvEmpty);

        SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
        // The swipe spinner stops at once, and loadData's progress bar shows the loading.
        pullToRefresh.setOnRefreshListener(() ->
        {
            loadData();
            pullToRefresh.setRefreshing(false);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
                task.cancel(true);

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on the first start and on every return to the screen.
        loadData();
    }
}
