/*
 * Fills the first pager page with the current heart rate in bpm, its percentage of a stored
 * maximum heart rate and the ΔRR value, over a background chosen by heart-rate zone. The host
 * calls showStrapData, showShortData or resetData; each returns silently until onCreateView has
 * set mRootView. Tapping the panel swaps which of the bpm and percentage texts is bold and larger.
 * That choice is stored in SharedPreferences named after the app: it is read in onCreateView and
 * written in onStop.
 */
package com.torritro.hr_monitor.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.model.AHRMStrapData;
import com.torritro.hr_monitor.model.AHRMStrapZones;
import com.torritro.hr_monitor.storage.AHRMDataStorage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class AHRMFirstPanelFragment extends Fragment
{
    /**
     * Set only in onCreateView; the display methods treat null as "view not built yet" and do
     * nothing.
     */
    private View mRootView;
    /**
     * When true, the bpm text is the bold, larger one; when false, the percentage text is.
     */
    private boolean mBoldHR;
    public static final String kBoldHRFirst = "kBoldHRFirst";

    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.main_panel_first, container, false);

        // restore which text view is shown bold; a tap on the panel toggles it
        if (getActivity() != null)
        {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

            // The default of true makes bpm the emphasised value on first launch.
            mBoldHR = sharedPreferences.getBoolean(kBoldHRFirst, true);

            RelativeLayout relativeLayoutHR = mRootView.findViewById(R.id.statistic_bpm_panel_1);
            // The tap listener is attached only when an activity is present, but reInitBoldHR
            // below runs either way with the current mBoldHR.
            relativeLayoutHR.setOnClickListener(v -> {
                mBoldHR = !mBoldHR;
                reInitBoldHR();
            });
        }
        // redraw
        reInitBoldHR();

        return mRootView;
    }

    @Override public void onStop()
    {
        // The flag is saved on every stop. apply() writes asynchronously, and the saved value lets
        // a recreated fragment restore the same emphasis.
        super.onStop();
        // safety check
        if (getActivity() == null)
            return;

        SharedPreferences.Editor editor = getActivity().getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
        editor.putBoolean(kBoldHRFirst, mBoldHR);
        editor.apply();
    }

    /**
     * Swaps the two existing text sizes rather than using fixed ones: the larger size always goes
     * to the bold text. For example, with bpm at 48px and percentage at 24px, setting mBoldHR to
     * false gives bpm 24px and percentage 48px, and toggling back restores the original. Sizes are
     * read and written in pixels, so no unit conversion creeps in between swaps.
     */
    private void reInitBoldHR()
    {
        TextView textViewHR = mRootView.findViewById(R.id.statistic_bpm_1);
        TextView textViewPer = mRootView.findViewById(R.id.statistic_percentage_1);

        float f1 = textViewHR.getTextSize();
        float f2 = textViewPer.getTextSize();

        if (mBoldHR)
        {
            textViewHR.setTypeface(null, Typeface.BOLD);
            textViewHR.setTextSize(TypedValue.COMPLEX_UNIT_PX, (f1 > f2) ? f1 : f2);

            textViewPer.setTypeface(null, Typeface.NORMAL);
            textViewPer.setTextSize(TypedValue.COMPLEX_UNIT_PX, (f1 > f2) ? f2 : f1);
        }
        else
        {
            textViewHR.setTypeface(null, Typeface.NORMAL);
            textViewHR.setTextSize(TypedValue.COMPLEX_UNIT_PX, (f1 > f2) ? f2 : f1);

            textViewPer.setTypeface(null, Typeface.BOLD);
            textViewPer.setTextSize(TypedValue.COMPLEX_UNIT_PX, (f1 > f2) ? f1 : f2);
        }
    }

    // show data
    public void showStrapData(final AHRMStrapData sd, final AHRMStrapZones szCurrent, final boolean isConnected)
    {
        // Both a built view and non-null data are required; otherwise the call is a no-op.
        if (mRootView == null)
            return;
        if (sd == null)
            return;

        // Reads the stored maximum heart rate, narrowed to int. A value of 0 skips the percentage
        // calculation, because dividing by zero would give Infinity, which BigDecimal cannot
        // represent. Example: 150 bpm against a maximum of 190 gives 78.95, and HALF_UP rounding
        // makes it 79.
        int maxHR = (int) AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY);
        int percentageOfMax = 0;
        if (maxHR != 0)
            percentageOfMax = new BigDecimal(((double) sd.getBpm() / maxHR) * 100).setScale(0, RoundingMode.HALF_UP).intValue();

        if (szCurrent != null)
        {
            // When disconnected, the zone colour is chosen as if the reading were 0 bpm, and the
            // texts below show dash placeholders with ΔRR shown as 0.
            Drawable zoneCurrent = szCurrent.getZoneColorFirstPanel(isConnected ? sd.getBpm() : 0);

            // apply zones color to panel
            RelativeLayout relativeLayout = mRootView.findViewById(R.id.statistic_bpm_panel_1);
            // try to remove any bg
            relativeLayout.setBackground(null);

            // update display color
            relativeLayout.setBackground(zoneCurrent);
        }

        // update display data
        ((TextView) mRootView.findViewById(R.id.statistic_bpm_1)).setText(isConnected ? String.format(Locale.ENGLISH,"%d", sd.getBpm()) : "- - -");
        ((TextView) mRootView.findViewById(R.id.statistic_percentage_1)).setText(isConnected ? String.format(Locale.ENGLISH, "%d %%", percentageOfMax) : "- - %");
        ((TextView) mRootView.findViewById(R.id.statistic_rr_1)).setText(String.format(Locale.ENGLISH, "\u0394RR = %d ms", isConnected ? sd.getDeltaRR() : 0));
    }

    /**
     * Always renders the values as connected data. Unlike showStrapData, it has no null checks, so
     * sd and zone must be non-null.
     */
    public void showShortData(AHRMStrapData sd, AHRMStrapZones zone)
    {
        if (mRootView == null)
            return;

        int maxHR = (int) AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY);
        int percentageOfMax = 0;
        if (maxHR != 0)
            percentageOfMax = new BigDecimal(((double) sd.getBpm() / maxHR) * 100).setScale(0, RoundingMode.HALF_UP).intValue();

        // update data
        ((TextView) mRootView.findViewById(R.id.statistic_bpm_1)).setText(String.format(Locale.ENGLISH, "%d", sd.getBpm()));
        ((TextView) mRootView.findViewById(R.id.statistic_percentage_1)).setText(String.format(Locale.ENGLISH, "%d %%", percentageOfMax));

        // apply zones color to panel
        // try to remove any bg
        RelativeLayout relativeLayout = mRootView.findViewById(R.id.statistic_bpm_panel_1);
        relativeLayout.setBackground(null);

        // The background is cleared first and then set to the drawable for the current zone.
        relativeLayout.setBackground(zone.getZoneColorFirstPanel(sd.getBpm()));

        ((TextView) mRootView.findViewById(R.id.statistic_rr_1)).setText(String.format(Locale.ENGLISH, "\u0394RR = %d ms", sd.getDeltaRR()));
    }

    /**
     * Zeroes all three texts and resets the background to the zone-0 border. If no activity is
     * attached, the panel is left with no background at all.
     */
    public void resetData()
    {
        if (mRootView == null)
            return;

        // update data
        ((TextView) mRootView.findViewById(R.id.statistic_bpm_1)).setText(String.format(Locale.ENGLISH, "%d", 0));
        ((TextView) mRootView.findViewById(R.id.statistic_percentage_1)).setText(String.format(Locale.ENGLISH, "%d %%", 0));
        ((TextView) mRootView.findViewById(R.id.statistic_rr_1)).setText(String.format(Locale.ENGLISH, "\u0394RR = %d ms", 0));

        // update zone
        RelativeLayout relativeLayout = mRootView.findViewById(R.id.statistic_bpm_panel_1);
        // On M and newer the drawable is loaded through the activity; older releases go through
        // Resources.getDrawable.
        relativeLayout.setBackground(null);

        // safety check
        if (getActivity() == null)
            return;

        // apply zone 0 color to panel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            relativeLayout.setBackground(getActivity().getDrawable(R.drawable.zone0_border));
        else
            relativeLayout.setBackground(getResources().getDrawable(R.drawable.zone0_border));
    }
}
