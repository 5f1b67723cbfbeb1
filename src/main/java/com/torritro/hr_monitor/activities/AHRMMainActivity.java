/*
 * Runs the main heart rate screen: it binds to a Bluetooth LE service, listens for that service's
 * broadcasts to connect, decode heart rate notifications and read the strap battery, and shows
 * live values through a pager adapter and an androidplot chart. A one-second timer records a
 * session while the record button is on; incoming beats go into the current strap data and zone
 * buffers, and on stop those buffers are handed to a background thread that writes log, RR and
 * image files. Handler callbacks watch each connection attempt: a plain connect that times out
 * schedules a delayed reconnect, while a drop during recording runs up to eight auto-connect
 * attempts before the session is stopped and saved. Startup order matters: the pager, service
 * binding and plot come first, then a delayed initScreen checks Bluetooth and either connects to
 * the stored strap or opens pairing.
 */
package com.torritro.hr_monitor.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.ble.AHRMBluetoothService;
import com.torritro.hr_monitor.ble.AHRMGattAttributes;
import com.torritro.hr_monitor.fragments.AHRMMainPagerAdapter;
import com.torritro.hr_monitor.model.AHRMPeripheral;
import com.torritro.hr_monitor.model.AHRMStrapData;
import com.torritro.hr_monitor.model.AHRMStrapSeries;
import com.torritro.hr_monitor.model.AHRMStrapZones;
import com.torritro.hr_monitor.storage.AHRMDataStorage;
import com.torritro.hr_monitor.storage.AHRMFilesStorage;
import com.torritro.hr_monitor.util.AHRMUtil;
import com.torritro.hr_monitor.views.AHRMPlotZonesView;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.google.gson.Gson;

import java.io.File;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields are read and written on the main thread: timer ticks, handler callbacks and broadcasts
 * all run there, and the file writer thread receives its session buffers as locals.
 */
public class AHRMMainActivity extends AppCompatActivity {

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    private AHRMBluetoothService mBluetoothLeService;
    /**
     * Created by initScreen once the plot's grid rectangle is known; updateBarZones skips it while
     * it is still null.
     */
    private AHRMPlotZonesView mPlotZonesView;

    // Strap data
    private AHRMStrapData mStrapData;
    /**
     * Zone statistics for the current session; replaced at record start and after createDataFile,
     * created on demand by showData, and recalculated after the settings screen returns.
     */
    private AHRMStrapZones mStrapZones;

    //Plot data
    private XYPlot mPlot;
    /**
     * The series on the plot for the newest strap segment; updatePlotData removes and rebuilds it
     * every tick. Setting it to null on a drop or reconnect leaves the old segment's line on the
     * chart, and a new one is started.
     */
    private SimpleXYSeries mLastSeries;

    /**
     * Set only for progress texts other than the connecting string; stopProgress dismisses it and
     * sets it back to null.
     */
    private AlertDialog mProgressDialog;
    /**
     * Null until onCreateOptionsMenu runs; the connecting spinner and the connect and disconnect
     * icons are shown on this item.
     */
    @Nullable private MenuItem mConnectionMenuItem;

    //Recording data
    private Timer mRecordTimer;
    /**
     * Mirrors the record button state; timeoutConnect and the last auto-connect timeout also clear
     * it.
     */
    private boolean mRecordStarted;
    /**
     * Elapsed recording seconds; each tick plots the current value and then increments it, and the
     * chart's time axis grows with it past 60.
     */
    private int mSeconds;
    /**
     * Wall clock time in milliseconds at record start, passed to all three file writers.
     */
    private long mStartRecordTime;

    /**
     * While true, the services-discovered and disconnected broadcasts are ignored, so the pairing
     * and settings screens can connect and disconnect without this screen reacting.
     */
    private boolean mSettingsMode; //mSettingsMode is true when call to SettingsActivity or ScanActivity
    /**
     * The reconnect runnable only starts a connection while this is true; otherwise it tries again
     * after RECONNECT_TIME.
     */
    private boolean mForegroundMode; //mForegroundMode is true when MainActivity is running

    //Pagination
    private AHRMMainPagerAdapter mMainPagerAdapter;

    //Files data
    private AHRMFilesStorage filesStorage;

    /**
     * Created at the end of onCreate on the main thread, so every timeout and reconnect runnable
     * posted to it runs on the main thread.
     */
    private Handler mHandler;
    /**
     * Kept so prepareToDestroy can unbind the same connection.
     */
    private ServiceConnection mServiceConnection;

    /**
     * Reset to 0 when the strap drops during recording and again after the last allowed attempt.
     */
    private int mAutoConnectCount; //Number of reconnections

    private final String TAG = getClass().getSimpleName();
    /**
     * Each auto-connect attempt waits 2 s before connecting, then 15 s for the timeout: 8 × 17 s =
     * 136 s before the session is stopped.
     */
    private static final int NUMBER_OF_CONNECTIONS = 8; // each connection lasts 15 seconds
    /**
     * The three request codes are distinct so onActivityResult can tell which screen returned.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_SETTINGS = 0;
    private static final int REQUEST_PAIRING = 2;
    /**
     * Counted from the connect call, which itself runs 2 s after startConnect or startAutoConnect.
     */
    private static final long TIMEOUT_CONNECT = 15000; //Time of connection in milliseconds
    /**
     * Delay before a new plain connect after timeoutConnect, and the retry interval while the
     * activity is in the background.
     */
    private static final long RECONNECT_TIME= 20000;

    /**
     * The three selectors are the only values getPlotBoundary answers; any other value gives 0.
     */
    private static final int TYPE_MIN = 1;
    private static final int TYPE_MAX = 2;
    private static final int TYPE_STEP = 3;

