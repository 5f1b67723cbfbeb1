/*
 * Draws a heart-rate zone editor where six horizontal lines split the view into five colored
 * bands, each line carrying a tab with its bpm and percent and, for zones 0 to 4, the zone name.
 * The width/height constructor stores the pixel size, lets initZones turn the stored max heart
 * rate and zone percentages into line y positions, then builds the paints. ACTION_MOVE drags the
 * four inner lines and invalidates, and each onDraw turns every line's y back into a percentage
 * through getZoneText, which writes it to AHRMDataStorage via savePercentage. Tapping a zone name
 * sends that zone's number to the OnLabelClick listener, and resetZones reloads lines and names
 * from storage and redraws.
 */
package com.torritro.hr_monitor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.storage.AHRMDataStorage;
import com.torritro.hr_monitor.util.AHRMUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/*
*
* View with zones settings
*
* */

public class AHRMZonesSettingsView extends View {

    /**
     * Sizes from LINE_WIDTH through LABEL_HEIGHT are in dp and always go through AHRMUtil.dpToPx
     * before use.
     */
    private static final int LINE_WIDTH = 1;
    private static final int TEXT_SIZE = 13;
    private static final int TEXT_MARGIN = 3;
    private static final int START_Y = 25;
    private static final int LABEL_WIDTH = 100;
    private static final int LABEL_HEIGHT = 20;
    /**
     * Heart rate in bpm shown at the bottom line; with a max of 200 it sits at 20% of max.
     */
    private static final int LOW_HR = 40;
    /**
     * Unlike the dp sizes above, TOUCH_AREA, LIMIT_AREA and the 10 px nudge in onTouchEvent are
     * used as raw pixels.
     */
    private static final int TOUCH_AREA = 30;
    private static final int LIMIT_AREA = 45;

    // Zones: rectangles
    private RectF zone0Rect;
    /**
     * Each zone rect is a zero-height horizontal line (top equals bottom) across the view.
     * zone5Rect is fixed at START_Y (100% of max), zone0Rect is fixed at mHeight (LOW_HR), and
     * only zones 1 to 4 can be dragged.
     */
    private RectF zone1Rect;
    private RectF zone2Rect;
    private RectF zone3Rect;
    private RectF zone4Rect;
    private RectF zone5Rect;

    /**
     * Pixel size handed to the constructor; layout uses these instead of the measured view size.
     */
    private int mWidth;
    private int mHeight;

    // Zones colors
    private int mZone0Color;
    private int mZone1Color;
    private int mZone2Color;
    private int mZone3Color;
    private int mZone4Color;

    private int mLineColor;
    private int mTextColor;

    /**
     * Fill paints for the five bands; the strip above START_Y is also filled with mZone0Paint.
     */
    private Paint mZone0Paint;
    private Paint mZone1Paint;
    private Paint mZone2Paint;
    private Paint mZone3Paint;
    private Paint mZone4Paint;

    private Paint mLinePaint;
    /**
     * White bold text for the bpm/percent figure inside each tab.
     */
    private Paint mTextPaint;
    /**
     * Zone names are right-aligned, so the x passed to drawText is where the text ends.
     */
    private Paint mTextZonePaint;
    /**
     * Fills both the tab rectangle and its triangular tip from getPath.
     */
    private Paint mBackTextPaint;

    // Zones names
    private String mZone0Name;
    private String mZone1Name;
    private String mZone2Name;
    private String mZone3Name;
    private String mZone4Name;

    private Context mContext;

    /**
     * Receives 0 to 4 for the zone whose name area was tapped.
     */
    public interface OnLabelClick {
        void onClickLabel(int zoneNumber);
    }

    /**
     * May be null; every call in onTouchEvent checks it first.
     */
    private OnLabelClick listener;

    public AHRMZonesSettingsView(Context context) {
        super(context);
    }

