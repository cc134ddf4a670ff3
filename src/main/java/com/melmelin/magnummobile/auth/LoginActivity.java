/*
 * Login screen that trades a login and a hashed password for a token, then runs the token check
 * and user info chain. Each HttpRequestTask reply comes back to onResponse, which routes by
 * markers in the reply. Unactivated accounts go to CodeActivity with the typed login saved as
 * AppState.email, token replies trigger mmCheckToken, and a reply accepted by saveUserInfo
 * completes the login. A dialog also sends a password restore request for an entered email. The
 * next button and the progress bar swap places while a request runs and swap back when a chain
 * ends.
 */
package com.melmelin.magnummobile.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.scanner.ScanInfoActivity;

import common.AppState;
import network.HttpRequestTask;

public class LoginActivity extends AppCompatActivity implements HttpRequestTask.ResponseListener
{
    private Button nextButton;
    private ProgressBar nextProgress;
    private TextView loginField;
    private TextView passField;
    private HttpRequestTask requestTask;

    /**
     * dialog and which come from the positive button listener and are not used; the typed email is
     * passed through AppState.encode into the query.
     */
    private void restorePassword(EditText editText, DialogInterface dialog, int which)
    {
        nextButton.setVisibility(View.GONE);
        nextProgress.setVisibility(View.VISIBLE);
        //Вызов асинхронного запроса для восстановления пароля
        requestTask = new HttpRequestTask(this, "mmRestorePass", "?email=" + AppState.encode(editText.getText().toString()));
    }

    /**
     * Negative button handler; closing the dialog sends nothing.
     */
    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    @Override
    public void onResponse(String response, String method)
    {
        String title = "Error: ";
        if (response.contains(title))
        {
            AppState.showMessage(getApplicationContext(), title, response);
        }
        else
        {
            Intent intent;
            title = "OK: ";
            // OK is shown directly only for a restore request; OK replies to mmCheckToken fall
            // through to the checks below.
            if (response.contains(title) && method.equals("mmRestorePass"))
            {
                AppState.showMessage(getApplicationContext(), title, response);
            }
            else {
                if (response.contains("NoActivate: ")) {
                    //"Пользователь не активирован"
                    AppState.email = loginField.getText().toString();
                    intent = new Intent(this, CodeActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    if (response.contains("Token: ") || response.contains("TokenNewPass: ")) {
                        String token_temp = "";
                        // TokenNewPass is checked first, and its reply is also shown to the user.
                        // In both cases the token is the text between the marker and the next
                        // closing tag.
                        if (response.contains("TokenNewPass: "))
                        {
                            token_temp = "TokenNewPass: ";
                            AppState.showMessage(getApplicationContext(), token_temp, response);
                            AppState.token = AppState.extractTag(response, token_temp, "</");
                        } else {
                            token_temp = "Token: ";
                            AppState.token = AppState.extractTag(response, token_temp, "</");
                        }
                        // Returning keeps the progress bar shown while the token check runs.
                        new HttpRequestTask(this, "mmCheckToken", "?token=" + AppState.token + "&uid=" + AppState.encode(AppState.deviceId(this)));
                        return;
                    } else {
                        // saveUserInfo is tried before the mmCheckToken OK test, so that OK reply
                        // chains to mmGetUserInfo only when saveUserInfo returns false.
                        boolean result = AppState.saveUserInfo(response, this);
                        if (result) {
                            AppState.loggedIn = true;
                            AppState.loggedOut = false;

                            Intent startnext_activity;

                            // OnScan defaults to true, so ScanInfoActivity opens unless the caller
                            // passed false; with false the screen only finishes.
                            if (getIntent().getBooleanExtra("OnScan", true)) {
                                startnext_activity = new Intent(this, ScanInfoActivity.class);
                                startActivity(startnext_activity);
                            }

                            finish();
                        }
                        else
                        {
                            if (response.contains("OK: ")&&method.equals("mmCheckToken"))
                            {
                                requestTask = new HttpRequestTask(this, "mmGetUserInfo", "?token=" + AppState.token);
                                return;
                            }
                            else
                            {
                                Toast toast = Toast.makeText(getApplicationContext(), response, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    }
                }
            }
        }
        nextButton.setVisibility(View.VISIBLE);
        nextProgress.setVisibility(View.GONE);
    }

    public void onButtonLoginNextClick(View view) {
        nextButton.setVisibility(View.GONE);
        nextProgress.setVisibility(View.VISIBLE);
        // The password goes through AppState.hashPassword, and both values pass through
        // AppState.encode before going into the query.
        requestTask = new HttpRequestTask(this, "mmGetToken", "?login=" + AppState.encode(loginField.getText().toString()) + "&passEnc=" + AppState.encode(AppState.hashPassword(passField.getText().toString())));
    }

    public void onButtonLostPassClick(View view)
    {
        //Предлагаем пользователю ввести почту для восстановления доступа
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Введите Вашу почту для восстановления доступа");
        // The positive button lambda captures this EditText and reads its text when the button is
        // pressed.
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(editText);

        builder.setPositiveButton("Продолжить", (dialog, which) ->
                restorePassword(editText, dialog, which));

        builder.setNegativeButton("Отмена", (dialog, which) ->
                cancelDialog(dialog, which));
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("Авторизация");
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        loginField = findViewById(R.id.etLogin);
        passField = findViewById(R.id.etPass);
        nextButton = findViewById(R.id.btnLogNext);
        nextProgress=findViewById(R.id.pbLogNext);
        // The progress bar starts hidden, so only the next button shows.
        nextProgress.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            // A running request is cancelled before the screen closes.
            if(requestTask!=null)
                if(requestTask.getStatus()== AsyncTask.Status.RUNNING)
                    requestTask.cancel(true);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
