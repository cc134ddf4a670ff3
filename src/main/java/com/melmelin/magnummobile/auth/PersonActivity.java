/*
 * Shows a screen titled Личный кабинет on the activity_list_payments layout, with no content logic
 * of its own; the action bar's up arrow closes it.
 */
package com.melmelin.magnummobile.auth;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.melmelin.magnummobile.R;

public class PersonActivity extends AppCompatActivity {

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_payments);
        setTitle("Личный кабинет");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up finishes the screen, and the event is still passed to the superclass.
        if (menuItem.getItemId() == android.R.id.home) { finish(); }
        return super.onOptionsItemSelected(menuItem);
    }

}
