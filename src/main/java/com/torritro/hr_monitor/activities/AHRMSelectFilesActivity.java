/*
 * Reads the file list stored as JSON in the app's private preferences and hands it to the adapter
 * behind the list view. The share button asks that adapter for the checked files' URIs and sends
 * them all through one chooser, or shows a toast when none is checked.
 */
package com.torritro.hr_monitor.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.adapters.AHRMFilesAdapter;
import com.torritro.hr_monitor.storage.AHRMFilesStorage;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Lists the saved files that the main screen keeps under kFileStorage, newest first under day
 * headers, and shares the checked ones in one intent.
 */
public class AHRMSelectFilesActivity extends AppCompatActivity {

    /**
     * Set in onCreate before the share button gets its listener, so shareSelectedFiles always
     * finds it set.
     */
    private AHRMFilesAdapter mFilesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_files);

        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        // With no entry under kFileStorage, getString returns null and Gson's fromJson gives null,
        // so the adapter then receives a null storage.
        AHRMFilesStorage filesStorage = new Gson().fromJson(prefs.getString(AHRMFilesStorage.kFileStorage, null), AHRMFilesStorage.class);

        mFilesAdapter = new AHRMFilesAdapter(this, filesStorage);
        ListView filesList = findViewById(R.id.files_listView);
        filesList.setAdapter(mFilesAdapter);

        Button shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(v -> shareSelectedFiles());
    }

    private void shareSelectedFiles() {
        ArrayList<Uri> uris = mFilesAdapter.getSelectedURIFiles(this);
        // Nothing checked: the toast replaces the chooser and no intent is sent.
        if (uris.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_no_any_files), Toast.LENGTH_LONG).show();
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setType("*/*");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.action_share)));
    }
}
