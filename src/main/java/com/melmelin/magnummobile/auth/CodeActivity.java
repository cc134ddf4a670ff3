/*
 * Activation screen where the user enters an emailed code or asks for it to be resent, and is then
 * logged in through a chain of HttpRequestTask calls. Each request reports back to onResponse,
 * which picks the next step from markers in the reply text. A reply carrying a token triggers
 * mmCheckToken, an OK to that triggers mmGetUserInfo, and a reply that saveUserInfo accepts opens
 * ScanInfoActivity. The email comes from AppState.email, which LoginActivity sets before opening
 * this screen, and the token is kept in AppState.token between steps.
 */
package com.melmelin.magnummobile.auth;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.scanner.ScanInfoActivity;

import common.AppState;
import network.HttpRequestTask;

public class CodeActivity extends AppCompatActivity implements HttpRequestTask.ResponseListener
{
    private Button nextButton;
    private ProgressBar codeProgress;
    private EditText codeInput;
    private TextView sendCodeText;
    private ProgressBar nextProgress;
    private HttpRequestTask requestTask;

    /**
     * The first argument sets both progress bars and the second sets the button and the resend
     * text. Callers pass VISIBLE, GONE to show the busy state and GONE, VISIBLE to restore the
     * form.
     */
    private void setBusyState(int visibilitySp,int visibilityMain)
    {
        sendCodeText.setVisibility(visibilityMain);
        nextButton.setVisibility(visibilityMain);
        codeProgress.setVisibility(visibilitySp);
        nextProgress.setVisibility(visibilitySp);
    }

    @Override
    public void onResponse(String response, String method)
    {
        // Markers are tested in the order Error, OK, Token, so a reply holding both an error and a
        // token is treated as an error.
        String title = "Error: ";
        if (response.contains(title))
        {
            AppState.showMessage(getApplicationContext(), title, response);
        }
        else
        {
            title = "OK: ";
            if (response.contains(title))
            {
                // Returning skips the final setBusyState, which keeps the form hidden while the
                // follow-up request runs.
                if(method.equals("mmCheckToken"))
                {
                    requestTask = new HttpRequestTask(this, "mmGetUserInfo", "?token=" + AppState.token);
                    return;
                }
                else
                {
                    // An OK reply to any other request, such as mmRepeatCode, is only shown to the
                    // user.
                    AppState.showMessage(getApplicationContext(), title, response);
                }
            }
            else if(response.contains("Token: "))
            {
                // The token is the text between the marker and the next closing tag; returning
                // below keeps the busy state during the check.
                AppState.token=AppState.extractTag(response,"Token: ","</");
                requestTask = new HttpRequestTask(this, "mmCheckToken", "?token=" +AppState.token+"&uid="+AppState.deviceId(this));
                return;
            }
           else
            {
            // Any reply without these markers is taken as user info; if saveUserInfo rejects it,
            // the raw reply is shown in a toast.
            boolean result = AppState.saveUserInfo(response, this);
            if (result)
            {
                AppState.loggedIn=true;
                AppState.loggedOut = false;

                Intent intent = new Intent(this, ScanInfoActivity.class);
                startActivity(intent);
                // finish removes this screen, so pressing back after login does not return to
                // activation.
                finish();
            }
            else
            {
                Toast toast = Toast.makeText(getApplicationContext(), response, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        }
        setBusyState(View.GONE,View.VISIBLE);
    }

    public void onButtonNextClick(View view) {
        //Если код введён
        if (!codeInput.getText().toString().isEmpty()) {
            setBusyState(View.VISIBLE,View.GONE);
            // Both the typed code and the encoded email go in the query string.
            requestTask = new HttpRequestTask(this, "mmActivation", "?code=" + codeInput.getText().toString()+"&email="+AppState.encode(AppState.email));
        } else {
            Toast toast=Toast.makeText(getApplicationContext(),"Введите код", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);
        setTitle("Активация");
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        nextButton = findViewById(R.id.btnNext);
        codeInput = findViewById(R.id.etCode);
        sendCodeText = findViewById(R.id.tvSendCode);
        nextProgress = findViewById(R.id.pbNext);
        codeProgress = findViewById(R.id.pbCodeNext);
        setBusyState(View.GONE,View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // A running request is cancelled so it does not keep running after the screen closes.
            if(requestTask!=null)
                if(requestTask.getStatus()== AsyncTask.Status.RUNNING)
                    requestTask.cancel(true);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onTextCodeClick(View view)
    {
        // The busy state stays until onResponse reports the result of the resend.
        setBusyState(View.VISIBLE,View.GONE);
        requestTask = new HttpRequestTask(this, "mmRepeatCode", "?email=" +AppState.encode(AppState.email));
    }
}
