/*
 * Shows the offer document and starts a payment for the service chosen in AppState. loadData
 * requests mmGetOfferFile, and its reply carries escaped HTML inside a serialization string
 * element. onResponse unescapes that HTML, cuts it to the html element and renders it into the
 * scrolling text view. Pressing OK sends mmNewPayment with the token and AppState.serviceId, and
 * the URL in the reply is opened with an ACTION_VIEW intent. Both requests share the task field
 * and onResponse, which tells them apart by action name.
 */
package com.melmelin.magnummobile.packages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.auth.LoginActivity;

import network.HttpRequestTask;

import common.AppState;

import java.util.ArrayList;

public class OfferActivity extends AppCompatActivity implements HttpRequestTask.ResponseListener
{
    private ArrayList<PackageItem> items = new ArrayList<>();

    private TextView textView;
    private TextView emptyView;
    private Button okButton;
    private LinearLayout centerLayout;
    private ScrollView scrollView;
    private ProgressBar progressBar;
    private ProgressBar paymentProgressBar;

    /**
     * Holds the latest request of either kind, and the home button cancels only that one.
     */
    private HttpRequestTask task;

    private void loadData()
    {
        setViewVisibility(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE);
        task = new HttpRequestTask(this, "mmGetOfferFile",
                "?token=" + AppState.token);
    }

    /**
     * The fourth view is the scroll view. Loading is GONE, VISIBLE, VISIBLE, GONE and empty is
     * VISIBLE, GONE, VISIBLE, GONE.
     */
    private void setViewVisibility(int emptyViewVisibility, int progressBarVisibility, int centerLayoutVisibility, int scrollViewVisibility)
    {
        emptyView.setVisibility(emptyViewVisibility);
        progressBar.setVisibility(progressBarVisibility);
        centerLayout.setVisibility(centerLayoutVisibility);
        scrollView.setVisibility(scrollViewVisibility);
    }

    /**
     * Drives only the OK button and its own progress bar, separate from the page loader.
     */
    private void setPaymentControlsVisibility(int okButtonVisibility, int paymentProgressBarVisibility)
    {
        paymentProgressBar.setVisibility(paymentProgressBarVisibility);
        okButton.setVisibility(okButtonVisibility);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onResponse(String result, String actionName)
    {
        // This must come before the generic error branch, which would otherwise take these replies
        // as well.
        if (result.contains("Error: ") && result.contains("Токен не найден"))
        {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("OnScan", false);
            startActivity(intent);

            AppState.showMessage(this.getApplicationContext(), "Error: ", result);
        }
        else if (result.contains("Error: "))
        {
            // Only a failed offer load switches to the empty state, so a failed payment leaves the
            // offer text readable.
            AppState.showMessage(this.getApplicationContext(), "Error: ", result);

            if (actionName.equals("mmGetOfferFile"))
                setViewVisibility(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
        }
        else if (actionName.equals("mmNewPayment"))
        {
            // This test sits after the error branches, so an error reply to a payment never opens
            // a viewer.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String url = AppState.extractTag(result, "<URL>", "</URL>");

            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
        else if (result.contains("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">"))
        {
            // Offer replies are recognised by the serialization wrapper, not by action name. Here
            // the scroll view appears and the center layout hides.
            setViewVisibility(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE);

            final int flags;
            String html;

            // The flags overload of Html.fromHtml exists from API 24, and older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                flags = Html.FROM_HTML_MODE_COMPACT;
                // The element body is escaped HTML. The first fromHtml turns entities back into
                // markup, and the part inside <html> is cut out. The second fromHtml then renders
                // it. For example "&lt;html&gt;&lt;b&gt;Hi&lt;/b&gt;&lt;/html&gt;" becomes
                // "<html><b>Hi</b></html>", then "<b>Hi</b>", then bold "Hi".
                html = Html.fromHtml(AppState.extractTag(result, "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">",
                        "</string>"), flags).toString();
                html = AppState.extractTag(html, "<html>", "</html>");
                textView.setText(Html.fromHtml(html, flags));
            } else {
                html = Html.fromHtml(AppState.extractTag(result, "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">",
                        "</string>")).toString();
                html = AppState.extractTag(html, "<html>", "</html>");
                //noinspection deprecation
                textView.setText(Html.fromHtml(html));
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            
            if (items.isEmpty())
                setViewVisibility(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
        }

        // After any payment attempt, failed or not, the OK button returns and can be pressed again.
        // An offer reply leaves it as it is, hidden while a payment request is pending.
        if (actionName.equals("mmNewPayment"))
            setPaymentControlsVisibility(View.VISIBLE, View.GONE);
    }

    /**
     * Hiding the button until the reply arrives stops a second press from sending another payment
     * request in the meantime.
     */
    public void onButtonOkClick(View view)
    {
        setPaymentControlsVisibility(View.GONE, View.VISIBLE);
        task = new HttpRequestTask(this, "mmNewPayment",
                "?token=" + AppState.token + "&serviceID=" + AppState.serviceId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);

        this.setTitle("Оферта");

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        centerLayout = findViewById(R.id.llCenterText);
        progressBar = findViewById(R.id.pbLoad);
        paymentProgressBar = findViewById(R.id.pbLoadPay);
        emptyView = findViewById(R.id.tvEmpty);
        scrollView = findViewById(R.id.ScrollView);
        textView = findViewById(R.id.tvText);
        okButton = findViewById(R.id.btnOK);

        // The payment progress bar starts hidden, and the OK button keeps its layout visibility.
        paymentProgressBar.setVisibility(View.GONE);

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

        // The offer is fetched again on each resume.
        loadData();
    }
}
