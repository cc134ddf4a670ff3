/*
 * Second registration screen: it shows the activity_reg_shop layout. Its button clears
 * AppState.scanAllowed and opens ScanInfoActivity while this screen stays on the back stack, and
 * the up arrow finishes it.
 */
package com.melmelin.magnummobile.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.scanner.ScanInfoActivity;

import common.AppState;

public class RegShopActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_shop);
        setTitle("Регистрация 2/2");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    public void onButtonRegShopClick(View view) {
        // The same flag reset as the main screen's scan button, done before ScanInfoActivity
        // starts.
        AppState.scanAllowed = false;
        startActivity(new Intent(RegShopActivity.this, ScanInfoActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) { finish(); }
        return super.onOptionsItemSelected(menuItem);
    }

}