    public AHRMZonesSettingsView(Context context, int width, int height) {
        super(context);

        mHeight = height;
        mWidth = width;

        // initZones reads mHeight and mWidth, so both must be assigned before this call.
        initZones();

        // Context.getColor exists only from API 23; older devices use the Resources variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mZone0Color = context.getColor(R.color.colorProgressZone0);
            mZone1Color = context.getColor(R.color.colorProgressZone1);
            mZone2Color = context.getColor(R.color.colorProgressZone2);
            mZone3Color = context.getColor(R.color.colorProgressZone3);
            mZone4Color = context.getColor(R.color.colorProgressZone4);

            mLineColor = context.getColor(R.color.colorPrimary);
            mTextColor = context.getColor(android.R.color.white);
        } else {
            mZone0Color = context.getResources().getColor(R.color.colorProgressZone0);
            mZone1Color = context.getResources().getColor(R.color.colorProgressZone1);
            mZone2Color = context.getResources().getColor(R.color.colorProgressZone2);
            mZone3Color = context.getResources().getColor(R.color.colorProgressZone3);
            mZone4Color = context.getResources().getColor(R.color.colorProgressZone4);

            mLineColor = context.getResources().getColor(R.color.colorPrimary);
            mTextColor = context.getResources().getColor(android.R.color.white);
        }

        mZone0Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone0Paint.setStyle(Paint.Style.FILL);
        mZone0Paint.setColor(mZone0Color);

        mZone1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone1Paint.setStyle(Paint.Style.FILL);
        mZone1Paint.setColor(mZone1Color);

        mZone2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone2Paint.setStyle(Paint.Style.FILL);
        mZone2Paint.setColor(mZone2Color);

        mZone3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone3Paint.setStyle(Paint.Style.FILL);
        mZone3Paint.setColor(mZone3Color);

        mZone4Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone4Paint.setStyle(Paint.Style.FILL);
        mZone4Paint.setColor(mZone4Color);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(AHRMUtil.dpToPx(LINE_WIDTH));
        mLinePaint.setColor(mLineColor);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(AHRMUtil.dpToPx(TEXT_SIZE));
        mTextPaint.setTypeface(Typeface.create(mTextPaint.getTypeface(), Typeface.BOLD));
        mTextPaint.setColor(mTextColor);

        mTextZonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextZonePaint.setTextSize(AHRMUtil.dpToPx(TEXT_SIZE));
        mTextZonePaint.setTypeface(Typeface.create(mTextPaint.getTypeface(), Typeface.BOLD));
        mTextZonePaint.setTextAlign(Paint.Align.RIGHT);
        mTextZonePaint.setColor(mLineColor);

        mBackTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackTextPaint.setStyle(Paint.Style.FILL);
        mBackTextPaint.setColor(mLineColor);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Zones are drawn from the bottom band upward, each as fill, line, tab and text, so later
        // fills can cover earlier drawing only where bands overlap.
        super.onDraw(canvas);

        // Zone0

        canvas.drawRect(0, zone1Rect.top, zone0Rect.right, zone0Rect.bottom, mZone0Paint);
        // The fill just above spans from zone1's line down to this bottom line; in general band k
        // runs from line k+1 down to line k.
        canvas.drawLine(zone0Rect.left, zone0Rect.top, zone0Rect.right, zone0Rect.bottom, mLinePaint);

        // Tab body: LABEL_WIDTH wide and LABEL_HEIGHT tall, resting on the line at its left edge.
        canvas.drawRect(zone0Rect.left, zone0Rect.top - AHRMUtil.dpToPx(LABEL_HEIGHT), zone0Rect.left + AHRMUtil.dpToPx(LABEL_WIDTH), zone0Rect.bottom, mBackTextPaint);
        canvas.drawPath(getPath(zone0Rect), mBackTextPaint);