    /**
     * The adapter must exist before initAppState, because updateBarZones calls it. Binding the
     * service and plot setup happen here, while the Bluetooth checks wait for initScreen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Initialize main pager
        mMainPagerAdapter = new AHRMMainPagerAdapter(getSupportFragmentManager());

        //Restore stored for app data
        restoreAppData();

        //Initialize state of app
        initAppState();

        //Add pager
        ViewPager pager = findViewById(R.id.pager);
        // Three pages; changePanelPoint keeps the position dots in step with the selected page.
        pager.setAdapter(mMainPagerAdapter);
        // Only page selection matters; scrolling callbacks are left empty.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                changePanelPoint(position);
            }

            @Override public void onPageScrollStateChanged(int state) {}
        });

        //Add click listener on button
        Button button = findViewById(R.id.button);
        // Starting requires a connected strap; stopping goes through a confirmation dialog.
        button.setOnClickListener(v -> {
            if (!mRecordStarted) {
                if (mBluetoothLeService.getConnectionState() != AHRMBluetoothService.STATE_CONNECTED) {
                    Toast.makeText(AHRMMainActivity.this, getString(R.string.toast_disconnected), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The flag is set before the timer starts, so the broadcast receiver treats a
                // later drop as a recording drop.
                mRecordStarted = true;
                onClickRecord(true);
            } else {
                //Confirm stopping the record
                AlertDialog.Builder dialog = new AlertDialog.Builder(AHRMMainActivity.this);
                dialog.setTitle(getString(R.string.stop_title)).setMessage(getString(R.string.stop_message))
                      .setPositiveButton(getString(android.R.string.ok), (dialogInterface, i) -> {
                        // onClickRecord(false) stops the timer and writes files only if a timer
                        // was running.
                        mRecordStarted = false;
                        onClickRecord(false);

                        // Stop autoconnect and clean pager
                        if (mBluetoothLeService.getConnectionState() != AHRMBluetoothService.STATE_CONNECTED) {
                            mHandler.removeCallbacks(timeoutAutoConnect);
                            mMainPagerAdapter.resetData();
                            mMainPagerAdapter.notifyDataSetChanged();
                            startConnect();
                        }

                    }).setNegativeButton(getString(android.R.string.cancel), null).show();
            }
        });

        // Launch company web site
        ImageView torritro = findViewById(R.id.torritro_imageView);
        // Opens the web page in a browser only after the user confirms.
        torritro.setOnClickListener(v -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(AHRMMainActivity.this);
            dialog.setTitle(getString(R.string.web_title)).setMessage(getString(R.string.web_message))
                    .setPositiveButton(getString(android.R.string.ok), (dialogInterface, i) -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.vendor.example"));
                        startActivity(intent);
                    }).setNegativeButton(getString(android.R.string.cancel), null).show();
        });

        //Register broadcaster
        registerReceiver(mGattUpdateReceiver, makeIntentFilter());

        // Created here rather than in a field initializer, so it uses the main thread's looper.
        mHandler = new Handler();
        // Runs after 2 s; initScreen then retries each second until the plot has a grid rectangle.
        mHandler.postDelayed(initScreen, 2000);
    }

    /**
     * The menu item is kept so connection state can later change its icon or show a spinner on it.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mConnectionMenuItem = menu.findItem(R.id.action_connection);
        return true;
    }

    /**
     * Handles the toolbar actions; each handled item except About returns true.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings mode is set before the pairing screen opens so its connection events are
        // ignored here; onActivityResult clears it.
        if (id == R.id.action_connection) {
            mSettingsMode = true;
            startActivityForResult(new Intent(this, AHRMStrapActivity.class), REQUEST_PAIRING);
            return true;
        }

        // shareFiles needs at least one log, RR and PDF file, and otherwise only shows a toast.
        if (id == R.id.action_share) {
            shareFiles();
            return true;
        }

        // Same mode as pairing, so a strap change broadcast during settings enables heart rate
        // notifications.
        if (id == R.id.action_settings) {
            mSettingsMode = true;
            startActivityForResult(new Intent(this, AHRMSettingsActivity.class), REQUEST_SETTINGS);
            return true;
        }

        if (id == R.id.action_help) {
            startActivity(new Intent(this, AHRMHelpActivity.class));
            return true;
        }

        if (id == R.id.action_about) {
            //Show about dialog
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.about));
            dialog.setMessage(AHRMUtil.aboutInfo());
            dialog.setPositiveButton(android.R.string.ok, null);
            AlertDialog alertDialog = dialog.show();

            // Center terms
            TextView message = alertDialog.findViewById(android.R.id.message);
            if (message != null) {
                message.setGravity(Gravity.CENTER);
            }

            alertDialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Settings return recalculates zones and refreshes max heart rate displays; enabling Bluetooth
     * continues the startup that initScreen stopped; refusing it closes the screen.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS) {
            mSettingsMode = false;

            // Recalculate data
            if (mStrapZones != null) {
                // Zone limits may have changed in settings, so the current session's statistics
                // are recomputed with them.
                mStrapZones.recalculate();
            }
            updateMaxHr();
        } else if (requestCode == REQUEST_PAIRING) {
            // Only the mode is cleared; the connection is left to the broadcasts raised during
            // pairing.
            mSettingsMode = false;

        } else if (requestCode == REQUEST_ENABLE_BT) {
            // Same steps as the end of initScreen: a fresh data buffer, then connect to the stored
            // strap or open scanning.
            if (resultCode == Activity.RESULT_OK) {
                // Init data buffer, as initScreen does when Bluetooth is already on
                mStrapData = new AHRMStrapData();
                AHRMPeripheral peripheral = (AHRMPeripheral) AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY);
                if (peripheral != null) {
                    startConnect();
                } else {
                    mSettingsMode = true;
                    startActivityForResult(new Intent(this, AHRMScanActivity.class), REQUEST_PAIRING);
                }
            } else {
                // The screen cannot work without Bluetooth, so it closes when the user refuses to
                // enable it.
                finish();
            }
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // Read by the reconnect runnable to hold reconnects while in the background.
        mForegroundMode = true;
    }

    /**
     * Applies the stored keep-screen-on setting each time the screen becomes visible.
     */
    @Override protected void onResume() {
        super.onResume();

        // Check prevent screen lock
        boolean screen = (boolean) AHRMDataStorage.restoreData(AHRMDataStorage.SCREEN_KEY);
        // The cast unboxes the stored value, so restoreData must return a non-null Boolean for
        // SCREEN_KEY.
        if (screen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Cleared on every pause so the screen is kept on only while this activity is in front;
        // onResume adds it back.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override protected void onStop() {
        super.onStop();
        mForegroundMode = false;
        // Saves the file list on every stop, not only on destroy.
        storeAppData();
    }

    /**
     * Leaving asks for confirmation; only OK reaches the default back handling.
     */
    @Override public void onBackPressed() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(AHRMMainActivity.this);
        dialog.setTitle(getString(R.string.exit)).setMessage(getString(R.string.exit_message))
                .setPositiveButton(getString(android.R.string.ok), (dialogInterface, i) -> {
                    // Launch parent super
                    super.onBackPressed();
                }).setNegativeButton(getString(android.R.string.cancel), null).show();
    }

    @Override public void onDestroy() {
        // Closes the connection and unbinds before the activity is torn down.
        prepareToDestroy();
        super.onDestroy();
    }

    /**
     * Binding is asynchronous: mBluetoothLeService stays null until onServiceConnected runs, so
     * code that runs first sees no service.
     */
    public void initServiceConnection() {
        Log.i(TAG, "Start init BluetoothLeService");

        // Code to manage Service lifecycle.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                // The service runs in this process, so the binder is its LocalBinder and hands
                // back the instance directly.
                mBluetoothLeService = ((AHRMBluetoothService.LocalBinder) service).getService();
                Log.i(TAG, "BluetoothLeService initialized!");
                // A failed initialize is only logged; the service reference stays set.
                if (!mBluetoothLeService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Called when the service's process dies; later calls see null and skip service
                // work.
                mBluetoothLeService = null;
                Log.e(TAG, "BluetoothLeService has been killed!");
            }
        };

