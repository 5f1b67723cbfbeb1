/*
 * Checks how recorded sessions are shared. Recordings are written through AHRMFilesStorage and
 * back-dated by some days, and the storage is saved as JSON in shared preferences, where the main
 * screen and the file chooser load it. The share menu item filters by period, the chooser screen
 * shares the checked rows, and AHRMFilesAdapter orders and groups the files. Each share ends in a
 * chooser intent wrapping ACTION_SEND_MULTIPLE with content URIs from the app's FileProvider.
 */
package com.torritro.hr_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.torritro.hr_monitor.activities.AHRMMainActivity;
import com.torritro.hr_monitor.activities.AHRMSelectFilesActivity;
import com.torritro.hr_monitor.adapters.AHRMFilesAdapter;
import com.torritro.hr_monitor.model.AHRMPeripheral;
import com.torritro.hr_monitor.model.AHRMStrapData;
import com.torritro.hr_monitor.model.AHRMStrapZones;
import com.torritro.hr_monitor.storage.AHRMDataStorage;
import com.torritro.hr_monitor.storage.AHRMFilesStorage;
import com.torritro.hr_monitor.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * 86,400,000 ms; as a long it makes daysAgo * DAY use long arithmetic, which int would
     * overflow from 25 days on.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;

    @Before
    public void setUp() {
        Phone.setUp();
        app = RuntimeEnvironment.getApplication();
        // Stores a peripheral before any recording is written.
        AHRMDataStorage.storeData(new AHRMPeripheral(app, "Strap", "C0:FF:EE:00:00:40"), AHRMDataStorage.PERIPHERAL_KEY);
        // FileProvider caches its roots for the process; each test here has its own files folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Writes one recording's three files as the main screen does, last modified daysAgo days ago. */
    private static void record(AHRMFilesStorage storage, Context context, long startTime, int daysAgo) {
        AHRMStrapData data = new AHRMStrapData();
        AHRMStrapZones zones = new AHRMStrapZones(context);
        // A plain 200 by 100 view, laid out so it has a size, is passed as both panels for the
        // image file.
        View panel = new View(context);
        panel.layout(0, 0, 200, 100);
        // Each recording is 60 seconds of empty data written as a log, an RR log and an image, all
        // named from the same startTime.
        storage.writeFile(context, startTime, 60, data, zones);
        storage.writeRRFile(context, startTime, 60, data);
        storage.writePngFile(context, startTime, data, zones, 60, panel, panel);
        // The file just written is taken as the last of each list, and its modified time is moved
        // daysAgo days back.
        for (List<File> files : List.of(storage.getLogFilesList(), storage.getLogRRFilesList(), storage.getPdfFilesList())) {
            files.get(files.size() - 1).setLastModified(System.currentTimeMillis() - daysAgo * DAY);
        }
    }

    /** Keeps the file lists where the main screen keeps them. */
    private void keep(AHRMFilesStorage storage) {
        // commit writes synchronously, so the preferences hold the lists before the next activity
        // is built.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString(AHRMFilesStorage.kFileStorage, new Gson().toJson(storage)).commit();
    }

    /**
     * Unwraps a chooser intent and returns the URIs its inner ACTION_SEND_MULTIPLE carries; it
     * fails if either action differs.
     */
    private static List<Uri> sharedUris(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void sharesTheFilesOfTheChosenPeriod() {
        AHRMMainActivity main = App.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_share);
        // With no recordings kept, the share item only shows the no-files toast.
        assertEquals(app.getString(R.string.toast_no_any_files), ShadowToast.getTextOfLatestToast());

        AHRMFilesStorage storage = new AHRMFilesStorage();
        // One recording ten days old and one from today.
        record(storage, app, 1000L, 10);
        record(storage, app, 2000L, 0);
        keep(storage);
        // The main screen is launched again so it reads the storage just kept.
        main = App.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // last week

        // Only today's recording falls within the last week, so three URIs come back, all from
        // start time 2000 ms, formatted as 00.00.02 on 1970-01-01.
        List<Uri> uris = sharedUris(shadowOf(main).getNextStartedActivity());
        assertEquals(3, uris.size());
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            assertEquals("com.torritro.hr_monitor.fileprovider", uri.getAuthority());
            assertTrue(uri.getLastPathSegment().contains("1970-01-01_00.00.02"));
        }
    }

    @Test
    public void sharesTheCheckedFiles() {
        AHRMFilesStorage storage = new AHRMFilesStorage();
        record(storage, app, 1000L, 1);
        record(storage, app, 2000L, 0);
        keep(storage);

        // Two recordings of three files each give six rows.
        AHRMSelectFilesActivity chooser = Robolectric.buildActivity(AHRMSelectFilesActivity.class).setup().get();
        ListView files = chooser.findViewById(R.id.files_listView);
        assertEquals(6, files.getAdapter().getCount());
        // Sharing with nothing checked shows the no-files toast.
        chooser.findViewById(R.id.share_button).performClick();
        assertEquals(app.getString(R.string.toast_no_any_files), ShadowToast.getTextOfLatestToast());

        // Rows 0 and 4 pick one file from each recording, and they are shared newest first: the
        // 2000 ms file, then the 1000 ms one.
        files.getAdapter().getView(0, null, files).findViewById(R.id.checkBox).performClick();
        files.getAdapter().getView(4, null, files).findViewById(R.id.checkBox).performClick();
        chooser.findViewById(R.id.share_button).performClick();

        List<Uri> uris = sharedUris(shadowOf(chooser).getNextStartedActivity());
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).getLastPathSegment().contains("00.00.02"));
        assertTrue(uris.get(1).getLastPathSegment().contains("00.00.01"));
    }

    @Test
    public void adapterListsNewestFirstUnderDayHeaders() {
        AHRMFilesStorage storage = new AHRMFilesStorage();
        record(storage, app, 1000L, 2);
        record(storage, app, 2000L, 0);
        AHRMFilesAdapter adapter = new AHRMFilesAdapter(app, storage);

        // Six files from two days, newest first. Rows 0 and 3 each begin a day and report view
        // type 1; the rest report type 0.
        assertEquals(6, adapter.getCount());
        assertTrue(adapter.getFiles().get(0).getFile().lastModified() > adapter.getFiles().get(5).getFile().lastModified());
        int[] headers = {1, 0, 0, 1, 0, 0};
        for (int i = 0; i < headers.length; i++) {
            assertEquals(headers[i], adapter.getItemViewType(i));
        }
    }
}
