/*
 * Start screen offering login and registration, which instead tries to resume a session when
 * AppState already holds a token. onResume checks the token and hides the buttons while it sends
 * mmCheckToken. onResponse then asks for mmGetUserInfo on an OK and opens MainActivity once
 * saveUserInfo accepts the reply. On an error or a rejected reply, the login and register buttons
 * are shown again.
 */
package com.melmelin.magnummobile.auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melmelin.magnummobile.R;

import common.AppState;
import network.HttpRequestTask;

public class FirstActivity extends AppCompatActivity implements HttpRequestTask.ResponseListener
{
    private Button loginButton;
    private Button registerButton;
    private ProgressBar loadingBar;

    @Override
    public void onResponse(String response, String method)
    {
        // The loading bar is hidden on every reply, including the one that starts the follow-up
        // info request.
        loadingBar.setVisibility(View.GONE);
        if (response.contains("Error: "))
        {
            AppState.showMessage(this, "Error: ", response);
        }
        else
        {
            // Returning keeps both buttons hidden while mmGetUserInfo runs.
            if(response.contains("OK: ") && method.equals("mmCheckToken"))
            {
                new HttpRequestTask(this, "mmGetUserInfo", "?token=" + AppState.token);
                return;
            }
            // Any other non-error reply, including the user info, is offered to saveUserInfo.
            boolean save_res = AppState.saveUserInfo(response, this);
            if (save_res)
            {
                AppState.showMessage(this, "OK: ", response);
                AppState.loggedIn=true;
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                // finish removes the start screen, so pressing back does not return to it.
                finish();
                return;
            }
            else
            {
                Toast toast = Toast.makeText(getApplicationContext(), response, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        loginButton.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onButtonLoginClick(View view)
    {
        Intent intent = new Intent(this, LoginActivity.class);
        // OnScan set to true makes LoginActivity open ScanInfoActivity after a successful login.
        intent.putExtra("OnScan",true);
        startActivity(intent);
    }

    public void onButtonRegClick(View view)
    {
        Intent intent = new Intent(this, RegActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        TextView textinfo = findViewById(R.id.textinfostart);
        Spannable wordtoSpan = new SpannableString("Мы позаботимся о сохранности Ваших товаров");
        // Colours characters 17 through 27 with an opaque green; the end index 28 is exclusive.
        wordtoSpan.setSpan(new ForegroundColorSpan(0xFF00B963), 17, 28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textinfo.setText(wordtoSpan);

        loginButton = findViewById(R.id.btnLogin);
        registerButton = findViewById(R.id.btnReg);
        loadingBar=findViewById(R.id.pbLoad);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // A missing, empty or literal "null" token counts as logged out, so the form is shown
        // instead of a token check.
        if(AppState.token==null || AppState.token.isEmpty() || AppState.token.equals("null"))
        {
            loginButton.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
        }
        else
        {
            loginButton.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
            // Sent on every resume that finds a token, so returning to this screen repeats the
            // check.
            new HttpRequestTask(this, "mmCheckToken", "?token=" +AppState.token+"&uid="+AppState.deviceId(this));
        }
    }
}
