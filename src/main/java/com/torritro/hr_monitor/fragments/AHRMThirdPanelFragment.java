/*
 * Draws a scatter plot of heartbeat RR intervals, each interval plotted against the one before it,
 * and shows the current bpm and the latest interval as text. onCreateView inflates the layout and
 * calls initRRPlot, which styles the androidplot XYPlot and builds a formatter that draws only
 * dots. updateData does nothing until that has run, because it returns while mPlot is null. Each
 * updateData call rebuilds one series from at most the newest 60 pairs and moves a fixed-width
 * axis window. That window is held in minBoundary and maxBoundary, which the inner Boundaries
 * class reads and rewrites, so it carries over between updates.
 */
package com.torritro.hr_monitor.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.model.AHRMStrapData;
import com.torritro.hr_monitor.util.AHRMUtil;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AHRMThirdPanelFragment extends Fragment {

    private final String TAG = getClass().getSimpleName();

    /**
     * Upper limit on plotted points; once the interval list grows past it, updateData keeps only
     * this many of the newest intervals.
     */
    private static final int DOT_COUNT = 60;

    /**
     * Hard limits, in ms, on where the axis window may sit; calcBoundaries clamps to them after
     * any shift.
     */
    private static final int MAX_BOUNDARY = 1800;
    private static final int MIN_BOUNDARY = 200;

    /**
     * Width of the axis window in ms. The starting window of 600 to 1200 already has this width,
     * and every reassignment in calcBoundaries keeps it, so the window slides but never grows or
     * shrinks.
     */
    private static final int DEFAULT_BOUNDARY_LEN = 600;
    private static final int DEFAULT_BOUNDARY_MIN = 600;
    private static final int DEFAULT_BOUNDARY_MAX = 1200;

    private XYPlot mPlot;
    private SimpleXYSeries mSeries;
    private LineAndPointFormatter mFormatter;

    private View mRootView;

    /**
     * Current window shared by both axes. Boundaries reads and changes these fields, so they
     * persist across updates for the life of the fragment instance.
     */
    private int minBoundary = DEFAULT_BOUNDARY_MIN;
    private int maxBoundary = DEFAULT_BOUNDARY_MAX;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in mRootView because initRRPlot, updateData and resetData all look up child views
        // from it.
        mRootView = inflater.inflate(R.layout.main_panel_third, container, false);
        initRRPlot();
        return mRootView;
    }

    private void initRRPlot() {
        mPlot = mRootView.findViewById(R.id.rrChart);

        mPlot.setBackgroundPaint(null);
        mPlot.setBorderPaint(null);

        mPlot.getGraphWidget().setPadding(AHRMUtil.dpToPx(20),
                AHRMUtil.dpToPx(20),
                AHRMUtil.dpToPx(20),
                AHRMUtil.dpToPx(20));
        mPlot.getGraphWidget().setBackgroundPaint(null);
        mPlot.getGraphWidget().setGridBackgroundPaint(null);
        mPlot.getLegendWidget().setVisible(false);

        Paint linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.colorPrimary));
        linePaint.setStrokeWidth(AHRMUtil.dpToPx(1));
        mPlot.getGraphWidget().setDomainOriginLinePaint(linePaint);
        mPlot.getGraphWidget().setRangeOriginLinePaint(linePaint);

        mPlot.getRangeLabelWidget().setText("RR n+1 (ms)");
        mPlot.getRangeLabelWidget().setWidth(AHRMUtil.dpToPx(25));
        mPlot.getRangeLabelWidget().setHeight(AHRMUtil.dpToPx(100));
        mPlot.getRangeLabelWidget().getLabelPaint().setTextSize(AHRMUtil.dpToPx(10));
        mPlot.getRangeLabelWidget().getLabelPaint().setColor(getResources().getColor(R.color.colorPrimary));
        mPlot.getRangeLabelWidget().getLabelPaint().setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        mPlot.getDomainLabelWidget().setText("RR n (ms)");
        mPlot.getDomainLabelWidget().setWidth(AHRMUtil.dpToPx(100));
        mPlot.getDomainLabelWidget().setHeight(AHRMUtil.dpToPx(25));
        mPlot.getDomainLabelWidget().getLabelPaint().setTextSize(AHRMUtil.dpToPx(10));
        mPlot.getDomainLabelWidget().getLabelPaint().setColor(getResources().getColor(R.color.colorPrimary));
        mPlot.getDomainLabelWidget().getLabelPaint().setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Anchors the domain label at the bottom middle of the plot with zero offset.
        mPlot.getDomainLabelWidget().position(0,
                XLayoutStyle.ABSOLUTE_FROM_CENTER,
                0,
                YLayoutStyle.RELATIVE_TO_BOTTOM,
                AnchorPosition.BOTTOM_MIDDLE);

        mPlot.getGraphWidget().getRangeLabelPaint().setTextSize(AHRMUtil.dpToPx(10));
        mPlot.getGraphWidget().getDomainLabelPaint().setTextSize(AHRMUtil.dpToPx(10));
        mPlot.getGraphWidget().getRangeLabelPaint().setColor(getResources().getColor(R.color.colorPrimary));
        mPlot.getGraphWidget().getDomainLabelPaint().setColor(getResources().getColor(R.color.colorPrimary));

        // Both axes start on the same 600 to 1200 window with 200 ms steps, which puts ticks at
        // 600, 800, 1000 and 1200. updateData later sets both axes to equal bounds again, so the
        // plot stays square.
        mPlot.setRangeBoundaries(DEFAULT_BOUNDARY_MIN, BoundaryMode.FIXED, DEFAULT_BOUNDARY_MAX, BoundaryMode.FIXED);
        mPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 200);
        // Shows tick labels as whole milliseconds with a trailing space; intValue drops any
        // fraction, and the result is a new buffer rather than the one passed in.
        mPlot.setRangeValueFormat(new Format() {
            @Override
            public StringBuffer format(Object object, @NonNull StringBuffer buffer, @NonNull FieldPosition field) {
                int val = ((Number)object).intValue();
                return new StringBuffer(String.format(Locale.ENGLISH, "%d ", val));
            }

            @Override
            public Object parseObject(String string, @NonNull ParsePosition position) {
                return null;
            }
        });

        // Domain ticks use the same whole-millisecond format as the range axis.
        mPlot.setDomainValueFormat(new Format() {
            @Override
            public StringBuffer format(Object object, @NonNull StringBuffer buffer, @NonNull FieldPosition field) {
                int val = ((Number)object).intValue();
                return new StringBuffer(String.format(Locale.ENGLISH, "%d ", val));
            }

            @Override
            public Object parseObject(String string, @NonNull ParsePosition position) {
                return null;
            }
        });

        mPlot.setDomainBoundaries(DEFAULT_BOUNDARY_MIN, BoundaryMode.FIXED, DEFAULT_BOUNDARY_MAX, BoundaryMode.FIXED);
        mPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 200);

        // Line and fill are transparent, so only the 6dp vertex dots are drawn and the series
        // appears as a scatter plot rather than a connected trace.
        mFormatter = new LineAndPointFormatter();
        mFormatter.getLinePaint().setColor(Color.TRANSPARENT);
        mFormatter.getFillPaint().setColor(Color.TRANSPARENT);
        mFormatter.getVertexPaint().setColor(getResources().getColor(R.color.colorPlotLine));
        mFormatter.getVertexPaint().setStrokeWidth(AHRMUtil.dpToPx(6));

        mPlot.redraw();
    }

    /**
     * Rebuilds the plot from the strap's full interval list, then refreshes the text. It returns
     * early and changes nothing if the plot is not built yet, or if the data or its interval list
     * is null or empty.
     */
    public void updateData(AHRMStrapData data, boolean isBtReady) {
        if (mPlot == null)
            return;

        if (data == null)
            return;

        List<Integer> rrIntervals = data.getRrIntervalList();

        if (rrIntervals == null)
            return;

        if (rrIntervals.isEmpty())
            return;

        // rrUnit holds the y values (interval n+1) and prevRRUnit the matching x values (interval
        // n), so each index forms one point.
        List<Integer> rrUnit = new ArrayList<>();
        List<Integer> prevRRUnit = new ArrayList<>();

        // With more than 60 intervals, only the newest 60 are plotted, each paired with its
        // predecessor. For 100 intervals, i runs from 40 to 99 and the x values come from 39 to
        // 98. Because the size exceeds 60, i - 1 is never below 0.
        if (rrIntervals.size() > DOT_COUNT) {
            for (int i = rrIntervals.size() - DOT_COUNT; i < rrIntervals.size(); i++) {
                rrUnit.add(rrIntervals.get(i));
                prevRRUnit.add(rrIntervals.get(i - 1));
            }
        } else {
            // With 60 or fewer intervals, the first has no predecessor, so it is paired with
            // itself and lands on the diagonal. A single interval gives one point (x, x), and n
            // intervals give n points.
            rrUnit.add(rrIntervals.get(0));
            prevRRUnit.add(rrIntervals.get(0));

            for (int i = 1; i < rrIntervals.size(); i++) {
                rrUnit.add(rrIntervals.get(i));
                prevRRUnit.add(rrIntervals.get(i - 1));
            }
        }

        // Only one series is kept on the plot; removing the old one first stops stale points from
        // piling up.
        if (mSeries != null)
            mPlot.removeSeries(mSeries);

        mSeries = new SimpleXYSeries(prevRRUnit, rrUnit, null);

        mPlot.addSeries(mSeries, mFormatter);

        // The window is computed from the y values, then applied to both axes so they share one
        // scale.
        Boundaries boundaries = new Boundaries(rrUnit);

        mPlot.setRangeBoundaries(boundaries.getMinBoundary(), BoundaryMode.FIXED, boundaries.getMaxBoundary(), BoundaryMode.FIXED);
        mPlot.setDomainBoundaries(boundaries.getMinBoundary(), BoundaryMode.FIXED, boundaries.getMaxBoundary(), BoundaryMode.FIXED);

        mPlot.redraw();

        if (mRootView == null)
            return;

        TextView bpmTextView = mRootView.findViewById(R.id.bpmTextView);
        // When Bluetooth is not ready, the text shows dashes, even though the plot has already
        // been updated with the given data.
        String bpmValText = isBtReady ? String.format(Locale.ENGLISH, "%d bpm", data.getBpm()) : "--- bpm";
        bpmTextView.setText(bpmValText);

        TextView rrTextView = mRootView.findViewById(R.id.rrTextView);
        // Shows the last interval of the full list, not of the plotted subset.
        String rrText = isBtReady ? String.format(Locale.ENGLISH, "%d ms", rrIntervals.get(rrIntervals.size() - 1)) : "--- ms";
        rrTextView.setText(rrText);
    }

    /**
     * Hands both arguments to updateData and so behaves exactly like it.
     */
    public void showShortData(AHRMStrapData data, boolean isBtReady) {
        updateData(data, isBtReady);
    }

    /**
     * Zeroes only the bpm and interval text; the plotted series and the axis window stay as they
     * were. Does nothing before the view is inflated.
     */
    public void resetData() {
        if (mRootView == null)
            return;

        TextView bpmTextView = mRootView.findViewById(R.id.bpmTextView);
        String bpmValText = String.format(Locale.ENGLISH, "%d bpm", 0);
        bpmTextView.setText(bpmValText);

        TextView rrTextView = mRootView.findViewById(R.id.rrTextView);
        String rrText = String.format(Locale.ENGLISH, "%d ms", 0);
        rrTextView.setText(rrText);
    }

    /**
     * Computes the axis window when constructed. Its getters return the fragment's shared fields,
     * so they reflect the latest state rather than a snapshot.
     */
    private class Boundaries {
        public Boundaries(List<Integer> rrList) {
            calcBoundaries(rrList);
        }

        /**
         * Slides the window only when the data leaves it, and only toward the side where the
         * newest interval lies. If values fall below the window but the newest one is in the upper
         * half, nothing moves. A null or empty list leaves the window unchanged.
         */
        public void calcBoundaries(List<Integer> rrList) {
            if (rrList == null)
                return;

            if (rrList.isEmpty())
                return;

            int min = getMin(rrList);
            int max = getMax(rrList);

            // true when the latest interval lies in the lower half of the value range
            boolean isMinDir = rrList.get(rrList.size() - 1) <= min + ((max - min) / 2);

            if (min < minBoundary || max > maxBoundary) {
                // Shifting down snaps to the multiple of 200 at or below the minimum. From 600 to
                // 1200, with min 550, max 900 and latest 560, the midpoint is 725, so isMinDir
                // holds and the window becomes 400 to 1000.
                if (min < minBoundary && isMinDir) {
                    minBoundary = min - (min % 200);
                    maxBoundary = minBoundary + DEFAULT_BOUNDARY_LEN;
                } else if (max > maxBoundary && !isMinDir) {
                    // Shifting up snaps to the next multiple of 200 above the maximum. With min
                    // 900, max 1350 and latest 1300, the midpoint is 1125, so the window becomes
                    // 800 to 1400. A max of exactly 1400 gives 1600.
                    maxBoundary = max - (max % 200) + 200;
                    minBoundary = maxBoundary - DEFAULT_BOUNDARY_LEN;
                }
            }

            // Clamping keeps the window within 200 to 1800. A min of 150 snaps to 0 and is lifted
            // to 200 to 800; a max of 1850 gives 2000 and is pulled back to 1200 to 1800.
            if (minBoundary < MIN_BOUNDARY) {
                minBoundary = MIN_BOUNDARY;
                maxBoundary = minBoundary + DEFAULT_BOUNDARY_LEN;
            }
            if (maxBoundary > MAX_BOUNDARY) {
                maxBoundary = MAX_BOUNDARY;
                minBoundary = maxBoundary - DEFAULT_BOUNDARY_LEN;
            }

            Log.e(TAG, "min: " + min + " max: " + max);
            Log.e(TAG, "minB: " + minBoundary + " maxB: " + maxBoundary);
        }

        private void calcBoundaries(int min, int max) {
            Log.e(TAG, "min: " + min + " max: " + max);
            Log.e(TAG, "minB: " + minBoundary + " maxB: " + maxBoundary);

            if (min < minBoundary) {
                minBoundary = min - (min % 200);
                maxBoundary = minBoundary + DEFAULT_BOUNDARY_LEN;
            } else if (max > maxBoundary) {
                maxBoundary = max - (max % 200) + 200;
                minBoundary = maxBoundary - DEFAULT_BOUNDARY_LEN;
            }
        }

        public int getMinBoundary() {
            return minBoundary;
        }

        public int getMaxBoundary() {
            return maxBoundary;
        }
    }

    /**
     * Linear scan for the smallest value. It returns 0 for a null or empty list, though
     * calcBoundaries rules those out before calling.
     */
    private int getMin(List<Integer> rrList) {
        if (rrList == null)
            return 0;

        if (rrList.isEmpty())
            return 0;

        int min = rrList.get(0);

        for (int rr: rrList) {
            if (rr < min)
                min = rr;
        }

        return min;
    }

    /**
     * Same scan as getMin, but for the largest value, with the same 0 result for null or empty
     * input.
     */
    private int getMax(List<Integer> rrList) {
        if (rrList == null)
            return 0;

        if (rrList.isEmpty())
            return 0;

        int max = rrList.get(0);

        for (int rr: rrList) {
            if (rr > max)
                max = rr;
        }

        return max;
    }

    private int getMinBoundaries(List<Integer> rrList) {
        if (rrList == null)
            return MIN_BOUNDARY;

        if (rrList.isEmpty())
            return MIN_BOUNDARY;

        int min = rrList.get(0);

        for (int rr: rrList) {
            if (rr < min)
                min = rr;
        }

        if (min == 0)
            return MIN_BOUNDARY;

        if (min >= 1200)
            return 1200;
        else if (min < 1200 && min >= 1000)
            return 1000;
        else if (min < 1000 && min >= 800)
            return 800;
        else if (min < 800 && min >= 600)
            return 600;
        else if (min < 600 && min >= 400)
            return 400;
        else return MIN_BOUNDARY;
    }

    private int getMaxBoundaries(List<Integer> rrList) {
        if (rrList == null)
            return MAX_BOUNDARY;

        if (rrList.isEmpty())
            return MAX_BOUNDARY;

        int max = rrList.get(0);

        for (int rr: rrList) {
            if (rr > max)
                max = rr;
        }

        if (max == 0)
            return MAX_BOUNDARY;

        if (max >= 1200)
            return MAX_BOUNDARY;
        else if (max <= 1200 && max > 1000)
            return 1200;
        else if (max <= 1000 && max > 800)
            return 1000;
        else if (max <= 800 && max > 600)
            return 800;
        else if (max <= 600 && max > 400)
            return 600;
        else return 400;
    }
}
