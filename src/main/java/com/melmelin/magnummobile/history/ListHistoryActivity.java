/*
 * Shows the requests tied to the current payment and reloads them each time the screen resumes or
 * is pulled down. loadData puts the views in their loading state and starts an
 * mmGetPaymentRequests task with the token and payment ID from AppState. The task has this
 * activity as its listener, so its reply arrives in onResponse, which parses it into RequestItem
 * rows for a RequestAdapter and picks which views to show. The items list lives on between loads,
 * so a reply of an unknown shape leaves the earlier rows on screen.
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

import lists.RequestAdapter;
import lists.RequestItem;

import network.HttpRequestTask;

import common.AppState;

import java.util.ArrayList;

public class ListHistoryActivity extends AppCompatActivity implements HttpRequestTask.ResponseListener
{
    /**
     * Cleared only when a reply contains request elements, so replies of any other shape leave
     * earlier rows in place.
     */
    private ArrayList<RequestItem> items = new ArrayList<>();

    private ListView listView;
    private LinearLayout centerLayout;
    private TextView emptyView;
    private ProgressBar progressBar;

    private HttpRequestTask task;

    private void loadData()
    {
        setViewVisibility(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE);

        task = new HttpRequestTask(this, "mmGetPaymentRequests",
                "?token=" + AppState.token + "&paymentID=" + AppState.paymentId);
    }

    /**
     * The arguments go empty text, progress bar, center layout, list. Callers pass loading (GONE,
     * VISIBLE, VISIBLE, GONE), list (GONE, GONE, GONE, VISIBLE) or empty (VISIBLE, GONE, VISIBLE,
     * GONE).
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
        // The missing-token check comes before the generic error branch. It opens LoginActivity
        // with OnScan false and returns without touching any view, so the loading state stays as
        // it is.
        if (result.contains("Error: ") && result.contains("Токен не найден"))
        {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("OnScan", false);
            startActivity(intent);

            AppState.showMessage(this.getApplicationContext(), "Error: ", result);
            return;
        }
        else if (result.contains("Error: ") && actionName.equals("mmGetPaymentRequests"))
        {
            AppState.showMessage(this.getApplicationContext(), "Error: ", result);
        }
        else if (result.contains("<Request>"))
        {
            // Splitting on the closing tag gives one piece per request:
            // "<Request><ID>5</ID></Request><Request><ID>6</ID></Request>" becomes
            // "<Request><ID>5</ID>" and "<Request><ID>6</ID>". Any trailing piece without an
            // opening tag is skipped below.
            String[] requests = result.split("</Request>");
            items.clear();

            for (String request : requests)
            {
                if (request.contains("<Request>"))
                {
                    RequestItem item = new RequestItem();

                    // parseInt and parseLong throw NumberFormatException if the extracted text is
                    // not a number, and nothing here catches it.
                    item.id = Integer.parseInt(AppState.extractTag(request, "<ID>", "</ID>"));
                    item.dateCreated = Long.parseLong(AppState.extractTag(request, "<DateCreated>", "</DateCreated>"));
                    item.body = AppState.extractTag(request, "<Body>", "</Body>");
                    item.dateCreatedStr = AppState.extractTag(request, "<DateCreatedStr>", "</DateCreatedStr>");
                    item.personName = AppState.extractTag(request, "<PersonName>", "</PersonName>");
                    item.phone = AppState.extractTag(request, "<Phone>", "</Phone>");
                    item.state = AppState.extractTag(request, "<State>", "</State>");
                    item.subject = AppState.extractTag(request, "<Subject>", "</Subject>");

                    items.add(item);
                }
            }

            if (!items.isEmpty())
            {
                RequestAdapter adapter = new RequestAdapter(this, R.layout.list_item_history, items);
                listView.setAdapter(adapter);

                setViewVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE);
                return;
            }
            else
            {
                // After this toast, control falls through to the empty state below.
                Toast.makeText(getApplicationContext(), "Не удалось составить список...", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();

            // Rows from an earlier successful load stay listed instead of the empty state, because
            // items was not cleared.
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

        this.setTitle("История заявок");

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
        // The swipe spinner stops at once, and the progress bar set by loadData marks the loading
        // instead.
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

        // Loading here covers the first start, since onResume follows onCreate, and every return
        // to the screen.
        loadData();
    }
}
