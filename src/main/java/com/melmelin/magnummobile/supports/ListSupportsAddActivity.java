/*
 * Collects a new support request from a form and sends it to the server as one mmNewRequest call.
 * Date and time come from picker dialogs whose callbacks reject past moments and store accepted
 * values in the picked fields. The submit handler later turns those fields into a millisecond
 * timestamp. A date must be picked before a time, since the time check reads the stored date.
 * While the request runs the submit button is replaced by a progress bar, and onResponse swaps
 * them back.
 */
package com.melmelin.magnummobile.supports;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melmelin.magnummobile.R;
import com.github.pinball83.maskededittext.MaskedEditText;

import network.HttpRequestTask;
import common.AppState;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class ListSupportsAddActivity extends AppCompatActivity implements HttpRequestTask.ResponseListener {
    /**
     * Zero means nothing picked yet; onTimePicked treats pickedYear == 0 as a missing date.
     * pickedMonth is one-based.
     */
    private int pickedYear = 0, pickedMonth = 0, pickedDay = 0, pickedHour = 0, pickedMinute = 0;
    private EditText themeInput, messageInput, nameInput, dateInput, timeInput;
    private MaskedEditText phoneInput;
    private Button submitButton;
    private ProgressBar progressBar;
    /**
     * Kept so Up navigation can cancel a submission that is still running.
     */
    private HttpRequestTask task;

    /**
     * DatePicker months are zero-based, so 1 is added. The text is unpadded: day 5 and month index
     * 2 give "5.3." followed by the year. Only an accepted date is kept in the picked fields.
     */
    private void onDatePicked(DatePicker view, int year, int month, int dayOfMonth) {
        month = month + 1;
        String date = dayOfMonth + "." + month + "." + year;
        String nowYear = new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date());
        String nowMonth = new SimpleDateFormat("MM", Locale.getDefault()).format(new Date());
        String nowDay = new SimpleDateFormat("dd", Locale.getDefault()).format(new Date());
        // Compares year, then month, then day against today, so today itself is accepted. If today
        // is day 10 of month 3, day 10 passes and day 9 of the same month is rejected.
        if ((year > Integer.parseInt(nowYear))
                || ((year == Integer.parseInt(nowYear) && month > Integer.parseInt(nowMonth)))
                || ((year == Integer.parseInt(nowYear) && month == Integer.parseInt(nowMonth) && dayOfMonth >= Integer.parseInt(nowDay)))
        ) {
            pickedYear = year;
            pickedMonth = month;
            pickedDay = dayOfMonth;
            dateInput.setText(date);
        } else {
            AppState.showAlert(this, "Нельзя выбрать прошлую дату");
        }
    }

    /**
     * The past-time check applies only when the chosen date is today. Any later date accepts any
     * time. Only an accepted time is kept in the picked fields.
     */
    private void onTimePicked(TimePicker view, int hourOfDay, int minute) {
        String time;
        time = hourOfDay + ":" + minute;
        // Only minutes are zero-padded: hour 9 with minute 5 gives 9:05, while the hour is left
        // unpadded.
        if(minute < 10) time = hourOfDay + ":0" + minute;
        String nowHour = new SimpleDateFormat("HH", Locale.getDefault()).format(new Date());
        String nowMinute = new SimpleDateFormat("mm", Locale.getDefault()).format(new Date());
        String nowYear = new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date());
        String nowMonth = new SimpleDateFormat("MM", Locale.getDefault()).format(new Date());
        String nowDay = new SimpleDateFormat("dd", Locale.getDefault()).format(new Date());
        String message = "";
        // Without a stored date the time cannot be checked against today, so it is refused.
        if(pickedYear == 0) message = "Сначала необходимо выбрать дату";
        else if((pickedYear == Integer.parseInt(nowYear)
                && pickedMonth == Integer.parseInt(nowMonth)
                && pickedDay == Integer.parseInt(nowDay))
                && (hourOfDay < Integer.parseInt(nowHour)
                    || (hourOfDay == Integer.parseInt(nowHour) && minute < Integer.parseInt(nowMinute)))
            ) message = "Нельзя выбрать прошлую дату";
        else {
            // Reached when the moment is not in the past: with today picked and the clock at
            // 14:30, a choice of 14:30 lands here while 14:29 is refused.
            pickedHour = hourOfDay;
            pickedMinute = minute;
            timeInput.setText(time);
            return;
        }
        // Only refusals reach this point, since acceptance returns early.
        AppState.showAlert(this, message);
    }

    /**
     * Opens the date dialog preset to today; the chosen value goes through onDatePicked.
     */
    public void callDatePicker(View view) {
        Calendar c = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view1, year, month, dayOfMonth) -> ListSupportsAddActivity.this.onDatePicked(view1, year, month, dayOfMonth), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }
    public void callTimePicker(View view) {
        Calendar c = Calendar.getInstance();
        // The false argument selects the 12-hour clock; the chosen value goes through
        // onTimePicked.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, (view1, hour, minute) -> ListSupportsAddActivity.this.onTimePicked(view1, hour, minute), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
        timePickerDialog.show();
    }

    /**
     * Opens the login screen on a missing token and closes this screen on an OK answer. Every
     * branch ends by restoring the submit button and hiding the progress bar, so the form can be
     * sent again after an error.
     */
    @Override
    public void onResponse(String result, String method) {
        if (result.contains("Error: ") && result.contains("Токен не найден")) {
            Intent loginIntent = new Intent(this, com.melmelin.magnummobile.auth.LoginActivity.class);
            loginIntent.putExtra("OnScan", false);
            startActivity(loginIntent);
            AppState.showMessage(getApplicationContext(), "Error: ", result);
        } else if (result.contains("Error: ")) {
            AppState.showMessage(getApplicationContext(), "Error: ", result);
        } else if (result.contains("OK: ")) {
            AppState.showMessage(getApplicationContext(), "OK: ", result);
            finish();
        } else {
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
        }
        submitButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public void onButtonNewClick(View view) {
        String message = "";
        // Fields are checked in form order, and only the first missing one is reported.
        if (themeInput.getText().toString().isEmpty()) {
            message = "Введите тему проблемы";
        } else if (!Character.isDigit(Objects.requireNonNull(phoneInput.getText()).charAt(phoneInput.getText().length() - 1))) {
            message = "Введите свой номер телефона";
        } else if (nameInput.getText().toString().isEmpty()) {
            message = "Введите контактные данные";
        } else if (messageInput.getText().toString().isEmpty()) {
            message = "Опишите проблему";
        } else if (dateInput.getText().toString().isEmpty()) {
            message = "Введите дата для связи";
        } else if (timeInput.getText().toString().isEmpty()) {
            message = "Введите время для связи";
        }
        if(message.isEmpty()) {
            // The button stays hidden while the request runs, so the form cannot be sent twice;
            // onResponse shows it again.
            submitButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            Calendar c = Calendar.getInstance();
            // Calendar months are zero-based, pickedMonth is one-based
            c.set(pickedYear, pickedMonth - 1, pickedDay, pickedHour, pickedMinute);
            // Text fields go through AppState.encode. RequiredTime adds the zone's raw offset,
            // which excludes daylight saving, to the UTC millis. In a zone at plus three hours
            // that adds 10,800,000, so the number equals the local wall-clock time read as UTC.
            task = new HttpRequestTask(this, "mmNewRequest", "?token=" + AppState.token +
                    "&subject=" + AppState.encode(themeInput.getText().toString())
                    + "&body=" + AppState.encode(messageInput.getText().toString())
                    + "&phone=" + AppState.encode(phoneInput.getText().toString())
                    + "&personName=" + AppState.encode(nameInput.getText().toString())
                    + "&RequiredTime=" + (c.getTimeInMillis() + c.getTimeZone().getRawOffset()));
        }
       else Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_supports_add);
        setTitle("Техническая поддержка");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        themeInput = findViewById(R.id.etTheme);
        phoneInput = findViewById(R.id.etPhone);
        nameInput = findViewById(R.id.etFIO);
        messageInput = findViewById(R.id.etMessage);
        progressBar = findViewById(R.id.pbNext);
        submitButton = findViewById(R.id.btnNext);
        dateInput = findViewById(R.id.etDate);
        timeInput = findViewById(R.id.etTime);
        // The form starts with only the submit button visible.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up cancels a running submission and closes the screen, and the super call's result is
        // still returned.
        if (item.getItemId() == android.R.id.home) {
            if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) task.cancel(true);
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
