/*
 * Shows a help screen made of four web views, each filled with an HTML string resource, and turns
 * on the action bar's up arrow so that pressing it closes the screen.
 */
package com.torritro.hr_monitor.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

import com.torritro.hr_monitor.R;

public class AHRMHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // loadData renders each string resource as HTML decoded as UTF-8. The vertical scroll bar
        // of each view is switched off, and the same local variable is reused for all four views.
        WebView textView = findViewById(R.id.help1TextView);
        textView.setVerticalScrollBarEnabled(false);
        textView.loadData(getString(R.string.help_text1), "text/html; charset=utf-8", "utf-8");

        textView = findViewById(R.id.help2TextView);
        textView.setVerticalScrollBarEnabled(false);
        textView.loadData(getString(R.string.help_text2), "text/html; charset=utf-8", "utf-8");

        textView = findViewById(R.id.help3TextView);
        textView.setVerticalScrollBarEnabled(false);
        textView.loadData(getString(R.string.help_text3), "text/html; charset=utf-8", "utf-8");

        textView = findViewById(R.id.help4TextView);
        textView.setVerticalScrollBarEnabled(false);
        textView.loadData(getString(R.string.help_text), "text/html; charset=utf-8", "utf-8");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; finishing returns to the screen
        // that opened this one, and other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
