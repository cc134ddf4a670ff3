/*
 * Builds one list of packages from two requests run in sequence. First comes mmGetPayments with
 * onlyactive=1 for active packages, then mmGetServiceItems for packages offered for purchase. The
 * first reply clears items, adds a caption and one Self row per payment, then starts the second
 * request. The second reply appends another caption and New rows and hands the whole list to a
 * PackageAdapter. Both stages write to the same items list, so their order matters.
 */
package com.melmelin.magnummobile.packages;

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

import network.HttpRequestTask;

import common.AppState;

import java.util.ArrayList;

public class ListPackagesActivity extends AppCompatActivity implements HttpRequestTask.ResponseListener
{
    private ListView listView;
    private LinearLayout centerLayout;
    private TextView emptyView;
    private ProgressBar progressBar;

    /**
     * Holds the current stage's task. onResponse replaces it with the second-stage task, so
     * cancelling it stops the latest stage.
     */
    private HttpRequestTask httpRequestTask;

    private final ArrayList<PackageItem> items = new ArrayList<>();

    private void loadData()
    {
        // A load still running is cancelled, so two chains never append to one list.
        if (httpRequestTask != null) httpRequestTask.cancel(true);
        setViewVisibility(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE);
        httpRequestTask = new HttpRequestTask(this, "mmGetPayments", "?token=" + AppState.token + "&onlyactive=1");
    }

    /**
     * The arguments go empty text, progress bar, center layout, list. Only the loading, list and
     * empty combinations are ever passed.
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
        // A missing-token error opens LoginActivity with OnScan false. No view changes, and no
        // second stage starts.
        if (result.contains("Error: ") && result.contains("Токен не найден"))
        {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("OnScan", false);
            startActivity(intent);

            AppState.showMessage(this.getApplicationContext(), "Error: ", result);
        }
        else if (result.contains("Error: ") && !actionName.equals("mmGetPayments"))
        {
            AppState.showMessage(this.getApplicationContext(), "Error: ", result);
            setViewVisibility(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
        }
        // Активные пакеты
        else if (actionName.equals("mmGetPayments"))
        {
            // Clearing here makes each reload start from an empty list.
            items.clear();

            // Подзаголовок
            PackageItem itemCaption = new PackageItem();
            itemCaption.name = "Активные пакеты";
            itemCaption.rowType = PackageItem.RowType.Caption;
            items.add(itemCaption);

            String[] payments = result.split("</Payment>");

            for (String payment : payments)
            {
                if (payment.contains("<Payment>"))
                {
                    PackageItem item = new PackageItem();

                    item.id = Integer.parseInt(AppState.extractTag(payment, "<ID>", "</ID>"));
                    // Active rows take the available counts, while purchase rows below take the
                    // full ones. parseInt throws NumberFormatException on non-numeric text.
                    item.dayQuan = Integer.parseInt(AppState.extractTag(payment, "<AvalibleDayQuan>", "</AvalibleDayQuan>"));
                    item.quan = Integer.parseInt(AppState.extractTag(payment, "<AvalibleQuan>", "</AvalibleQuan>"));
                    item.name = AppState.extractTag(payment, "<Name>", "</Name>");
                    item.info = AppState.extractTag(payment, "<Info>", "</Info>");
                    item.expiredDate = AppState.extractTag(payment, "<QuanExpiredDateStr>", "</QuanExpiredDateStr>");
                    item.rowType = PackageItem.RowType.Self;

                    items.add(item);
                }
            }

            // Size 1 means only the caption was added, so there are no active payments. The
            // caption is renamed and a Hint row follows it, giving caption, hint, then the second
            // stage's rows.
            if (items.size() == 1)
            {
                PackageItem itemHint = new PackageItem();
                itemHint.name = "Чтобы оформить заявку на удалённую настройку противокражной системы, воспользуйтесь любой удобной для Вас услугой.";
                itemHint.rowType = PackageItem.RowType.Hint;

                items.get(0).name = "У Вас ещё нет приобретённых услуг";
                items.add(itemHint);
            }

            // The second stage starts only after the first has filled items. Its reply appends
            // rather than clears.
            httpRequestTask = new HttpRequestTask(this, "mmGetServiceItems", "?token=" + AppState.token);
        }
        // Доступные к покупке пакеты
        else if (actionName.equals("mmGetServiceItems") && result.contains("<ServiceItem>"))
        {
            // Подзаголовок
            PackageItem item = new PackageItem();

            item.name = "Доступные к покупке пакеты";
            item.rowType = PackageItem.RowType.Caption;

            items.add(item);

            // With two active payments and three offers, the final order is caption, Self, Self,
            // caption, New, New, New: seven rows.
            boolean hasItems = false;
            String[] serviceItems = result.split("</ServiceItem>");

            for (String serviceItem : serviceItems)
            {
                if (serviceItem.contains("<ServiceItem>"))
                {
                    item = new PackageItem();

                    item.id = Integer.parseInt(AppState.extractTag(serviceItem, "<ID>", "</ID>"));
                    item.dayQuan = Integer.parseInt(AppState.extractTag(serviceItem, "<FullDayQuan>", "</FullDayQuan>"));
                    item.quan = Integer.parseInt(AppState.extractTag(serviceItem, "<FullQuan>", "</FullQuan>"));
                    item.price = Integer.parseInt(AppState.extractTag(serviceItem, "<PriceRUR>", "</PriceRUR>"));
                    item.name = AppState.extractTag(serviceItem, "<Name>", "</Name>");
                    item.info = AppState.extractTag(serviceItem, "<Info>", "</Info>");
                    item.rowType = PackageItem.RowType.New;

                    items.add(item);
                    hasItems = true;
                }
            }

            // hasItems covers only this stage. Without any New row, the empty state shows even
            // though items still holds the first stage's rows.
            if (hasItems)
            {
                PackageAdapter adapter = new PackageAdapter(this, R.layout.list_item_packeg, items);
                listView.setAdapter(adapter);

                setViewVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE);
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Не удалось составить список...", Toast.LENGTH_SHORT).show();
                setViewVisibility(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            // If an earlier stage already filled items, those rows are shown.
            if (!items.isEmpty())
            {
                // The adapter is otherwise set only at the end of the second stage, so it is built
                // here for the first stage's rows.
                listView.setAdapter(new PackageAdapter(this, R.layout.list_item_packeg, items));
                setViewVisibility(View.GONE, View.GONE, View.GONE, View.VISIBLE);
                return;
            }

            setViewVisibility(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_packages);

        this.setTitle("Купить пакеты");

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        centerLayout = findViewById(R.id.llCenterText);
        progressBar = findViewById(R.id.pbLoad);
        emptyView = findViewById(R.id.tvEmpty);
        listView = findViewById(R.id.lvItems);
        // Both calls stop a separator line from being drawn between the mixed row types.
        listView.setDividerHeight(0);
        listView.setDivider(null);

        SwipeRefreshLayout pullToRefresh = findViewById(R.id.pullToRefresh);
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
            // Only a RUNNING task is cancelled here, whereas loadData cancels any task it holds.
            if (httpRequestTask != null && httpRequestTask.getStatus() == AsyncTask.Status.RUNNING)
                httpRequestTask.cancel(true);

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        loadData();
    }
}
