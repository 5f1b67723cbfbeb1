/*
 * Displays live heart-rate readings, session statistics and heart-rate zone bars from a strap.
 * onCreateView inflates the layout, restores which of the BPM and percentage texts is emphasized,
 * and fills zone thresholds and names from AHRMDataStorage; onStop saves the emphasis choice. A
 * host pushes data through showStrapData, showShortData, showStrapZones, resetData and
 * updateBarZones, each of which returns early while mRootView is null. The maximum heart rate and
 * zone percentages read from AHRMDataStorage drive both the percentage shown and the BPM labels
 * beside the bars, all formatted with the English locale.
 */
package com.torritro.hr_monitor.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.model.AHRMStrapData;
import com.torritro.hr_monitor.model.AHRMStrapZones;
import com.torritro.hr_monitor.storage.AHRMDataStorage;

import java.math.BigDecimal;

import static java.util.Locale.ENGLISH;

public class AHRMSecondPanelFragment extends Fragment {

  /**
   * Preference key for the emphasis flag, read and written in the preferences file named after the
   * app name string.
   */
  public static final String kBoldHRSecond = "kBoldHRSecond";
  /**
   * Null until onCreateView runs; the public update methods and getZonesPanel check it before
   * touching views.
   */
  @Nullable private View mRootView;
  /**
   * True puts the BPM text in bold at the larger size; false gives that treatment to the
   * percentage text.
   */
  private boolean mBoldHR;


  @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Handle the root view
    mRootView = inflater.inflate(R.layout.main_panel_second, container, false);

    // Init UI from storage
    if (getActivity() != null) {
      // onStop opens the same file by name, so both places must keep using the same string.
      SharedPreferences sp = getActivity().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
      // With no saved value the BPM text is emphasized; if there is no activity the flag keeps
      // Java's default of false.
      mBoldHR = sp.getBoolean(kBoldHRSecond, true);

      // If the UI is clicked
      mRootView.findViewById(R.id.statistic_bpm_panel).setOnClickListener(v -> {
        // Toggling and re-applying swaps the two texts' sizes and typefaces on each tap.
        mBoldHR = !mBoldHR;
        reInitBoldHR();
      });
    }