        Intent gattServiceIntent = new Intent(this, AHRMBluetoothService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; unbindService in
        // prepareToDestroy releases it.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Reads the file storage saved as JSON under the app name's preferences.
     */
    private void restoreAppData() {
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);

        //Restore data
        filesStorage = new Gson().fromJson(prefs.getString(AHRMFilesStorage.kFileStorage, null), AHRMFilesStorage.class);

        // Gson returns null for a missing key, so a first run starts with an empty storage.
        if (filesStorage == null) {
            filesStorage = new AHRMFilesStorage();
        }
    }

    /**
     * Serialises the whole file storage back to JSON; apply writes it in the background.
     */
    private void storeAppData() {
        //Store app data
        SharedPreferences.Editor editor = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE).edit();
        editor.putString(AHRMFilesStorage.kFileStorage, new Gson().toJson(filesStorage));
        editor.apply();
    }

    //Initialize state of app
    private void initAppState() {
        // Bind to Bluetooth service
        initServiceConnection();

        //Update zone bars
        updateBarZones();

        // Init plot
        initPlot();
    }

    /**
     * The adapter and the plot overlay both read zone limits, so both are refreshed after a zone
     * or max heart rate change.
     */
    private void updateBarZones() {
        mMainPagerAdapter.updateBarZones();
        mMainPagerAdapter.notifyDataSetChanged();

        //Update bars
        if (mPlotZonesView != null) {
            mPlotZonesView.initZones();
            mPlotZonesView.invalidate();
        }
    }

    /**
     * Fixes the Y axis at 40 to 220 bpm with a label every 20, and starts the X axis at 0 to 60
     * seconds until a recording passes a minute.
     */
    private void initPlot() {
        //setup plot
        mPlot = findViewById(R.id.chart);

        mPlot.setPlotMargins(0, 0, 0, 0);
        mPlot.setPlotPadding(AHRMUtil.dpToPx(-10), AHRMUtil.dpToPx(-8), 0, AHRMUtil.dpToPx(-10));
        mPlot.setBackgroundPaint(null);
        mPlot.setBorderPaint(null);

        mPlot.getGraphWidget().setMargins(0, 0, 0, 0);
        mPlot.getGraphWidget().setPadding(AHRMUtil.dpToPx(20), 0, AHRMUtil.dpToPx(20), AHRMUtil.dpToPx(10));
        mPlot.getGraphWidget().setBackgroundPaint(null);
        mPlot.getGraphWidget().setGridBackgroundPaint(null);

        Paint lineFill = new Paint();
        lineFill.setColor(getResources().getColor(R.color.colorPrimary));
        lineFill.setStrokeWidth(AHRMUtil.dpToPx(1));
        mPlot.getGraphWidget().setDomainOriginLinePaint(lineFill);
        mPlot.getGraphWidget().setRangeOriginLinePaint(lineFill);

        mPlot.getGraphWidget().getRangeLabelPaint().setTextSize(AHRMUtil.dpToPx(9));
        mPlot.getGraphWidget().getDomainLabelPaint().setTextSize(AHRMUtil.dpToPx(8));
        mPlot.getGraphWidget().getRangeLabelPaint().setColor(getResources().getColor(R.color.colorPrimary));
        mPlot.getGraphWidget().getDomainLabelPaint().setColor(getResources().getColor(R.color.colorPrimary));

        // Uses the same values as updatePlotRange, so both paths give the same axis.
        mPlot.setRangeBoundaries(getPlotBoundary(TYPE_MIN), BoundaryMode.FIXED, getPlotBoundary(TYPE_MAX), BoundaryMode.FIXED);
        mPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, getPlotBoundary(TYPE_STEP));

        mPlot.setRangeValueFormat(new Format() {
            @Override
            public StringBuffer format(Object object, @NonNull StringBuffer buffer, @NonNull FieldPosition field) {
                int value = ((Number) object).intValue();

                if (value <= 200) {
                    return new StringBuffer(String.format(Locale.ENGLISH, "%d ", value));
                } else {
                    return new StringBuffer("");
                }
            }

            @Override
            public Object parseObject(String string, @NonNull ParsePosition position) {
                // Parsing is not used by the chart, so it returns null.
                return null;
            }
        });

        mPlot.setDomainValueFormat(new Format() {
            @Override public StringBuffer format(Object object, @NonNull StringBuffer buffer, @NonNull FieldPosition field) {
                // Domain values are seconds, shown as time text by secondsToTimeFormat.
                return new StringBuffer(AHRMUtil.secondsToTimeFormat(((Number) object).intValue()));
            }

            @Override public Object parseObject(String string, @NonNull ParsePosition position) { return null; }
        });

        // Same domain setup as updatePlotData uses while a recording is 60 seconds or shorter.
        mPlot.setDomainBoundaries(0, BoundaryMode.FIXED, 60, BoundaryMode.FIXED);
        mPlot.setDomainStep(XYStepMode.SUBDIVIDE, 7);

        mPlot.redraw();
    }

    /**
     * Removes every series so a new recording starts on an empty chart; does nothing if the plot
     * is missing or has no series.
     */
    private void clearPlot() {
        if (mPlot == null) { return; }

        Set<XYSeries> series = mPlot.getSeriesSet();
        if (series == null || series.isEmpty()) { return; }

        for (XYSeries serie : series) {
            mPlot.removeSeries(serie);
        }
    }

    /**
     * Called once per timer tick. Because the tick passes mSeconds++, mSeconds is already one more
     * than time here: the tick for time 60 sees 61 and widens the axis.
     */
    private void updatePlotData(int time) {
        if (mStrapData == null) { return; }

        // The point is added before the series is rebuilt, so the new point is drawn on this tick.
        mStrapData.addData(time);

        // Check if all is fine
        AHRMStrapSeries strapSeries = mStrapData.getLastSeries();
        // No series yet means nothing to draw this tick.
        if (strapSeries == null) { return; }

        // Only the newest segment is rebuilt; earlier segments stay on the plot as added.
        if (mLastSeries != null) {
            mPlot.removeSeries(mLastSeries);
        }

        // Built from the current time and bpm lists of the newest segment, so the whole segment is
        // redrawn each tick.
        mLastSeries = new SimpleXYSeries(strapSeries.getTimeList(), strapSeries.getBpmList(), "HR");
        LineAndPointFormatter connectedFormat =  new LineAndPointFormatter(getResources().getColor(R.color.colorPlotLine), null, null, null);
        // Disconnected segments are drawn transparent, leaving a gap in the line.
        LineAndPointFormatter disconnectedFormat =  new LineAndPointFormatter(Color.TRANSPARENT, null, null, null);

        connectedFormat.getLinePaint().setStrokeJoin(Paint.Join.ROUND);
        connectedFormat.getLinePaint().setStrokeWidth(AHRMUtil.dpToPx(2));

        // The segment's connected flag picks the visible or invisible formatter.
        mPlot.addSeries(mLastSeries, strapSeries.isConnected() ? connectedFormat : disconnectedFormat);

        // After a minute the axis stretches to the recording length: at mSeconds 150 the range is
        // 0 to 150 with a step from AHRMUtil.commonMultiple(30, 10), since (int)(150 / 5.0) is 30.
        if (mSeconds > 60) {
            mPlot.setDomainBoundaries(0, BoundaryMode.FIXED, mSeconds, BoundaryMode.FIXED);
            mPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, AHRMUtil.commonMultiple((int)(mSeconds / 5.0), 10));
        } else {
            mPlot.setDomainBoundaries(0, BoundaryMode.FIXED, 60, BoundaryMode.FIXED);
            mPlot.setDomainStep(XYStepMode.SUBDIVIDE, 7);
        }

        mPlot.redraw();
    }

    /**
     * Re-applies the fixed range from getPlotBoundary and redraws; called after max heart rate
     * changes.
     */
    private void updatePlotRange() {
        mPlot.setRangeBoundaries(getPlotBoundary(TYPE_MIN), BoundaryMode.FIXED, getPlotBoundary(TYPE_MAX), BoundaryMode.FIXED);
        mPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, getPlotBoundary(TYPE_STEP));
        mPlot.redraw();
    }

    /**
     * Refreshes the zone bars and the plot range together.
     */
    private void updateMaxHr() {
        updateBarZones();
        updatePlotRange();
    }

    /**
     * The connecting string is matched by text: it gets a white spinner on the toolbar item and
     * the cancel listener is not used. Any other text opens a message dialog, if the activity is
     * not finishing. The earlier indicator is cleared first.
     */
    private void startProgress(String description, @Nullable DialogInterface.OnCancelListener cancelListener) {
        stopProgress();

        if (description.equals(getString(R.string.connecting))) {
            if (mConnectionMenuItem != null) {
                ProgressBar progressBar = new ProgressBar(this);
                progressBar.setLayoutParams(new LinearLayout.LayoutParams(AHRMUtil.dpToPx(30), AHRMUtil.dpToPx(30)));
                // Before Lollipop the spinner is tinted through a wrapped drawable; later versions
                // use a colour filter on the indeterminate drawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Drawable drawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
                    DrawableCompat.setTint(drawable, ContextCompat.getColor(this, android.R.color.white));
                    progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
                } else {
                    progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_IN);
                }
                mConnectionMenuItem.setActionView(progressBar);
            }
        } else if (!isFinishing()) {
            stopProgress();

            if (cancelListener != null) {
                // The cancel listener runs when the user dismisses the dialog with back or an
                // outside touch.
                mProgressDialog = new AlertDialog.Builder(this).setMessage(description).setOnCancelListener(cancelListener).show();
            } else {
                mProgressDialog = new AlertDialog.Builder(this).setMessage(description).show();
            }
        }
    }

    /**
     * Dismisses the dialog if one is open; only when there is none is the toolbar spinner removed.
     */
    private void stopProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        } else if (mConnectionMenuItem != null) {
            mConnectionMenuItem.setActionView(null);
        }
    }

    /**
     * True starts a recording; false stops it and writes the files only if a timer was running, so
     * a second stop does nothing.
     */
    private void onClickRecord(boolean value) {
        if (value) {
            startRecord();
        } else {
            if (mRecordTimer == null) { return; }
            stopRecord();
            createDataFile();
        }
    }

    /**
     * Cancels every pending timeout and reconnect so only this attempt is timed. The connect runs
     * 2 s later, and timeoutConnect fires 15 s after that unless the notification-enabled
     * broadcast removes it first.
     */
    private void startConnect() {
        //Close last connection
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }

        final AHRMPeripheral peripheral = (AHRMPeripheral) AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY);
        if (peripheral == null) {
            // Without a stored strap there is nothing to connect to; no timeout is armed.
            Toast.makeText(this, getString(R.string.no_device), Toast.LENGTH_SHORT).show();
            return;
        }

        //Show connect progress
        mHandler.removeCallbacks(timeoutConnect);
        mHandler.removeCallbacks(timeoutAutoConnect);
        mHandler.removeCallbacks(reconnect);
        // The text is the connecting string, so startProgress shows the toolbar spinner and does
        // not attach this listener.
        startProgress(getString(R.string.connecting), dialogInterface -> cancelConnect());

        // Wait for the BLE stack to complete
        mHandler.postDelayed(() -> {
            // Connect
            if (mBluetoothLeService != null) {
                mBluetoothLeService.connect(peripheral.getAddress());
            }

            // Armed even when the service is null, so a missing service still leads to the timeout
            // and a later reconnect.
            mHandler.postDelayed(timeoutConnect, TIMEOUT_CONNECT);

        }, 2000);
    }

    /**
     * Removes only the plain connect timeout, clears the indicator and closes the connection.
     */
    private void cancelConnect() {
        // Cancel timeout
        mHandler.removeCallbacks(timeoutConnect);
        stopProgress();

        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }
    }

    /**
     * Same as startConnect, but arms timeoutAutoConnect, which counts attempts and keeps the
     * recording running between them.
     */
    private void startAutoConnect() {
        //Close last connection
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }

        final AHRMPeripheral peripheral = (AHRMPeripheral) AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY);
        if (peripheral == null) {
            Toast.makeText(this, getString(R.string.no_device), Toast.LENGTH_SHORT).show();
            return;
        }

        //Show connect progress
        mHandler.removeCallbacks(timeoutConnect);
        mHandler.removeCallbacks(timeoutAutoConnect);
        mHandler.removeCallbacks(reconnect);
        startProgress(getString(R.string.connecting), dialogInterface -> cancelConnect());

        // Wait for the BLE stack before reconnecting
        mHandler.postDelayed(() -> {
            // Connect
            if (mBluetoothLeService != null) {
                mBluetoothLeService.connect(peripheral.getAddress());
            }

            // Reset failed autoconnect if needed
            mHandler.postDelayed(timeoutAutoConnect, TIMEOUT_CONNECT);

        }, 2000);
    }

    /**
     * removeCallbacksAndMessages(null) also drops the delayed connect lambdas and a pending
     * initScreen. unbindService comes last, after the service's own close.
     */
    private void prepareToDestroy() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }
        mHandler.removeCallbacks(timeoutConnect);
        mHandler.removeCallbacks(timeoutAutoConnect);
        mHandler.removeCallbacks(reconnect);

        //Unregister receiver
        unregisterReceiver(mGattUpdateReceiver);
        stopProgress();
        stopRecord();
        mHandler.removeCallbacksAndMessages(null);

        unbindService(mServiceConnection);
    }

    /**
     * Resets the counters and buffers for a new session. The timer fires first after 1 s and then
     * every second on its own thread, and each tick posts its work to the main thread.
     */
    private void startRecord() {
        mSeconds = 0;
        mStartRecordTime = System.currentTimeMillis();
        mStrapData = new AHRMStrapData();
        mStrapZones = new AHRMStrapZones(this);

        // Clear plot before new render
        clearPlot();

        // Clear last timer
        if (mRecordTimer != null) {
            // A leftover timer is cancelled so two timers never tick into the same session.
            mRecordTimer.cancel();
            mRecordTimer.purge();
            mRecordTimer = null;
        }

        // Start new timer
        mRecordTimer = new Timer();
        mRecordTimer.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() {
                runOnUiThread(() -> {
                    // A disconnected tick adds a disconnected point and shows the disconnected
                    // view; a connected tick refreshes the strap and zone views.
                    if (mBluetoothLeService.getConnectionState() != AHRMBluetoothService.STATE_CONNECTED) {
                        mStrapData.addDisconnectedData();
                        showDisconnectedData();
                    } else {
                        showStrapData();
                        showStrapZones();
                    }
                    // The first tick plots time 0 and leaves mSeconds at 1.
                    updatePlotData(mSeconds++);
                });
            }
        }, 1000, 1000);

        startButtonAnimation(true);
    }

    /**
     * To stop, the animation background is set again first, so the cast to AnimationDrawable
     * holds; the animation is stopped and then replaced with the toggle selector.
     */
    private void startButtonAnimation(boolean enable) {
        Button button = findViewById(R.id.button);
        if (enable) {
            button.setBackgroundResource(R.drawable.button_on_anim);
            ((AnimationDrawable)button.getBackground()).start();
        } else {
            button.setBackgroundResource(R.drawable.button_on_anim);
            ((AnimationDrawable)button.getBackground()).stop();
            button.setBackgroundResource(R.drawable.toggle_selector);
        }
    }

    /**
     * Stops the animation, then cancels the timer if one is running; with no timer, only the
     * button changes.
     */
    private void stopRecord() {
        startButtonAnimation(false);

        // Clear timer
        if (mRecordTimer != null) {
            mRecordTimer.cancel();
            mRecordTimer.purge();
            mRecordTimer = null;
        }
    }

    /**
     * Update Strap Data and zones
     * @param data - Byte data from GATT
     */
    private void decodeStrapData(byte[] data) {
        if (mStrapData == null) { return; }

        // The decoder stores the packet in the strap data and returns the bpm used below.
        int bpm = mStrapData.decodeHRMeasurementPackage(data);
        if (mStrapZones != null) {
            mStrapZones.addDataAndCalculate(bpm);
        }

        if (mRecordTimer == null) {
            showData();
        } else {
            mStrapData.calculateCalories(bpm);
        }
    }

    /**
     * Show strap data
     */
    private void showStrapData() {
        // Also writes the elapsed time, using the same format as the chart axis.
        if (mStrapData == null) { return; }

        mMainPagerAdapter.showStrapData(mStrapData, mStrapZones);
        mMainPagerAdapter.notifyDataSetChanged();

        // Show timer
        TextView time = findViewById(R.id.time_textView);
        time.setText(AHRMUtil.secondsToTimeFormat(mSeconds));
    }

    /**
     * Show current bpm on strap
     */
    private void showData() {
        // Buffers are created on demand so the live bpm can show before any recording starts.
        if (mStrapData == null) {
            mStrapData = new AHRMStrapData();
        }

        if (mStrapZones == null) {
            mStrapZones = new AHRMStrapZones(this);
        }

        mMainPagerAdapter.showShortData(mStrapData, mStrapZones);
        mMainPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Show zones info
     */
    private void showStrapZones() {
        // The zone page gets the elapsed seconds along with the zone data.
        if (mStrapZones == null) { return; }

        mMainPagerAdapter.showStrapZones(mStrapZones, mSeconds);
        mMainPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Show info when disconnected
     */
    private void showDisconnectedData() {
        // The adapter is given the current buffers even while the strap is gone.
        mMainPagerAdapter.showDisconnectedData(mStrapData, mStrapZones);
        mMainPagerAdapter.notifyDataSetChanged();

        // Show timer
        TextView time = findViewById(R.id.time_textView);
        time.setText(AHRMUtil.secondsToTimeFormat(mSeconds));
    }

    /**
     * True shows the active strap's name and the connect icon; false shows the disconnected text
     * and icon.
     */
    private void showConnectedStrap(boolean show) {
        //Show peripheral name
        TextView title = findViewById(R.id.connection_info);

        if (show) {
            // No service means no active strap to show, so the title and icon are left as they
            // are.
            if (mBluetoothLeService == null) { return; }

            AHRMPeripheral peripheral = mBluetoothLeService.getActivePeripheral();
            if (peripheral != null) {
                title.setText(peripheral.getName());
            }

            if (mConnectionMenuItem != null) {
                // Context.getDrawable exists from M; older versions use the Resources method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mConnectionMenuItem.setIcon(getDrawable(R.mipmap.ic_connect));
                } else {
                    mConnectionMenuItem.setIcon(getResources().getDrawable(R.mipmap.ic_connect));
                }
            }
        } else {
            title.setText(getString(R.string.disconnected));

            if (mConnectionMenuItem != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mConnectionMenuItem.setIcon(getDrawable(R.mipmap.ic_disconnect));
                } else {
                    mConnectionMenuItem.setIcon(getResources().getDrawable(R.mipmap.ic_disconnect));
                }
            }
        }
    }

    /**
     * Hands the finished session to a worker thread and gives the screen fresh buffers at once.
     */
    private void createDataFile() {
        if (filesStorage == null || mStrapData == null) { return; }

        // Not the connecting string, so a dialog is shown with no cancel listener; the worker's
        // last step dismisses it.
        startProgress("Writing file...", null);

        // Both panels are captured for the image file.
        final View zonesPanel = mMainPagerAdapter.getZonesPanel();
        final View chartPanel = findViewById(R.id.chart_panel);

        // The thread writes this session alone: the screen goes on with new buffers, so beats
        // that arrive after the stop, or a new recording, do not reach it.
        final int seconds = --mSeconds;
        final long startRecordTime = mStartRecordTime;
        final AHRMStrapData strapData = mStrapData;
        final AHRMStrapZones strapZones = mStrapZones;
        mStrapData = new AHRMStrapData();
        mStrapZones = new AHRMStrapZones(this);

        // Writes the data, RR and image files in that order, then returns to the main thread to
        // clear the dialog and save the file storage.
        new Thread(() -> {
            // Write data
            filesStorage.writeFile(AHRMMainActivity.this, startRecordTime, seconds, strapData, strapZones);

            // Write RR data
            filesStorage.writeRRFile(AHRMMainActivity.this, startRecordTime, seconds, strapData);

            // Write screenshot data
            filesStorage.writePngFile(AHRMMainActivity.this, startRecordTime, strapData, strapZones, seconds, zonesPanel, chartPanel);

            runOnUiThread(() -> {
                stopProgress();
                storeAppData();
            });

        }).start();
    }

    /**
     * Launch native share dialog
     */
    private void shareFiles() {
        // All three lists must contain at least one file, or only a toast is shown.
        List<File> logFiles   = filesStorage.getLogFilesList();
        List<File> logRRFiles = filesStorage.getLogRRFilesList();
        List<File> pdfFiles   = filesStorage.getPdfFilesList();
        if (logFiles.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_no_any_files), Toast.LENGTH_LONG).show();
            return;
        }

        if (logRRFiles.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_no_any_files), Toast.LENGTH_LONG).show();
            return;
        }

        if (pdfFiles.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_no_any_files), Toast.LENGTH_LONG).show();
            return;
        }

        // Set the time to 00:00:00:000 of the day
        Calendar calendar = Calendar.getInstance();
        // Midnight today in local time, the base for the day, week and month cut-offs.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long timestampStartDay = calendar.getTimeInMillis();
        Log.i(TAG, "Start of day: " + timestampStartDay);

        // Filled by the chosen option and sent as one share.
        final ArrayList<Uri> mUris =  new ArrayList<>();

        // The click handler tests which by position, so this order sets what each index means.
        final String[] itemArrays = {
                getResources().getString(R.string.dialog_select_files),
                getResources().getString(R.string.dialog_upload_last),
                getResources().getString(R.string.dialog_upload_last_day),
                getResources().getString(R.string.dialog_upload_last_week),
                getResources().getString(R.string.dialog_upload_last_month),
                getResources().getString(R.string.dialog_upload_last_all)
        };

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_upload_title));
        // Options: 0 opens file selection, 1 shares the newest file of each kind, 5 shares all
        // files, 2 to 4 share files modified since a cut-off.
        builder.setItems(itemArrays, (dialog, which) -> {

            // Nothing is shared here; the selection screen takes over.
            if (which == 0) { //Launch select dialog
                startActivity(new Intent(this, AHRMSelectFilesActivity.class));
                return;
            }

            // Takes the last entry of each list, the lists being kept oldest first, as the reverse
            // below also expects.
            if (which == 1) { //Upload latest files
                Uri uriLogLast    = FileProvider.getUriForFile(this, "com.torritro.hr_monitor.fileprovider", logFiles.get(logFiles.size() - 1));
                mUris.add(uriLogLast);
                Uri uriLogRRLast = FileProvider.getUriForFile(this, "com.torritro.hr_monitor.fileprovider", logRRFiles.get(logRRFiles.size() - 1));
                mUris.add(uriLogRRLast);
                Uri uriPDFLast = FileProvider.getUriForFile(this, "com.torritro.hr_monitor.fileprovider", pdfFiles.get(pdfFiles.size() - 1));
                mUris.add(uriPDFLast);
            } else if (which == 5) { //Upload all files

                //Add log files
                for (File file : logFiles) {
                    // Every file of each kind is added, logs first, then RR logs, then PDFs.
                    Uri uriLog = FileProvider.getUriForFile(this, "com.torritro.hr_monitor.fileprovider", file);
                    mUris.add(uriLog);
                }

                //Add log RR files
                for (File file : logRRFiles) {
                    Uri uriLog = FileProvider.getUriForFile(this, "com.torritro.hr_monitor.fileprovider", file);
                    mUris.add(uriLog);
                }

                //Add pdf files
                for (File file : pdfFiles) {
                    Uri uriPDFLast = FileProvider.getUriForFile(this, "com.torritro.hr_monitor.fileprovider", file);
                    mUris.add(uriPDFLast);
                }

            } else {
                //Upload ordered files
                List<File> logFilesNewestFirst = new ArrayList<>(logFiles);
                // Copies are reversed so the stored lists keep their order.
                List<File> logRRFilesNewestFirst = new ArrayList<>(logRRFiles);
                List<File> pdfFilesNewestFirst = new ArrayList<>(pdfFiles);

                //Order files, newest first
                Collections.reverse(logFilesNewestFirst);
                Collections.reverse(logRRFilesNewestFirst);
                Collections.reverse(pdfFilesNewestFirst);

                // Stays 0 for any other index, which would include every file.
                long timestampLess = 0L;

                // Option 2 keeps files modified since midnight today, 3 since one week before
                // that, 4 since one month before. For option 2, a file modified this morning is
                // included and one from yesterday is not.
                if (which == 2) {
                    timestampLess = timestampStartDay;
                } else if (which == 3) {
                    timestampLess = timestampStartDay - AHRMUtil.ONE_WEEK;
                } else if (which == 4) {
                    timestampLess = timestampStartDay - AHRMUtil.ONE_MONTH;
                }

                //Add log files
                for (File file : logFilesNewestFirst) {
                    // The loop stops at the first older file, since in newest-first order every
                    // later file is older still.
                    if (file.lastModified() >= timestampLess) {
                        Uri uriLog = FileProvider.getUriForFile(this, "com.torritro.hr_monitor.fileprovider", file);
                        mUris.add(uriLog);
                    } else {
                        break;
                    }
                }

                //Add log RR files
                for (File file : logRRFilesNewestFirst) {
                    if (file.lastModified() >= timestampLess) {
                        Uri uriLog = FileProvider.getUriForFile(this, "com.torritro.hr_monitor.fileprovider", file);
                        mUris.add(uriLog);
                    } else {
                        break;
                    }
                }

                //PDF files
                for (File file : pdfFilesNewestFirst) {
                    if (file.lastModified() >= timestampLess) {
                        Uri uriPDF = FileProvider.getUriForFile(this, "com.torritro.hr_monitor.fileprovider", file);
                        mUris.add(uriPDF);
                    } else {
                        break;
                    }
                }
            }

            // Files go out in one ACTION_SEND_MULTIPLE intent through the file provider; a
            // selection that matched nothing only shows a toast.
            if (!mUris.isEmpty()) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,  mUris);
                // One MIME type is set for the whole list, log files included.
                shareIntent.setType("application/pdf");
                startActivity(Intent.createChooser(shareIntent, "Upload files ..."));
            } else {
                Toast.makeText(this, getString(R.string.toast_no_any_files), Toast.LENGTH_LONG).show();
            }
        });

        builder.create().show();

    }

    /**
     * Marks the dot for the selected page 0 to 2 and clears the other two; any other position
     * changes nothing.
     */
    private void changePanelPoint(int position) {
        int versionSdk = Build.VERSION.SDK_INT;

        switch (position) {
            case 0: {
                View vFirstPoint  = findViewById(R.id.point_first);
                View vSecondPoint = findViewById(R.id.point_second);
                View vThirdPoint  = findViewById(R.id.point_third);
                if (versionSdk >= Build.VERSION_CODES.M) {
                    vFirstPoint.setBackground(getDrawable(R.drawable.point_selected));
                    vSecondPoint.setBackground(getDrawable(R.drawable.point_unselected));
                    vThirdPoint.setBackground(getDrawable(R.drawable.point_unselected));
                } else {
                    vFirstPoint.setBackground(getResources().getDrawable(R.drawable.point_selected));
                    vSecondPoint.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                    vThirdPoint.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                }
                break;
            }
            case 1: {
                View vFirstPoint  = findViewById(R.id.point_first);
                View vSecondPoint = findViewById(R.id.point_second);
                View vThirdPoint  = findViewById(R.id.point_third);
                if (versionSdk >= Build.VERSION_CODES.M) {
                    vSecondPoint.setBackground(getDrawable(R.drawable.point_selected));
                    vFirstPoint.setBackground(getDrawable(R.drawable.point_unselected));
                    vThirdPoint.setBackground(getDrawable(R.drawable.point_unselected));
                } else {
                    vSecondPoint.setBackground(getResources().getDrawable(R.drawable.point_selected));
                    vFirstPoint.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                    vThirdPoint.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                }
                break;
            }
            case 2: {
                View vFirstPoint  = findViewById(R.id.point_first);
                View vSecondPoint = findViewById(R.id.point_second);
                View vThirdPoint  = findViewById(R.id.point_third);
                if (versionSdk >= Build.VERSION_CODES.M) {
                    vThirdPoint.setBackground(getDrawable(R.drawable.point_selected));
                    vFirstPoint.setBackground(getDrawable(R.drawable.point_unselected));
                    vSecondPoint.setBackground(getDrawable(R.drawable.point_unselected));
                } else {
                    vThirdPoint.setBackground(getResources().getDrawable(R.drawable.point_selected));
                    vFirstPoint.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                    vSecondPoint.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                }
                break;
            }
        }
    }

    /**
     * Reads the first byte as the level. A Java byte is signed, so only 0 to 127 keep their value.
     * The text turns red at 10 or below: 10 is red, 11 is primary.
     */
    private void handleBattery(@Nullable final byte[] data) {
        if (data == null) { return; }
        if (data.length == 0) {return; }

        // GATT battery level is a single byte percentage, so the first byte is the whole value.
        int level = data[0];

        int color = level > 10 ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorRed);

        TextView batteryLevel = findViewById(R.id.battery_level);
        // The doubled percent sign prints one literal percent.
        batteryLevel.setText(String.format(Locale.ENGLISH, "STRAP BATTERY LEVEL %d %%", level));
        batteryLevel.setTextColor(color);

        //Store battery level
        AHRMDataStorage.storeData(level, AHRMDataStorage.BATTERY_KEY);
    }

    /**
     * Fixed axis limits: 40 bpm, 220 bpm and a step of 20.
     */
    private int getPlotBoundary(int type) {
        switch (type) {
            case TYPE_MIN:
                return 40;
            case TYPE_MAX:
                return 220;
            case TYPE_STEP:
                return 20;
            default:
                return 0;
        }
    }

    //Actions broadcast by the Bluetooth service
    private IntentFilter makeIntentFilter() {
        // Storage changes come from AHRMDataStorage; the other five actions come from the
        // Bluetooth service.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AHRMDataStorage.ACTION_DATA_CHANGED);
        intentFilter.addAction(AHRMBluetoothService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(AHRMBluetoothService.ACTION_DEVICE_DISCONNECTED);
        intentFilter.addAction(AHRMBluetoothService.ACTION_DID_WRITE_DESCRIPTOR);
        intentFilter.addAction(AHRMBluetoothService.ACTION_DID_NOTIFY_CHARACTERISTIC);
        intentFilter.addAction(AHRMBluetoothService.ACTION_DID_READ_CHARACTERISTIC);

        return intentFilter;
    }

    // Handles various events fired by the Service
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Runs on the main thread, so it shares state with timer ticks and handler callbacks
        // without extra locking.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The extra holds the storage key that changed, which picks the refresh below.
            if (AHRMDataStorage.ACTION_DATA_CHANGED.equals(action)) {
                String valueData = intent.getStringExtra(AHRMDataStorage.ACTION_DATA_CHANGED);
                // Max heart rate changes both the zone bars and the plot range.
                if (valueData.equals(AHRMDataStorage.MAX_HR_KEY)) { //Change max HR
                    updateMaxHr();
                } else if (valueData.equals(AHRMDataStorage.ZONE1_KEY)
                        || valueData.equals(AHRMDataStorage.ZONE2_KEY)
                        || valueData.equals(AHRMDataStorage.ZONE3_KEY)
                        || valueData.equals(AHRMDataStorage.ZONE4_KEY)) {
                    // A changed zone limit only needs the bars redrawn.
                    updateBarZones();
                } else if (valueData.equals(AHRMDataStorage.PERIPHERAL_KEY)) { //Change peripheral strap
                    // During pairing, a newly stored strap gets its heart rate notifications
                    // turned on.
                    if (mSettingsMode && mBluetoothLeService != null) {
                        mBluetoothLeService.notifyHeartRate(true);
                    }
                }
            } else if (AHRMBluetoothService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Do not show new strap if we are setting config or stored strap is null
                if (mSettingsMode) return;

                // The stored strap is read again here.
                AHRMPeripheral strap = (AHRMPeripheral) AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY);
                // With no stored strap, settings mode is set so later connection events are
                // ignored until a strap is paired.
                if (strap == null) {
                    mSettingsMode = true;
                    return;
                }

                if (mBluetoothLeService != null) {
                    // Set up after service discovery; the descriptor write it leads to ends the
                    // connecting state below.
                    mBluetoothLeService.setupConnection();
                }

                // Outside a recording the buffer starts fresh; during one, a new connected segment
                // starts and addDeltaDisconnectedData fills the time the strap was gone.
                if (!mRecordStarted) {
                    mStrapData = new AHRMStrapData();
                } else {
                    // Clear last point
                    mLastSeries = null;

                    // Set up new serie
                    mStrapData.addStrapSeries(true);
                    mStrapData.addDeltaDisconnectedData();
                }

            } else if (AHRMBluetoothService.ACTION_DID_WRITE_DESCRIPTOR.equals(action)) {
                String characteristicUUID = intent.getStringExtra(AHRMBluetoothService.kCharacteristicUUID);
                byte[] characteristicData = intent.getByteArrayExtra(AHRMBluetoothService.kCharacteristicData);

                // Enabled notifications on the heart rate characteristic mark the connection as
                // complete: the indicator, every pending timeout and the reconnect are cleared.
                if (characteristicUUID.equals(AHRMGattAttributes.HR_MEASUREMENT)
                        && Arrays.equals(characteristicData, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {

                    //When received descriptor data enabled, we are ready to start receiving HR data
                    stopProgress();

                    // Cancel timeout
                    mHandler.removeCallbacks(timeoutConnect);
                    mHandler.removeCallbacks(timeoutAutoConnect);
                    mHandler.removeCallbacks(reconnect);

                    showConnectedStrap(true);
                }

            } else if (AHRMBluetoothService.ACTION_DEVICE_DISCONNECTED.equals(action)) {
                // Drops during pairing or settings belong to those screens.
                if (mSettingsMode) return;

                // Show disconnected title
                showConnectedStrap(false);
                Toast.makeText(AHRMMainActivity.this, getString(R.string.device_terminated), Toast.LENGTH_SHORT).show();

                // During a recording the count restarts, a disconnected segment begins and
                // auto-connect keeps the session alive; otherwise the pager is cleared and a plain
                // connect starts.
                if (mRecordStarted) {
                    mAutoConnectCount = 0;
                    // Clear last point
                    mLastSeries = null;

                    // Set up new serie
                    mStrapData.addStrapSeries(false);

                    //Auto reconnect
                    startAutoConnect();
                } else {
                    //Clear pager
                    mMainPagerAdapter.resetData();
                    mMainPagerAdapter.notifyDataSetChanged();

                    // Disconnected, then launch reconnect
                    startConnect();
                }
            } else if (AHRMBluetoothService.ACTION_DID_NOTIFY_CHARACTERISTIC.equals(action)) {
                String characteristicUUID = intent.getStringExtra(AHRMBluetoothService.kCharacteristicUUID);
                byte[] characteristicData = intent.getByteArrayExtra(AHRMBluetoothService.kCharacteristicData);

                // Empty or missing payloads are dropped before decoding.
                if (characteristicData == null || characteristicData.length <= 0) return;
                if (characteristicUUID.equals(AHRMGattAttributes.HR_MEASUREMENT)) {
                    decodeStrapData(characteristicData);
                }

            } else if (AHRMBluetoothService.ACTION_DID_READ_CHARACTERISTIC.equals(action)) {
                String characteristicUUID = intent.getStringExtra(AHRMBluetoothService.kCharacteristicUUID);
                byte[] characteristicData = intent.getByteArrayExtra(AHRMBluetoothService.kCharacteristicData);

                // Only the battery level read is handled; other read characteristics are ignored.
                switch (characteristicUUID) {
                    case AHRMGattAttributes.BATTERY_LEVEL:
                        handleBattery(characteristicData);
                        break;
                    default:
                        // Do Nothing
                        break;
                }
            }
        }
    };

    //Initialize main screen, for start correct plotting
    private Runnable initScreen = new Runnable() {
        // The plot's grid rectangle is null until the chart is laid out, so it retries every
        // second. The zones overlay is then sized and placed to match the grid, the welcome view
        // is hidden, and Bluetooth LE support, adapter and enabled state are checked, closing the
        // screen if any is missing.
        @Override public void run() {
            runOnUiThread(() -> {
                //Initialize plot area
                RectF rect = mPlot.getGraphWidget().getGridRect();
                if (rect == null) {
                    // Each retry posts itself again through a new Handler, until the rectangle
                    // appears.
                    new Handler().postDelayed(initScreen, 1000);
                    return;
                }

                RelativeLayout view = findViewById(R.id.view_chart);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)rect.width(), (int)rect.height());
                // Offset by the grid's left and top so the zone bands line up with the plot area.
                mPlotZonesView = new AHRMPlotZonesView(AHRMMainActivity.this, params, rect.left, rect.top);
                view.addView(mPlotZonesView);

                //Hide welcome screen
                View screen = findViewById(R.id.welcome_screen);
                screen.setVisibility(View.GONE);

                //Init screen size
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // Without Bluetooth LE support the screen closes.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Toast.makeText(AHRMMainActivity.this, getString(R.string.toast_ble_not_supported), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Toast.makeText(AHRMMainActivity.this, getString(R.string.toast_ble_not_supported), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    Toast.makeText(AHRMMainActivity.this, getString(R.string.toast_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // Ensures Bluetooth is available on the device and it is enabled. If not, displays a dialog requesting user permission to enable Bluetooth.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The user's answer comes back to onActivityResult under REQUEST_ENABLE_BT,
                    // which finishes this setup.
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    return;
                }

                // Init data buffer
                mStrapData = new AHRMStrapData();

                //Check strap assign
                AHRMPeripheral peripheral = (AHRMPeripheral) AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY);
                // A stored strap is connected at once; otherwise pairing opens in settings mode.
                if (peripheral != null) {
                    startConnect();
                } else {
                    mSettingsMode = true;
                    startActivityForResult(new Intent(AHRMMainActivity.this, AHRMScanActivity.class), REQUEST_PAIRING);
                }
            });
        }
    };

    //Connection timeout: close the connection and schedule a reconnect
    private Runnable timeoutConnect = new Runnable() {
        // Clears the indicator, closes the connection and schedules a reconnect in 20 s. From one
        // startConnect to the next: 2 s + 15 s + 20 s = 37 s.
        @Override public void run() {
            mRecordStarted = false;
            stopProgress();
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
            mHandler.postDelayed(reconnect, RECONNECT_TIME);
        }
    };

    /**
     * In the background it reschedules itself every 20 s instead of connecting.
     */
    private Runnable reconnect = new Runnable() {
        @Override public void run() {
            if (mForegroundMode) {
                startConnect();
            } else {
                mHandler.postDelayed(reconnect, RECONNECT_TIME);
            }
        }
    };

    /**
     * Each timeout counts one failed attempt and closes the connection before the next try.
     */
    private Runnable timeoutAutoConnect = new Runnable() {
        @Override public void run() {
            //Launch autoconnect until NUMBER_OF_CONNECTIONS
            mAutoConnectCount++;

            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }

            // At the eighth failure the recording is stopped and saved through
            // onClickRecord(false), the pager is cleared, a plain connect starts, and a dialog
            // that cannot be cancelled tells the user.
            if (mAutoConnectCount >= NUMBER_OF_CONNECTIONS) {
                mAutoConnectCount = 0;
                mRecordStarted = false;

                //Stop recording and save the data
                onClickRecord(false);

                //Clear pager
                mMainPagerAdapter.resetData();
                mMainPagerAdapter.notifyDataSetChanged();

                startConnect();

                //Finish
                AlertDialog.Builder builder = new AlertDialog.Builder(AHRMMainActivity.this);
                builder.setTitle(R.string.dialog_disconnected).setMessage(R.string.dialog_disconnected_text)
                       .setPositiveButton(R.string.ok, null).setCancelable(false).show();
            } else {
                // Below the limit, a new attempt starts with the same 2 s delay and 15 s timeout.
                startAutoConnect();
            }
        }
    };
}
