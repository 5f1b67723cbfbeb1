/*
 * Draws heart-rate zones as colored horizontal bands over a background color, placing each
 * beats-per-minute value at a vertical position. The full constructor takes its size and position
 * from the given layout params. It then builds the zone rectangles in initZones from the stored
 * maximum heart rate and zone percentages, turns four zone colors into fill paints and sets the
 * fifth as the background. onDraw fills each band between consecutive zone boundaries.
 */
package com.torritro.hr_monitor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.storage.AHRMDataStorage;

public class AHRMPlotZonesView extends View {

    private static final int START_Y = 25;
    /**
     * The heart rate that maps to the bottom edge of the view (y equals mHeight).
     */
    private static final int LOW_HR = 40;
    private Paint mZone1Paint;
    private Paint mZone2Paint;
    private Paint mZone3Paint;
    private Paint mZone4Paint;
    private RectF zone1Rect;
    private RectF zone2Rect;
    private RectF zone3Rect;
    private RectF zone4Rect;
    private int mHeight;
    private int mWidth;

    public AHRMPlotZonesView(Context context) {
        super(context);
    }

    public AHRMPlotZonesView(Context context, RelativeLayout.LayoutParams layoutParams, float x, float y) {
        super(context);

        // Height and width must be stored before initZones runs, because the zone coordinates are
        // computed from them.
        mHeight = layoutParams.height;
        mWidth = layoutParams.width;

        setLayoutParams(layoutParams);

        setX((int) x);
        setY((int) y);

        initZones();

        int color0;
        int color1;
        int color2;
        int color3;
        int color4;

        // Context.getColor exists from API 23; older versions fall back to the Resources call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color0 = context.getColor(R.color.colorProgressZone0);
            color1 = context.getColor(R.color.colorProgressZone1);
            color2 = context.getColor(R.color.colorProgressZone2);
            color3 = context.getColor(R.color.colorProgressZone3);
            color4 = context.getColor(R.color.colorProgressZone4);
        } else {
            color0 = context.getResources().getColor(R.color.colorProgressZone0);
            color1 = context.getResources().getColor(R.color.colorProgressZone1);
            color2 = context.getResources().getColor(R.color.colorProgressZone2);
            color3 = context.getResources().getColor(R.color.colorProgressZone3);
            color4 = context.getResources().getColor(R.color.colorProgressZone4);
        }

        mZone1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone1Paint.setStyle(Paint.Style.FILL);
        mZone1Paint.setColor(color1);

        mZone2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone2Paint.setStyle(Paint.Style.FILL);
        mZone2Paint.setColor(color2);

        mZone3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone3Paint.setStyle(Paint.Style.FILL);
        mZone3Paint.setColor(color3);

        mZone4Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mZone4Paint.setStyle(Paint.Style.FILL);
        mZone4Paint.setColor(color4);

        setBackgroundColor(color0);

        invalidate();

    }

    public void initZones() {
        // Each stored zone value is turned into 100 minus itself, so maxHR minus z*maxHR/100 comes
        // out as that percentage of maxHR in bpm. Calling this again rebuilds the rects from the
        // current stored values, and they show after the next draw.
        int maxHR = (int) AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY);

        int z4 = 100 - (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_KEY);
        int z3 = 100 - (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE3_KEY);
        int z2 = 100 - (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE2_KEY);
        int z1 = 100 - (int) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE1_KEY);

        // The view height covers a heart rate span of 180 bpm starting at LOW_HR
        int zone4yTop = mHeight - (maxHR - LOW_HR) * mHeight / 180;
        // Worked example with height 360, maxHR 190 and stored zone 4 value 90: z4 is 10, the top
        // is 360 - 150*360/180 = 60, and the bottom at 171 bpm is 360 - 131*360/180 = 98. A larger
        // y means a lower heart rate.
        int zone4yBottom = mHeight - (maxHR - (int) (z4 * maxHR / 100.0) - LOW_HR) * mHeight / 180;
        int zone3yTop = mHeight - (maxHR - (int) (z3 * maxHR / 100.0) - LOW_HR) * mHeight / 180;
        int zone2yTop = mHeight - (maxHR - (int) (z2 * maxHR / 100.0) - LOW_HR) * mHeight / 180;
        int zone1yTop = mHeight - (maxHR - (int) (z1 * maxHR / 100.0) - LOW_HR) * mHeight / 180;

        zone4Rect = new RectF(0, zone4yTop, mWidth, zone4yBottom);
        // The zone 1 to 3 rects have zero height and only record a boundary line; onDraw stretches
        // each band from that line up to the next zone's line.
        zone3Rect = new RectF(0, zone3yTop, mWidth, zone3yTop);
        zone2Rect = new RectF(0, zone2yTop, mWidth, zone2yTop);
        zone1Rect = new RectF(0, zone1yTop, mWidth, zone1yTop);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each band runs from the next-higher zone's boundary down to its own, and zone 3 starts
        // at the bottom of zone 4. Areas below the zone 1 line and above maxHR keep the background
        // color.
        canvas.drawRect(0,zone2Rect.top,zone1Rect.right,zone1Rect.bottom,this.mZone1Paint);
        canvas.drawRect(0,zone3Rect.top,zone2Rect.right,zone2Rect.bottom,this.mZone2Paint);
        canvas.drawRect(0,zone4Rect.bottom,zone3Rect.right,zone3Rect.bottom,this.mZone3Paint);
        canvas.drawRect(0,zone4Rect.top,zone4Rect.right,zone4Rect.bottom,this.mZone4Paint);

    }
}