    reInitBoldHR();
    // Fills bar labels and zone names as soon as the view exists, before any strap data arrives.
    updateBarZones();
    return mRootView;
  }

  @Override public void onStop() {
    super.onStop();
    if (getActivity() == null) return;

    // Runs on every stop; apply() writes asynchronously.
    SharedPreferences.Editor ed = getActivity().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
    ed.putBoolean(kBoldHRSecond, mBoldHR);
    ed.apply();
  }

  /**
   * Reads both current pixel sizes and gives the larger to the emphasized text and the smaller to
   * the other, so sizes move between the views rather than being reset. Example: bpm 48px, percent
   * 24px, mBoldHR false gives bpm 24px normal and percent 48px bold. Repeating with the same flag
   * changes nothing; equal sizes stay equal and only the typefaces differ. COMPLEX_UNIT_PX matches
   * getTextSize, which returns pixels.
   */
  private void reInitBoldHR() {
    TextView bpm = mRootView.findViewById(R.id.statistic_bpm);
    TextView percent = mRootView.findViewById(R.id.statistic_percentage);

    float bpmSize = bpm.getTextSize();
    float percentSize = percent.getTextSize();

    if (mBoldHR) {
      bpm.setTypeface(null, Typeface.BOLD);
      bpm.setTextSize(TypedValue.COMPLEX_UNIT_PX, bpmSize > percentSize ? bpmSize : percentSize);
      percent.setTypeface(null, Typeface.NORMAL);
      percent.setTextSize(TypedValue.COMPLEX_UNIT_PX, bpmSize > percentSize ? percentSize : bpmSize);
    } else {
      bpm.setTypeface(null, Typeface.NORMAL);
      bpm.setTextSize(TypedValue.COMPLEX_UNIT_PX, bpmSize > percentSize ? percentSize : bpmSize);
      percent.setTypeface(null, Typeface.BOLD);
      percent.setTextSize(TypedValue.COMPLEX_UNIT_PX, bpmSize > percentSize ? bpmSize : percentSize);
    }
  }

  /**
   * A null stD leaves the display unchanged. With showBPMData false the current BPM and percentage
   * show dashes and ΔRR shows 0, while max, average, min and calories are still written.
   */
  public void showStrapData(AHRMStrapData stD, AHRMStrapZones stDZones, boolean showBPMData) {
    if (mRootView == null) return;
    if (stD == null) return;

    // A stored maximum of 0 leaves the percentage at 0; without the check the double division
    // gives Infinity, which BigDecimal rejects.
    int maxHR = (int)AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY);
    int percentHR = 0;
    if (maxHR != 0)  {
      // Rounded half-up to a whole percent: 150 bpm with maxHR 190 is 78.95, shown as 79.
      percentHR = new BigDecimal((double)stD.getBpm()/maxHR*100.0).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }

    if (stDZones != null) {
      // When BPM data is hidden the zone colour is looked up for 0 bpm.
      Drawable zoneColor = stDZones.getZoneColorFirstPanel(showBPMData ? stD.getBpm() : 0);
      mRootView.findViewById(R.id.statistic_bpm_panel).setBackground(null);
      mRootView.findViewById(R.id.statistic_bpm_panel).setBackground(zoneColor);
    }
    ((TextView)mRootView.findViewById(R.id.statistic_bpm)).setText(showBPMData ? String.format(ENGLISH, "%d", stD.getBpm()) : "- - - ");
    ((TextView)mRootView.findViewById(R.id.statistic_percentage)).setText(showBPMData ? String.format(ENGLISH, "%d %%", percentHR) : "- - %");
    ((TextView)mRootView.findViewById(R.id.statistic_max)).setText(String.format(ENGLISH, "%d", stD.getMaxBpm()));
    ((TextView)mRootView.findViewById(R.id.statistic_avg)).setText(String.format(ENGLISH, "%d", stD.getAvgBpm()));
    ((TextView)mRootView.findViewById(R.id.statistic_min)).setText(String.format(ENGLISH, "%d", stD.getMinBpm()));
    ((TextView)mRootView.findViewById(R.id.statistic_cal)).setText(String.format(ENGLISH, "%.0f", stD.getCalories()));
    ((TextView)mRootView.findViewById(R.id.statistic_rr)).setText(String.format(ENGLISH, "ΔRR = %d ms", showBPMData ? stD.getDeltaRR() : 0));
  }

  /**
   * stD and stDZones are dereferenced without null checks, so callers must pass both. Only the
   * BPM, percentage, zone background and ΔRR are updated, and the colour comes from getZoneColor
   * rather than getZoneColorFirstPanel.
   */
  public void showShortData(AHRMStrapData stD, AHRMStrapZones stDZones) {
    if (mRootView == null) return;

    int maxHR = (int)AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY);
    int percentHR = 0;
    if (maxHR != 0)  {
      percentHR = new BigDecimal((double)stD.getBpm()/maxHR*100.0).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }

    ((TextView)mRootView.findViewById(R.id.statistic_bpm)).setText(String.format(ENGLISH, "%d", stD.getBpm()));
    ((TextView)mRootView.findViewById(R.id.statistic_percentage)).setText(String.format(ENGLISH, "%d %%", percentHR));
    mRootView.findViewById(R.id.statistic_bpm_panel).setBackground(null);
    mRootView.findViewById(R.id.statistic_bpm_panel).setBackground(stDZones.getZoneColor(stD.getBpm()));
    ((TextView)mRootView.findViewById(R.id.statistic_rr)).setText(String.format(ENGLISH, "ΔRR = %d ms", stD.getDeltaRR()));
  }

  /**
   * Writes each zone's percentage text and bar progress, then the TRIMP and per-minute figures.
   */
  public void showStrapZones(AHRMStrapZones stDZones, int timeSessionSeconds) {
    if (mRootView == null) return;

    ((TextView)mRootView.findViewById(R.id.progress_zone0)).setText(String.format(ENGLISH, "%d %%", stDZones.getZone0()));
    ((TextView)mRootView.findViewById(R.id.progress_zone1)).setText(String.format(ENGLISH, "%d %%", stDZones.getZone1()));
    ((TextView)mRootView.findViewById(R.id.progress_zone2)).setText(String.format(ENGLISH, "%d %%", stDZones.getZone2()));
    ((TextView)mRootView.findViewById(R.id.progress_zone3)).setText(String.format(ENGLISH, "%d %%", stDZones.getZone3()));
    ((TextView)mRootView.findViewById(R.id.progress_zone4)).setText(String.format(ENGLISH, "%d %%", stDZones.getZone4()));

    // Runs before the getBarZone values are read below; keep that order.
    stDZones.calculateMaxZone();
    ((ProgressBar)mRootView.findViewById(R.id.progressBar_zone0)).setProgress(stDZones.getBarZone0());
    ((ProgressBar)mRootView.findViewById(R.id.progressBar_zone1)).setProgress(stDZones.getBarZone1());
    ((ProgressBar)mRootView.findViewById(R.id.progressBar_zone2)).setProgress(stDZones.getBarZone2());
    ((ProgressBar)mRootView.findViewById(R.id.progressBar_zone3)).setProgress(stDZones.getBarZone3());
    ((ProgressBar)mRootView.findViewById(R.id.progressBar_zone4)).setProgress(stDZones.getBarZone4());

    // A zero session length leaves the TRIMP and per-minute texts as they were and avoids dividing
    // by zero minutes.
    if (timeSessionSeconds == 0) return;
    int trimpValue = stDZones.getTrimp(timeSessionSeconds);
    ((TextView)mRootView.findViewById(R.id.statistic_trimp)).setText(String.format(ENGLISH, "%d", trimpValue));
    ((TextView)mRootView.findViewById(R.id.statistic_cr10)).setText(String.format(ENGLISH, "%.1f", trimpValue/(timeSessionSeconds/60.0)));
  }

  /**
   * Clears only the live fields; max, average, min, calories and zone figures keep their values.
   */
  public void resetData() {
    if (mRootView == null) return;

    ((TextView)mRootView.findViewById(R.id.statistic_bpm)).setText(String.format(ENGLISH, "%d", 0));
    ((TextView)mRootView.findViewById(R.id.statistic_percentage)).setText(String.format(ENGLISH, "%d %%", 0));
    ((TextView)mRootView.findViewById(R.id.statistic_rr)).setText(String.format(ENGLISH, "ΔRR = %d ms", 0));
    mRootView.findViewById(R.id.statistic_bpm_panel).setBackground(null);

    // Without an activity the panel stays with no background.
    if (getActivity() == null) return;
    // Loads the default zone border through Context on API 23 and later, and through Resources on
    // older releases.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      mRootView.findViewById(R.id.statistic_bpm_panel).setBackground(getActivity().getDrawable(R.drawable.zone0_border));
    else
      mRootView.findViewById(R.id.statistic_bpm_panel).setBackground(getResources().getDrawable(R.drawable.zone0_border));
  }

  /**
   * Zone thresholds are stored as integer percentages of the maximum heart rate; the code casts
   * them to Integer, so another stored type would throw.
   */
  public void updateBarZones() {
    if (mRootView == null) return;

    //
    // Update bars
    //
    int maxHR = (int)AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY);
    // Each key maps one step up: ZONE4 feeds val5 and the label beside the 90 bar, ZONE1 feeds
    // val2 and the 60 bar.
    double val5 = ((Integer)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_KEY)).intValue()/100.0;
    double val4 = ((Integer)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE3_KEY)).intValue()/100.0;
    double val3 = ((Integer)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE2_KEY)).intValue()/100.0;
    double val2 = ((Integer)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE1_KEY)).intValue()/100.0;

    //
    // Update string
    //
    TextView l5 = mRootView.findViewById(R.id.perc5_textView);
    TextView l4 = mRootView.findViewById(R.id.perc4_textView);
    TextView l3 = mRootView.findViewById(R.id.perc3_textView);
    TextView l2 = mRootView.findViewById(R.id.perc2_textView);
    // These labels show the stored percentages as they are, not converted to BPM.
    l5.setText(String.format(ENGLISH, "%d", (Integer)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_KEY)));
    l4.setText(String.format(ENGLISH, "%d", (Integer)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE3_KEY)));
    l3.setText(String.format(ENGLISH, "%d", (Integer)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE2_KEY)));
    l2.setText(String.format(ENGLISH, "%d", (Integer)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE1_KEY)));
    //
    // Update BPM panel
    //
    TextView t10 = mRootView.findViewById(R.id.bar_100_bpm);
    TextView t9 = mRootView.findViewById(R.id.bar_90_bpm);
    TextView t8 = mRootView.findViewById(R.id.bar_80_bpm);
    TextView t7 = mRootView.findViewById(R.id.bar_70_bpm);
    TextView t6 = mRootView.findViewById(R.id.bar_60_bpm);
    // The top label is the maximum heart rate itself.
    t10.setText(String.format(ENGLISH,"%d", maxHR));
    // Stored percentage times maxHR, rounded half-up: ZONE4 of 90 with maxHR 190 gives 171.
    t9.setText(String.format(ENGLISH,"%d", (new BigDecimal(val5*maxHR).setScale(0, BigDecimal.ROUND_HALF_UP)).intValue()));
    t8.setText(String.format(ENGLISH,"%d", (new BigDecimal(val4*maxHR).setScale(0, BigDecimal.ROUND_HALF_UP)).intValue()));
    t7.setText(String.format(ENGLISH,"%d", (new BigDecimal(val3*maxHR).setScale(0, BigDecimal.ROUND_HALF_UP)).intValue()));
    t6.setText(String.format(ENGLISH,"%d", (new BigDecimal(val2*maxHR).setScale(0, BigDecimal.ROUND_HALF_UP)).intValue()));

    //
    // Update zonesNames
    //
    ((TextView)mRootView.findViewById(R.id.zone0_textView)).setText((String)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE0_NAME_KEY));
    ((TextView)mRootView.findViewById(R.id.zone1_textView)).setText((String)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE1_NAME_KEY));
    ((TextView)mRootView.findViewById(R.id.zone2_textView)).setText((String)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE2_NAME_KEY));
    ((TextView)mRootView.findViewById(R.id.zone3_textView)).setText((String)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE3_NAME_KEY));
    ((TextView)mRootView.findViewById(R.id.zone4_textView)).setText((String)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_NAME_KEY));
  }

  /**
   * Returns the zones table, or null before onCreateView has run.
   */
  @Nullable public View getZonesPanel() {
    if (mRootView == null) return null;

    return mRootView.findViewById(R.id.table_zones);
  }
}
