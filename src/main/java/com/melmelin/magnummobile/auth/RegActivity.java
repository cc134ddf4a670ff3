/*
 * Runs the first registration step. onButtonRegClick checks the form locally; when it passes, the
 * button is swapped for a progress bar. It then sends mmRegistration with the email, the
 * AppState.hashPassword result and the account number, each passed through AppState.encode.
 * onResponse restores the button. On an OK reply it saves the email into AppState and moves on to
 * CodeActivity. The up arrow cancels a running request before closing.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melmelin.magnummobile.R;

import network.HttpRequestTask;
import common.AppState;

public class RegActivity extends AppCompatActivity implements HttpRequestTask.ResponseListener {

    private EditText emailField, accountNoField, passField, passConfirmField;
    private Button nextButton;
    private ProgressBar progressBar;
    /**
     * Kept so that the up arrow can cancel a request still in flight.
     */
    private HttpRequestTask registrationTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        setTitle("Регистрация 1/2");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        emailField = findViewById(R.id.etEmail);
        accountNoField = findViewById(R.id.etAccountNo);
        passField = findViewById(R.id.etPass);
        passConfirmField = findViewById(R.id.etPass2);
        progressBar = findViewById(R.id.pbNext);
        nextButton = findViewById(R.id.btnNext);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResponse(String response, String method) {
        // Error is checked before OK, so a reply containing both counts as an error; a reply with
        // neither is shown in a toast.
        if (response.contains("Error: ")) {
            AppState.logMessage(this.getApplicationContext(), "Error: ", response);
        } else if (response.contains("OK: ")) {
            // The email is read from the field when the reply arrives, not when the request was
            // sent.
            AppState.email = emailField.getText().toString();
            AppState.logMessage(this.getApplicationContext(),"OK: ",  response);
            startActivity(new Intent(RegActivity.this, CodeActivity.class));
            finish();
        } else {
            Toast.makeText(this.getApplicationContext(), response, Toast.LENGTH_SHORT).show();
        }
        // Restored on every reply, so the form can be sent again after a failure.
        nextButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    // *** EVENT HANDLERS ***
    public void onButtonRegClick(View view){
        // The email check only needs an @ and a dot anywhere: a@b is rejected, a.b@c accepted. The
        // account number is not checked and may be empty.
        if (!emailField.getText().toString().contains("@") || !emailField.getText().toString().contains(".")){
            Toast.makeText(this.getApplicationContext(), "Неверный формат почты", Toast.LENGTH_SHORT).show();
        } else if (passField.getText().toString().isEmpty()) {
            Toast.makeText(this.getApplicationContext(), "Придумайте пароль", Toast.LENGTH_SHORT).show();
        } else if (!passField.getText().toString().equals(passConfirmField.getText().toString())) {
            Toast.makeText(this.getApplicationContext(), "Пароли не совпадают", Toast.LENGTH_SHORT).show();
        } else {
            nextButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            registrationTask = new HttpRequestTask(RegActivity.this, "mmRegistration",
                    "?email=" + AppState.encode(emailField.getText().toString()) +
                            "&passEnc=" + AppState.encode(AppState.hashPassword(passField.getText().toString())) +
                            "&accountNo=" + AppState.encode(accountNoField.getText().toString()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Cancelling the running AsyncTask makes it run onCancelled instead of onPostExecute
            // once this activity has finished.
            if ((registrationTask != null) && (registrationTask.getStatus() == AsyncTask.Status.RUNNING)) {
                registrationTask.cancel(true);
            }
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
