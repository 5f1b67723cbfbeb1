/*
 * Exports a finished heart-rate session into a folder under the app's private files directory, as
 * three kinds of files: a sectioned CSV of profile, statistics and per-second history, a plain
 * list of RR intervals, and a one-page PNG report drawn on a bitmap. Each public writer first
 * calls a private create method, which builds the file name from the lowercased stored user name,
 * a type tag and the session start time. That method makes sure the folder exists and records the
 * File in one of three instance lists exposed by getters. Profile values, zone percentages, zone
 * names and the peripheral are read from AHRMDataStorage by key, so they must be stored before any
 * write; the int casts throw if a key holds null or another type.
 */
package com.torritro.hr_monitor.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.view.View;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.model.AHRMPeripheral;
import com.torritro.hr_monitor.model.AHRMStrapData;
import com.torritro.hr_monitor.model.AHRMStrapZones;
import com.torritro.hr_monitor.util.AHRMUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AHRMFilesStorage {

    /**
     * Appended to the absolute files-dir path by string concatenation; the leading slash supplies
     * the separator, so the result is "<filesDir>/TORRITRO_HR_DATA/".
     */
    private static final String DIR_CSP_DATA = "/TORRITRO_HR_DATA/";
    /**
     * Type tag placed between the user name and the date in file names; the CSV and the PNG both
     * use it, so the two files of one session differ only in extension.
     */
    private static final String LOG_FILE_NAME = "_hr_data_";
    private static final String LOG_RR_FILE_NAME = "_hrv_data_";
    private static final String FILE_TYPE_CSV = ".csv";
    private static final String FILE_TYPE_TXT = ".txt";
    private static final String FILE_TYPE_PNG = ".png";
    private static final String FILE_TYPE_PDF = ".pdf";
    private static final String FILE_TYPE_JSON = ".json";
    public static final String kFileStorage = "kFileStorage";
    private static final String columnSeparator = ",";
    /**
     * CRLF ends every row written by the text writers, including blank separator lines.
     */
    private static final String endOfLine = "\r\n";
    /**
     * Each list collects every File created by this instance, in creation order. Nothing removes
     * entries or checks for duplicates, and the lists live only as long as this object.
     */
    private List<File> logFilesList = new ArrayList<>();
    private List<File> logRRFilesList = new ArrayList<>();
    private List<File> pdfFilesList = new ArrayList<>();

    /**
     * The name is user + "_hr_data_" + yyyy-MM-dd + "_" + HH.mm.ss + ".csv", formatted in the
     * default time zone. Two exports for the same user within the same second get the same name,
     * and the later FileOutputStream truncates the earlier file. Only the File object and the
     * folder are created here; the file itself appears when the caller opens a stream on it.
     */
    private File createLogFile(Context context, long timeInMillis) {
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(timeInMillis));
        String time = new SimpleDateFormat("HH.mm.ss", Locale.ENGLISH).format(new Date(timeInMillis));
        String userName =(String) AHRMDataStorage.restoreData(AHRMDataStorage.NAME_KEY);
        // A missing stored name makes this call throw NullPointerException, before any folder is
        // touched.
        userName = userName.toLowerCase();
        String fileName = userName + LOG_FILE_NAME + date + "_" + time + FILE_TYPE_CSV;
        File path = new File(context.getFilesDir().getAbsolutePath() + DIR_CSP_DATA);
        // The return value is ignored; when the folder already exists mkdirs returns false and
        // nothing changes.
        path.mkdirs();
        File file = new File(path, fileName);
        addFilesToLogList(file);
        return file;
    }

    /**
     * Same naming and folder as createLogFile, with the "_hrv_data_" tag, and registered in the RR
     * list instead.
     */
    private File createLogRRFile(Context context, long timeInMillis) {
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(timeInMillis));
        String time = new SimpleDateFormat("HH.mm.ss", Locale.ENGLISH).format(new Date(timeInMillis));
        String userName =(String) AHRMDataStorage.restoreData(AHRMDataStorage.NAME_KEY);
        userName = userName.toLowerCase();
        String fileName = userName + LOG_RR_FILE_NAME + date + "_" + time + FILE_TYPE_CSV;
        File path = new File(context.getFilesDir().getAbsolutePath() + DIR_CSP_DATA);
        path.mkdirs();
        File file = new File(path, fileName);
        addFilesToLogRRList(file);
        return file;
    }

    /**
     * Same name as the session CSV apart from the ".png" extension. The File is registered in
     * pdfFilesList, because no separate PNG list exists.
     */
    private File createPngFile(Context context, long timeInMillis) {
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(timeInMillis));
        String time = new SimpleDateFormat("HH.mm.ss", Locale.ENGLISH).format(new Date(timeInMillis));
        String userName =(String) AHRMDataStorage.restoreData(AHRMDataStorage.NAME_KEY);
        userName = userName.toLowerCase();
        String fileName = userName + LOG_FILE_NAME + date + "_" + time + FILE_TYPE_PNG;
        File path = new File(context.getFilesDir().getAbsolutePath() + DIR_CSP_DATA);
        path.mkdirs();
        File file = new File(path, fileName);
        addFilesToPdfList(file);
        return file;
    }

    /**
     * The getters return the fields themselves, so changes a caller makes to a returned list show
     * up in later calls.
     */
    public List<File> getLogFilesList() {
        return logFilesList;
    }

    public List<File> getLogRRFilesList() {
        return logRRFilesList;
    }

    public List<File> getPdfFilesList() {
        return pdfFilesList;
    }

    private void addFilesToLogList(File file) {
        // The fields start as empty lists, so this branch only runs if something sets them to
        // null.
        if (logFilesList == null)
            logFilesList = new ArrayList<>();
        logFilesList.add(file);
    }

    private void addFilesToLogRRList(File file) {
        if (logRRFilesList == null)
            logRRFilesList = new ArrayList<>();
        logRRFilesList.add(file);
    }

    private void addFilesToPdfList(File file) {
        if (pdfFilesList == null)
            pdfFilesList = new ArrayList<>();
        pdfFilesList.add(file);
    }

    /**
     * Writes one session as a CSV-like text file in sections: personal data, statistics,
     * per-second history, then device and app details. Any IOException is printed and swallowed,
     * so callers get no failure signal; the stream is closed either way.
     */
    public void writeFile(Context context, long timeInMillis, int timeInSeconds, AHRMStrapData strapData, AHRMStrapZones strapZones) {
        FileOutputStream stream = null;
        OutputStreamWriter writer;
        File file;
        try {
            // The file is added to logFilesList before the stream is opened, so a failed open
            // still leaves the entry in the list.
            file = createLogFile(context, timeInMillis);
            stream = new FileOutputStream(file);
            // No charset is given, so the platform default is used, which is UTF-8 on Android.
            writer = new OutputStreamWriter(stream);

            writer.append("{Personal Data}").append(endOfLine);

            writer.append("Name" + columnSeparator).append((String) AHRMDataStorage.restoreData(AHRMDataStorage.NAME_KEY)).append(endOfLine);
            // Stored value 0 maps to "Male" and any other value to "Female".
            String gender = (int)AHRMDataStorage.restoreData(AHRMDataStorage.GENDER_KEY) == 0 ? "Male" : "Female";
            writer.append("Gender" + columnSeparator).append(gender).append(endOfLine);
            // Computed from the clock at export time, not from the session time: a stored age of
            // 30 in year Y writes Y - 30.
            int yearOfBirth = Calendar.getInstance().get(Calendar.YEAR) - ((int)AHRMDataStorage.restoreData(AHRMDataStorage.AGE_KEY));
            writer.append("Year of birth" + columnSeparator).append(String.format(Locale.ENGLISH, "%d", yearOfBirth)).append(endOfLine);
            writer.append("Weight" + columnSeparator).append(Integer.toString((int)AHRMDataStorage.restoreData(AHRMDataStorage.WEIGHT_KEY))).append(endOfLine);

            int maxHr = (int)AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY);
            writer.append("MaxHR" + columnSeparator).append(Integer.toString(maxHr)).append(endOfLine);

            // Zone boundaries are stored as whole percentages of MaxHR, so 90 becomes 0.9.
            double zoneMultiplier4 = ((double)((int)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_KEY)))/100;
            double zoneMultiplier3 = ((double)((int)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE3_KEY)))/100;
            double zoneMultiplier2 = ((double)((int)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE2_KEY)))/100;
            double zoneMultiplier1 = ((double)((int)AHRMDataStorage.restoreData(AHRMDataStorage.ZONE1_KEY)))/100;

            // HALF_UP rounding to whole bpm: MaxHR 191 with zone 50 gives 95.5, which becomes 96;
            // MaxHR 200 with zone 75 gives exactly 150. The value passed to BigDecimal is the
            // exact binary double, so products that only look like .5 may round down.
            int zone4 = (new BigDecimal(maxHr*zoneMultiplier4).setScale(0, RoundingMode.HALF_UP)).intValue();
            int zone3 = (new BigDecimal(maxHr*zoneMultiplier3).setScale(0, RoundingMode.HALF_UP)).intValue();
            int zone2 = (new BigDecimal(maxHr*zoneMultiplier2).setScale(0, RoundingMode.HALF_UP)).intValue();
            int zone1 = (new BigDecimal(maxHr*zoneMultiplier1).setScale(0, RoundingMode.HALF_UP)).intValue();
            String outputZone4 = String.format(Locale.ENGLISH, "%d", zone4);
            String outputZone3 = String.format(Locale.ENGLISH, "%d", zone3);
            String outputZone2 = String.format(Locale.ENGLISH, "%d", zone2);
            String outputZone1 = String.format(Locale.ENGLISH, "%d", zone1);

            writer.append("Zone4" + columnSeparator).append(outputZone4).append(endOfLine);
            writer.append("Zone3" + columnSeparator).append(outputZone3).append(endOfLine);
            writer.append("Zone2" + columnSeparator).append(outputZone2).append(endOfLine);
            writer.append("Zone1" + columnSeparator).append(outputZone1).append(endOfLine);

            writer.append(endOfLine);

            writer.append("{Statistics}").append(endOfLine);
            Date date = new Date(timeInMillis);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            writer.append("Date" + columnSeparator).append(dateFormat.format(date)).append(endOfLine);
            writer.append("Start" + columnSeparator).append(timeFormat.format(date)).append(endOfLine);
            writer.append("Duration" + columnSeparator).append(AHRMUtil.secondsToTimeFormat(timeInSeconds)).append(endOfLine);
            writer.append("HRmax" + columnSeparator).append(Integer.toString(strapData.getMaxBpm())).append(endOfLine);
            writer.append("HRavg" + columnSeparator).append(Integer.toString(strapData.getAvgBpm())).append(endOfLine);
            writer.append("HRmin" + columnSeparator).append(Integer.toString(strapData.getMinBpm())).append(endOfLine);
            int trimpValue = strapZones.getTrimp(timeInSeconds);
            writer.append("TRIMP" + columnSeparator).append(Integer.toString(trimpValue)).append(endOfLine);
            // CR10 is TRIMP per minute: 300 TRIMP over 1800 s gives 300 / 30.0 = 10.0. As in
            // writePngFile, a zero duration writes 0.0 instead of dividing by zero.
            writer.append("CR10" + columnSeparator).append(String.format(Locale.ENGLISH, "%.1f", timeInSeconds == 0 ? 0.0 : trimpValue / (timeInSeconds / 60.0))).append(endOfLine);
            writer.append("kCal" + columnSeparator).append(String.format(Locale.ENGLISH, "%.0f", strapData.getCalories())).append(endOfLine);
            // Each row label is the user-configured zone name from storage, and its value comes
            // from the matching strapZones getter. Zone 0 gets a row here but has no boundary row
            // in the Personal Data section.
            writer.append((String) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_NAME_KEY)).append(columnSeparator).append(Integer.toString(strapZones.getZone4())).append(endOfLine);
            writer.append((String) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE3_NAME_KEY)).append(columnSeparator).append(Integer.toString(strapZones.getZone3())).append(endOfLine);
            writer.append((String) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE2_NAME_KEY)).append(columnSeparator).append(Integer.toString(strapZones.getZone2())).append(endOfLine);
            writer.append((String) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE1_NAME_KEY)).append(columnSeparator).append(Integer.toString(strapZones.getZone1())).append(endOfLine);
            writer.append((String) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE0_NAME_KEY)).append(columnSeparator).append(Integer.toString(strapZones.getZone0())).append(endOfLine);
            writer.append(endOfLine);

            writer.append("{History}").append(endOfLine);
            // The row index is written as the Sec column, so each bpm list entry counts as one
            // second.
            writer.append("Sec,HR_bpm,DeltaRR_ms").append(endOfLine);

            List<Integer> heartRateList = strapData.getBpmList();
            List<Integer> deltaRRList = strapData.getDeltaList();
            // The bpm list sets the row count. A shorter delta list leaves the missing cells as 0,
            // not "---", and extra delta entries are never written. Any value equal to
            // DISCONNECTED_DATA is written as "---".
            for (int i = 0; i < heartRateList.size(); i++) {
                int heartRate = heartRateList.get(i);
                int deltaRR = 0;
                if (i < deltaRRList.size())
                    deltaRR = deltaRRList.get(i);
                String heartRateTxt = "---";
                if (heartRate != AHRMStrapData.DISCONNECTED_DATA)
                    heartRateTxt = Integer.toString(heartRate);

                String deltaRRTxt = "---";
                if (deltaRR != AHRMStrapData.DISCONNECTED_DATA)
                    deltaRRTxt = Integer.toString(deltaRR);

                writer.append(Integer.toString(i)).append(columnSeparator).append(heartRateTxt).append(columnSeparator).append(deltaRRTxt).append(endOfLine);
            }
            writer.append(endOfLine);
            // The footer (duration, phone, strap and app details) matches the one writeRRFile
            // writes.
            writer.append("Time" + columnSeparator).append(AHRMUtil.secondsToTimeFormat(timeInSeconds)).append(endOfLine);
            writer.append(endOfLine);
            writer.append("Created by" + columnSeparator).append(AHRMUtil.getPhoneName()).append(endOfLine);
            writer.append("Phone ID" + columnSeparator).append(AHRMUtil.getPhoneId(context)).append(endOfLine).append(endOfLine);
            // The peripheral and its getters are used without a null check. A NullPointerException
            // here is not caught by the IOException handler and reaches the caller.
            AHRMPeripheral peripheral = ((AHRMPeripheral) AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY));
            writer.append("Strap Name" + columnSeparator).append(peripheral.getName()).append(endOfLine);
            writer.append("Strap MAC Address" + columnSeparator).append(peripheral.getAddress()).append(endOfLine);
            writer.append("Strap Model" + columnSeparator).append(peripheral.getModelNumber()).append(endOfLine);
            writer.append("Strap FW Version" + columnSeparator).append(peripheral.getFirmwareRevision()).append(endOfLine).append(endOfLine);

            writer.append("App Version" + columnSeparator).append(AHRMUtil.getAppVersion(context)).append(endOfLine);
            // Closing the writer flushes its buffered characters into the stream. On the exception
            // path only the stream is closed in finally, so text still buffered in the writer is
            // not written. Closing an already closed FileOutputStream again has no effect.
            writer.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(stream!=null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one RR interval per line from getRrIntervalList, not the per-second delta list, then
     * the same footer block as writeFile. It needs the same stored keys as writeFile, and it
     * prints and swallows IOExceptions the same way.
     */
    public void writeRRFile(Context context, long timeInMillis, int timeInSeconds, AHRMStrapData strapData) {
        FileOutputStream stream = null;
        OutputStreamWriter writer;
        File file;
        try {
            file = createLogRRFile(context, timeInMillis);
            stream = new FileOutputStream(file);
            writer = new OutputStreamWriter(stream);

            List<Integer> rrIntervalList = strapData.getRrIntervalList();
            for (int i = 0; i < rrIntervalList.size(); i++) {
                int rrInterval = rrIntervalList.get(i);
                writer.append(Integer.toString(rrInterval)).append(endOfLine);
            }

            writer.append(endOfLine);
            writer.append("Time" + columnSeparator).append(AHRMUtil.secondsToTimeFormat(timeInSeconds)).append(endOfLine);
            writer.append(endOfLine);
            writer.append("Created by" + columnSeparator).append(AHRMUtil.getPhoneName()).append(endOfLine);
            writer.append("Phone ID" + columnSeparator).append(AHRMUtil.getPhoneId(context)).append(endOfLine).append(endOfLine);
            AHRMPeripheral peripheral = ((AHRMPeripheral) AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY));
            writer.append("Strap Name" + columnSeparator).append(peripheral.getName()).append(endOfLine);
            writer.append("Strap MAC Address" + columnSeparator).append(peripheral.getAddress()).append(endOfLine);
            writer.append("Strap Model" + columnSeparator).append(peripheral.getModelNumber()).append(endOfLine);
            writer.append("Strap FW Version" + columnSeparator).append(peripheral.getFirmwareRevision()).append(endOfLine).append(endOfLine);

            writer.append("App Version" + columnSeparator).append(AHRMUtil.getAppVersion(context)).append(endOfLine);
            writer.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(stream!=null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws a 595 by 841 pixel page on a white bitmap and saves it as PNG. Both views must be
     * non-null and have drawing caches, or the method returns without creating or registering any
     * file. Null strap data or zones print zeros. Layout offsets are built from the 14 px text
     * size.
     */
    public void writePngFile(Context context, long timeInMillis, AHRMStrapData strapData, AHRMStrapZones strapZones, int timeInSeconds, @Nullable View hrCurveView, @Nullable View notesView) {
        if(hrCurveView == null)
            return;
        if(notesView == null)
            return;

        Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(14);

        FileOutputStream stream = null;

        Paint windowBackground = new Paint();
        windowBackground.setColor(Color.WHITE);

        Bitmap mBitmap = Bitmap.createBitmap(595, 841, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);
        mCanvas.drawRect(0F, 0F, 595, 841, windowBackground);

        //top left corner margin
        mCanvas.translate(56 , 56);
        int rightPadding = 483;

        //footer
        mCanvas.save();
        String appName = context.getString(R.string.app_name);
        int footerY = 729;
        mCanvas.drawText(appName, 0, footerY, mTextPaint);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        String appWww = context.getString(R.string.app_website);
        mCanvas.drawText(appWww, rightPadding, footerY, mTextPaint);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        //top right Bitmap logo
        Bitmap bmpLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_torritro);
        // The logo is scaled to 113 x 42 and shifted down 14, so it spans y 14 to 56 inside the
        // margin. The stat lines below are drawn in this shifted frame at 14, 35 and 56, which is
        // 21 px (1.5 lines) apart.
        Bitmap bitmapLogo = Bitmap.createScaledBitmap(bmpLogo, 113, 42, true);
        mCanvas.translate(0, 14); // 56 - 42
        mCanvas.drawBitmap(bitmapLogo, 0,0, null);

        //top statistics
        int maxBpm = 0, avgBpm = 0, minBpm = 0;
        double calories = 0;
        if(strapData != null) {
            maxBpm = strapData.getMaxBpm();
            avgBpm = strapData.getAvgBpm();
            minBpm = strapData.getMinBpm();
            calories = strapData.getCalories();
        }
        String maxTxt = String.format(Locale.ENGLISH, "MAX = %d bpm", maxBpm);
        int offsetToRight = 201;
        mCanvas.drawText(maxTxt, offsetToRight, 14, mTextPaint);
        String avgTxt = String.format(Locale.ENGLISH, "AVG = %d bpm", avgBpm);
        mCanvas.drawText(avgTxt, offsetToRight, 35, mTextPaint);
        String minTxt = String.format(Locale.ENGLISH, "MIN = %d bpm", minBpm);
        mCanvas.drawText(minTxt, offsetToRight, 56, mTextPaint);

        double cr10 = 0;
        int trimp = 0;
        // CR10 is skipped for a zero duration to avoid dividing by zero: 90 TRIMP over 600 s gives
        // 90 / 10.0 = 9.0.
        if(strapZones != null && timeInSeconds != 0) {
            trimp = strapZones.getTrimp(timeInSeconds);
            cr10 = trimp / (timeInSeconds / 60.0);
        }
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        String trimpTxt = String.format(Locale.ENGLISH, "TRIMP = %d", trimp);
        mCanvas.drawText(trimpTxt, rightPadding, 14, mTextPaint);
        String cr10Txt = String.format(Locale.ENGLISH, "CR10 = %.1f", cr10);
        mCanvas.drawText(cr10Txt, rightPadding, 35, mTextPaint);
        String caloriesTxt = String.format(Locale.ENGLISH, "%.0f kcal", calories);
        mCanvas.drawText(caloriesTxt, rightPadding, 56, mTextPaint);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        //date, name, HRmax
        String dateTxt = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH).format(new Date(timeInMillis));
        // Each translate adds to the previous one. After the 14 px logo shift, the date lands at y
        // 98, the name at 147 (84 + 49), HRmax at 168 and the device name at 189, measured inside
        // the margin.
        mCanvas.translate(0, 84);
        mCanvas.drawText(dateTxt, 0, 0, mTextPaint); 
        mCanvas.translate(0, (int)(14 * 3.5));
        mCanvas.drawText((String) AHRMDataStorage.restoreData(AHRMDataStorage.NAME_KEY), 0 , 0, mTextPaint);
        int hrMax = (int)AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY);
        mCanvas.translate(0, (int)(14 * 1.5));
        mCanvas.drawText(String.format(Locale.ENGLISH, "HRmax = %d", hrMax), 0, 0, mTextPaint);
        AHRMPeripheral device = (AHRMPeripheral)AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY);
        mCanvas.translate(0, (int)(14 * 1.5));
        if(device != null && device.getName() != null)
            mCanvas.drawText(device.getName(), 0, 0, mTextPaint);
        else 
            mCanvas.drawText("Unknown device", 0, 0, mTextPaint);
        // Undoes the 14, 84, 49, 21 and 21 shifts, but keeps the (56, 56) margin translate made
        // before save.
        mCanvas.restore();

        //HR curve
        float scaleValue = (float)342/(hrCurveView.getWidth());
        hrCurveView.setDrawingCacheEnabled(true);
        hrCurveView.buildDrawingCache();
        Bitmap hrCurveBitmap = hrCurveView.getDrawingCache();
        if(hrCurveBitmap == null) {
            return;
        }
        // The scaled copy is made before the cache is disabled, because disabling the drawing
        // cache destroys the cached bitmap.
        Bitmap scaledHrImage = Bitmap.createScaledBitmap(hrCurveBitmap, (int)(scaleValue*hrCurveView.getWidth()), (int)(scaleValue*hrCurveView.getHeight()), true);
        // Offset 141 plus width 342 equals 483, so the curve's right edge lines up with
        // rightPadding.
        mCanvas.translate(141, 84);
        mCanvas.drawBitmap(scaledHrImage, 0,0, null);
        hrCurveView.setDrawingCacheEnabled(false);

        //note
        mCanvas.translate(-141, (int)(scaleValue*hrCurveView.getHeight()) + 42 + 28);
        // Notes are scaled to the full 483 px content width, with their height scaled by the same
        // factor.
        scaleValue = (float)rightPadding/(notesView.getWidth());
        // The label baseline is 28 px below the bottom of the scaled notes image, which is drawn
        // at this frame's origin, so the label appears under the notes.
        mCanvas.drawText("Notes: ", 0, 28 + scaleValue * (notesView.getHeight()), mTextPaint);
        notesView.setDrawingCacheEnabled(true);
        notesView.buildDrawingCache();
        Bitmap noteViewBitmap = notesView.getDrawingCache();
        if(noteViewBitmap == null) {
            return;
        }
        Bitmap scaledNoteImage = Bitmap.createScaledBitmap(noteViewBitmap, (int)(scaleValue*notesView.getWidth()), (int)(scaleValue*notesView.getHeight()), true);
        notesView.setDrawingCacheEnabled(false);
        mCanvas.translate(0, 0);
        mCanvas.drawBitmap(scaledNoteImage, 0, 0, null);

        File file;
        try {
            // The file is created and registered only after the page is fully drawn, so the early
            // returns above leave no entry in pdfFilesList.
            file = createPngFile(context, timeInMillis);

            stream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(stream!=null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