        // getZoneText also stores the line's percentage, so every redraw persists the current line
        // positions.
        canvas.drawText(getZoneText(zone0Rect), zone0Rect.left + AHRMUtil.dpToPx(TEXT_MARGIN), zone0Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN), mTextPaint);
        // The name sits just above line k, inside band k, at the right edge.
        canvas.drawText(mZone0Name, zone0Rect.right - AHRMUtil.dpToPx(TEXT_MARGIN), zone0Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN), mTextZonePaint);

        // Zone1

        canvas.drawRect(0, zone2Rect.top, zone1Rect.right, zone1Rect.bottom, mZone1Paint);
        canvas.drawLine(zone1Rect.left, zone1Rect.top, zone1Rect.right, zone1Rect.bottom, mLinePaint);

        canvas.drawRect(zone1Rect.left, zone1Rect.top - AHRMUtil.dpToPx(LABEL_HEIGHT), zone1Rect.left + AHRMUtil.dpToPx(LABEL_WIDTH), zone1Rect.bottom, mBackTextPaint);
        canvas.drawPath(getPath(zone1Rect), mBackTextPaint);

        canvas.drawText(getZoneText(zone1Rect), zone1Rect.left + AHRMUtil.dpToPx(TEXT_MARGIN), zone1Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN), mTextPaint);
        canvas.drawText(mZone1Name, zone1Rect.right - AHRMUtil.dpToPx(TEXT_MARGIN), zone1Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN), mTextZonePaint);

        // Zone2

        canvas.drawRect(0, zone3Rect.top, zone2Rect.right, zone2Rect.bottom, mZone2Paint);
        canvas.drawLine(zone2Rect.left, zone2Rect.top, zone2Rect.right, zone2Rect.bottom, mLinePaint);

        canvas.drawRect(zone2Rect.left, zone2Rect.top - AHRMUtil.dpToPx(LABEL_HEIGHT), zone2Rect.left + AHRMUtil.dpToPx(LABEL_WIDTH), zone2Rect.bottom, mBackTextPaint);
        canvas.drawPath(getPath(zone2Rect), mBackTextPaint);

        canvas.drawText(getZoneText(zone2Rect), zone2Rect.left + AHRMUtil.dpToPx(TEXT_MARGIN), zone2Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN), mTextPaint);
        canvas.drawText(mZone2Name, zone2Rect.right - AHRMUtil.dpToPx(TEXT_MARGIN), zone2Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN), mTextZonePaint);

        // Zone3

        canvas.drawRect(0, zone4Rect.top, zone3Rect.right, zone3Rect.bottom, mZone3Paint);
        canvas.drawLine(zone3Rect.left, zone3Rect.top, zone3Rect.right, zone3Rect.bottom, mLinePaint);

        canvas.drawRect(zone3Rect.left, zone3Rect.top - AHRMUtil.dpToPx(LABEL_HEIGHT), zone3Rect.left + AHRMUtil.dpToPx(LABEL_WIDTH), zone3Rect.bottom, mBackTextPaint);
        canvas.drawPath(getPath(zone3Rect), mBackTextPaint);

        canvas.drawText(getZoneText(zone3Rect), zone3Rect.left + AHRMUtil.dpToPx(TEXT_MARGIN), zone3Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN), mTextPaint);
        canvas.drawText(mZone3Name, zone3Rect.right - AHRMUtil.dpToPx(TEXT_MARGIN), zone3Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN), mTextZonePaint);

        // Zone4

        canvas.drawRect(0, 0, zone4Rect.right, zone4Rect.bottom, mZone4Paint);
        // This fill starts at y = 0, so it also covers the strip above START_Y until the final
        // fill below repaints it.
        canvas.drawLine(zone4Rect.left, zone4Rect.top, zone4Rect.right, zone4Rect.bottom, mLinePaint);

        canvas.drawRect(zone4Rect.left, zone4Rect.top - AHRMUtil.dpToPx(LABEL_HEIGHT), zone4Rect.left + AHRMUtil.dpToPx(LABEL_WIDTH), zone4Rect.bottom, mBackTextPaint);
        canvas.drawPath(getPath(zone4Rect), mBackTextPaint);

        canvas.drawText(getZoneText(zone4Rect), zone4Rect.left + AHRMUtil.dpToPx(TEXT_MARGIN), zone4Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN), mTextPaint);
        canvas.drawText(mZone4Name, zone4Rect.right - AHRMUtil.dpToPx(TEXT_MARGIN), zone4Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN), mTextZonePaint);

        // Bottom background

        canvas.drawRect(0, 0, zone5Rect.right, zone5Rect.bottom, mZone0Paint); // for zone5 (set zone0 color)
        // The fill above paints the strip above START_Y in zone0 color over the zone4 fill, so it
        // must come last.
        canvas.drawLine(zone5Rect.left, zone5Rect.top, zone5Rect.right, zone5Rect.bottom, mLinePaint);

        canvas.drawRect(zone5Rect.left, zone5Rect.top - AHRMUtil.dpToPx(LABEL_HEIGHT), zone5Rect.left + AHRMUtil.dpToPx(LABEL_WIDTH), zone5Rect.bottom, mBackTextPaint);
        canvas.drawPath(getPath(zone5Rect), mBackTextPaint);

        // For zone5, p is 0 in getZoneText, so the tab reads the max bpm at 100%, and no name is
        // drawn.
        canvas.drawText(getZoneText(zone5Rect), zone5Rect.left + AHRMUtil.dpToPx(TEXT_MARGIN), zone5Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN), mTextPaint);
    }

    // Init zones rectangles by percent
    public void initZones() {

        // Layout maps START_Y to 100% of max and mHeight to LOW_HR.
        int max = (int) AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY);
        int h = mHeight - AHRMUtil.dpToPx(START_Y);
        // Percent span the drawable height covers: max 200 gives 40/200*100 = 20, so zALL = 80.
        // With max 40, zALL is 0 and the integer divisions below throw ArithmeticException.
        int zALL = 100 - (int) ((double) LOW_HR / max * 100.0);
        // Stored values are percentages of max, and z4..z1 are their distances down from 100%; a
        // stored 90 gives z4 = 10.
        int z4 = 100 - (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_KEY);
        int z3 = 100 - (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE3_KEY);
        int z2 = 100 - (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE2_KEY);
        int z1 = 100 - (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE1_KEY);

        // Pixel heights of each band. With h = 800 and zALL = 80, z4 = 10 gives p4 = 100 px.
        // Each boundary is placed from its own percentage, so the remainders that integer division
        // drops do not add up and move the lower lines, which getZoneText would store back.
        int p4 = z4 * h / zALL;
        // p3 is only the gap below zone4's line, so START_Y + p4 + p3 below puts zone3's line at
        // z3*h/zALL.
        int p3 = z3 * h / zALL - p4;
        int p2 = z2 * h / zALL - p4 - p3;
        int p1 = z1 * h / zALL - p4 - p3 - p2;

        // The outer lines do not come from storage: zone5 always sits at START_Y and zone0 at the
        // view's bottom.
        zone5Rect = new RectF(0, AHRMUtil.dpToPx(START_Y), mWidth, AHRMUtil.dpToPx(START_Y));
        zone4Rect = new RectF(0, AHRMUtil.dpToPx(START_Y) + p4, mWidth, AHRMUtil.dpToPx(START_Y) + p4);
        zone3Rect = new RectF(0, AHRMUtil.dpToPx(START_Y) + p4 + p3, mWidth, AHRMUtil.dpToPx(START_Y) + p4 + p3);
        zone2Rect = new RectF(0, AHRMUtil.dpToPx(START_Y) + p4 + p3 + p2, mWidth, AHRMUtil.dpToPx(START_Y) + p4 + p3 + p2);
        zone1Rect = new RectF(0, AHRMUtil.dpToPx(START_Y) + p4 + p3 + p2 + p1, mWidth, AHRMUtil.dpToPx(START_Y) + p4 + p3 + p2 + p1);
        zone0Rect = new RectF(0, mHeight, mWidth, mHeight);

        // Names are read back as Strings and drawn as-is by onDraw.
        mZone0Name = (String) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE0_NAME_KEY);
        mZone1Name = (String) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE1_NAME_KEY);
        mZone2Name = (String) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE2_NAME_KEY);
        mZone3Name = (String) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE3_NAME_KEY);
        mZone4Name = (String) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_NAME_KEY);
    }

    // Use to redraw view after changing
    public void resetZones() {
        // Rebuilds the rects from storage, dropping any line position that was not yet drawn and
        // saved.
        initZones();
        invalidate();
    }

    // Text label for each zone
    private String getZoneText(RectF rect) {

        if (rect == null)
            return "n/a";

        // Must use the same max, h and zALL as initZones, otherwise a stored percentage would not
        // map back to the same line.
        int max = (int) AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY);
        int h = mHeight - AHRMUtil.dpToPx(START_Y);
        int zALL = 100 - (int) ((double) LOW_HR / max * 100.0);
        // Line distance in px below the 100% line.
        float p = rect.top - AHRMUtil.dpToPx(START_Y);

        // percent of max value -> hr:percent
        BigDecimal convert = new BigDecimal((double) (p * zALL) / h);
        int rounded = convert.setScale(0, RoundingMode.HALF_UP).intValue();

        // Drawing therefore writes to storage as a side effect.
        savePercentage(rect, rounded);

        // With max 200 and rounded 10: 200 - 20 = 180, giving "180bpm(90%)"; Locale.ENGLISH keeps
        // ASCII digits.
        return String.format(Locale.ENGLISH, "%dbpm(%d%%)", max - (int) (max * (rounded / 100.0)), 100 - rounded);
    }

    // Save zone index percent of max value
    private void savePercentage(RectF rect, int value) {

        if (rect == null)
            return;

        // Matches by reference, so only the four draggable lines are stored, as percent of max;
        // zone0 and zone5 are skipped.
        if (rect == zone4Rect)
            AHRMDataStorage.storeData(100 - value, AHRMDataStorage.ZONE4_KEY);
        else if (rect == zone3Rect)
            AHRMDataStorage.storeData(100 - value, AHRMDataStorage.ZONE3_KEY);
        else if (rect == zone2Rect)
            AHRMDataStorage.storeData(100 - value, AHRMDataStorage.ZONE2_KEY);
        else if (rect == zone1Rect)
            AHRMDataStorage.storeData(100 - value, AHRMDataStorage.ZONE1_KEY);
    }

    // For label background
    private Path getPath(RectF rect) {

        // Right triangle added to the tab's right side: vertical edge at left + LABEL_WIDTH,
        // slanting down LABEL_HEIGHT to the right to the line.
        Path path = new Path();

        path.moveTo(rect.left + AHRMUtil.dpToPx(LABEL_WIDTH), rect.top);
        path.lineTo(rect.left + AHRMUtil.dpToPx(LABEL_WIDTH), rect.top - AHRMUtil.dpToPx(LABEL_HEIGHT));
        path.lineTo(rect.left + AHRMUtil.dpToPx(LABEL_WIDTH) + AHRMUtil.dpToPx(LABEL_HEIGHT), rect.top);
        path.lineTo(rect.left + AHRMUtil.dpToPx(LABEL_WIDTH), rect.top);
        path.close();

        return path;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {

        // View is clickable on Text area and moved for Line area

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                // A release counts as a tap on a name if it falls in a LABEL_WIDTH by LABEL_HEIGHT
                // box ending TEXT_MARGIN left of the right edge and TEXT_MARGIN above the line,
                // matching where onDraw draws the name; it fires even after a drag.
                float x = event.getX();
                float y = event.getY();

                // Zone0 setings
                if (x <= zone0Rect.right - AHRMUtil.dpToPx(TEXT_MARGIN) && x >= zone0Rect.right - AHRMUtil.dpToPx(TEXT_MARGIN) - AHRMUtil.dpToPx(LABEL_WIDTH) && y <= zone0Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN) && y >= zone0Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN) - AHRMUtil.dpToPx(LABEL_HEIGHT)) {
                    // Only the first matching zone fires, checked from zone0 upward.
                    if (listener != null)
                        listener.onClickLabel(0);

                }
                // Zone1 setings
                else if (x <= zone1Rect.right - AHRMUtil.dpToPx(TEXT_MARGIN) && x >= zone1Rect.right - AHRMUtil.dpToPx(TEXT_MARGIN) - AHRMUtil.dpToPx(LABEL_WIDTH) && y <= zone1Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN) && y >= zone1Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN) - AHRMUtil.dpToPx(LABEL_HEIGHT)) {
                    if (listener != null)
                        listener.onClickLabel(1);
                }
                // Zone2 setings
                else if (x <= zone2Rect.right - AHRMUtil.dpToPx(TEXT_MARGIN) && x >= zone2Rect.right - AHRMUtil.dpToPx(TEXT_MARGIN) - AHRMUtil.dpToPx(LABEL_WIDTH) && y <= zone2Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN) && y >= zone2Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN) - AHRMUtil.dpToPx(LABEL_HEIGHT)) {
                    if (listener != null)
                        listener.onClickLabel(2);
                }
                // Zone3 setings
                else if (x <= zone3Rect.right - AHRMUtil.dpToPx(TEXT_MARGIN) && x >= zone3Rect.right - AHRMUtil.dpToPx(TEXT_MARGIN) - AHRMUtil.dpToPx(LABEL_WIDTH) && y <= zone3Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN) && y >= zone3Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN) - AHRMUtil.dpToPx(LABEL_HEIGHT)) {
                    if (listener != null)
                        listener.onClickLabel(3);
                }
                // Zone4 setings
                else if (x <= zone4Rect.right - AHRMUtil.dpToPx(TEXT_MARGIN) && x >= zone4Rect.right - AHRMUtil.dpToPx(TEXT_MARGIN) - AHRMUtil.dpToPx(LABEL_WIDTH) && y <= zone4Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN) && y >= zone4Rect.top - AHRMUtil.dpToPx(TEXT_MARGIN) - AHRMUtil.dpToPx(LABEL_HEIGHT)) {
                    if (listener != null)
                        listener.onClickLabel(4);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                // Lines are tried in order 4, 3, 2, 1 and only the first within TOUCH_AREA px of
                // the finger moves.
                if (Math.abs(zone4Rect.top - y) <= TOUCH_AREA) {
                    // move to -10
                    if (Math.abs(zone3Rect.top - zone4Rect.top) < LIMIT_AREA) {
                        // Too close to zone3 below pushes zone4 up instead of following the
                        // finger: lines at 100 and 140 are 40 px apart, under 45, so zone4 goes to
                        // 90.
                        zone4Rect.top -= 10;
                        zone4Rect.bottom -= 10;
                    }
                    // move to +10, away from the fixed top line
                    else if (Math.abs(zone4Rect.top - zone5Rect.top) < LIMIT_AREA) {
                        zone4Rect.top += 10;
                        zone4Rect.bottom += 10;
                    }
                    // move to y
                    else {
                        // Storage catches up when the invalidate below triggers onDraw and
                        // getZoneText saves the new percentage.
                        zone4Rect.top = event.getY();
                        zone4Rect.bottom = event.getY();
                    }
                    invalidate();

                } else if (Math.abs(zone3Rect.top - y) <= TOUCH_AREA) {
                    // move to +10
                    if (Math.abs(zone3Rect.top - zone4Rect.top) < LIMIT_AREA) {
                        zone3Rect.top += 10;
                        zone3Rect.bottom += 10;
                    }
                    // move to -10
                    else if (Math.abs(zone3Rect.top - zone2Rect.top) < LIMIT_AREA) {
                        zone3Rect.top -= 10;
                        zone3Rect.bottom -= 10;
                    }
                    // move to y
                    else {
                        zone3Rect.top = event.getY();
                        zone3Rect.bottom = event.getY();
                    }
                    invalidate();

                } else if (Math.abs(zone2Rect.top - y) <= TOUCH_AREA) {
                    // move to +10
                    if (Math.abs(zone2Rect.top - zone3Rect.top) < LIMIT_AREA) {
                        zone2Rect.top += 10;
                        zone2Rect.bottom += 10;
                    }
                    // move to -10
                    else if (Math.abs(zone2Rect.top - zone1Rect.top) < LIMIT_AREA) {
                        zone2Rect.top -= 10;
                        zone2Rect.bottom -= 10;
                    }
                    // move to y
                    else {
                        zone2Rect.top = event.getY();
                        zone2Rect.bottom = event.getY();
                    }
                    invalidate();

                } else if (Math.abs(zone1Rect.top - y) <= TOUCH_AREA) {
                    // move to +10
                    if (Math.abs(zone1Rect.top - zone2Rect.top) < LIMIT_AREA) {
                        // Zone1 is pushed down from zone2 first; only otherwise is it pushed up
                        // from the fixed bottom line.
                        zone1Rect.top += 10;
                        zone1Rect.bottom += 10;
                    }
                    // move to -10, away from the fixed bottom line
                    else if (Math.abs(zone1Rect.top - zone0Rect.top) < LIMIT_AREA) {
                        zone1Rect.top -= 10;
                        zone1Rect.bottom -= 10;
                    }
                    // move to y
                    else {
                        zone1Rect.top = event.getY();
                        zone1Rect.bottom = event.getY();
                    }
                    invalidate();
                }
                break;
            }
        }

        // Returning true for every event, ACTION_DOWN included, keeps later MOVE and UP events
        // coming to this view.
        return true;

    }

    /**
     * Replaces any earlier listener; null turns tap reporting off.
     */
    public void setListener(OnLabelClick listener) {
        this.listener = listener;
    }

}
