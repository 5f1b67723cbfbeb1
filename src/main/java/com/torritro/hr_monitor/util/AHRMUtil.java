/*
 * Static helpers for the app: dp and sp to pixel conversion from the system display metrics, about
 * and version text built from package info, hex and clock-style formatting, rounding to a
 * multiple, and device name and id lookups. The methods do not depend on each other, except that
 * getPhoneName uses the private capitalize helper. aboutInfo gets its context from the app-wide
 * singleton, while getPhoneId and getAppVersion need one from the caller.
 */
package com.torritro.hr_monitor.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.torritro.hr_monitor.R;
import com.torritro.hr_monitor.app.AHRMApplicationContextSingleton;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <hr>
 * <strong>Description</strong>: Любые полезные утилиты</br>
 * <hr>
 */
public class AHRMUtil {

    /**
     * Durations in milliseconds: a day is 24*60*60*1000, and the month value is 28 days, which
     * exceeds the int range and so needs the long suffix.
     */
    public static final long ONE_DAY = 86400000l;
    public static final long ONE_WEEK = 604800000l;
    public static final long ONE_MONTH = 2419200000l;
    public static final int DAYS_IN_WEEK = 7;

    /**
     * Сконвертировать в пиксели из дп
     *
     * @param dp необходимый размер в dp
     */
    public static int dpToPx(int dp) {
        // System resources are used instead of an app context; the product is truncated, e.g. 10
        // dp at density 2.75 gives 27 px.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    public static int spToPx(float sp) {
        // The sp unit scales with the user's font size setting as well as density, and the float
        // result is truncated toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Информация о версии приложения
     *
     * @return — версия с номером
     */
    public static String aboutInfo() {
        // With no application context an empty string is returned; if the package lookup fails or
        // gives null, only the app name is shown.
        Context context = AHRMApplicationContextSingleton.getInstance().getApplicationContext();
        if (context == null) {
            return "";
        }

        PackageManager pm = context.getPackageManager();

        PackageInfo packageInfo;

        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return context.getString(R.string.app_name);
        }
        if (packageInfo == null) {
            return context.getString(R.string.app_name);
        }

        // The version label, versionName and versionCode in parentheses, then a blank line and the
        // manufacturer text.
        String version = context.getString(R.string.about_version) + " " + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        String info = version + "\n\n" + context.getString(R.string.about_manufacture);

        return info;
    }

    /**
     * Преобразовать данные в строку вида «0x00dd22ee»
     *
     * @param bytes данные
     * @return строку вида «0x00dd22ee»
     */
    public static String bytesToHexString(byte[] bytes) {
        // A null array yields "0x00", while an empty array yields just "0x".
        if (bytes == null) {
            return "0x00";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("0x");

        for (byte aByte : bytes) {
            // Each byte becomes two lower-case hex digits, with negative bytes read as unsigned,
            // so {0x0F, -1} gives "0x0fff".
            builder.append(String.format("%02x", aByte));
        }
        return builder.toString();
    }

    /**
     * Time conversion.
     *
     * @param timeInSeconds time in seconds
     * @return time string.
     */
    public static String secondsToTimeFormat(int timeInSeconds) {
        // Multiplying by a long keeps large second counts from overflowing int. Each field is the
        // total minus the larger units already shown, e.g. 3725 gives 01:02:05; hours do not wrap
        // at 24, so 90000 gives 25:00:00.
        long timeInMilliseconds = timeInSeconds * 1000L;

        return String.format(Locale.ENGLISH,
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(timeInMilliseconds),
                TimeUnit.MILLISECONDS.toMinutes(timeInMilliseconds) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeInMilliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(timeInMilliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMilliseconds)));
    }

    /**
     * <strong>Description</strong>:find nearest common multiple.
     * @param number initial number.
     * @param multiple common multiple.
     * @return nearest common multiple.
     */
    public static int commonMultiple(int number, int multiple) {

        // A zero multiple would make the remainder throw ArithmeticException, so 0 is returned up
        // front.
        if (multiple == 0) {
            return 0;
        }

        int remain = number % multiple;
        if (remain == 0) {
            return number;
        }

        // Rounds to the nearer multiple and a tie goes up: with multiple 5, 17 (remainder 2) gives
        // 15 and 18 (remainder 3) gives 20; with multiple 4, 6 (remainder 2, exactly half) gives
        // 8.
        if (remain < (double) multiple / 2) {
            return number - remain;
        } else {
            return number - remain + multiple;
        }
    }

    /**
     * Возвращает информацию о телефоне.
     * @return фраза. Например:
     * <ul>
     *     <li>
     *         Xiaomi Redmi 4X Android 7.1.2
     *     </li>
     *     <li>
     *         Sony Ericsson Xperia X1 Android 4.2.2
     *     </li>
     *     <li>
     *         Samsung Galaxy S2 Android 4.1.2
     *     </li>
     * </ul>
     */
    public static String getPhoneName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String release = Build.VERSION.RELEASE;
        // A model that already begins with the manufacturer name (case-sensitive check) is used
        // alone so the name is not repeated; otherwise the capitalized manufacturer is prefixed,
        // e.g. "abc" and "X1" on release 7.1 give "Abc X1 Android 7.1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model) + " Android " + release;
        } else {
            return capitalize(manufacturer) + " " + model + " Android " + release;
        }
    }

    private static String capitalize(String s) {
        // Only the first character is upper-cased and the rest is kept as is; null or empty input
        // gives an empty string.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Вернуть id телефона
     */
    public static String getPhoneId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID).toUpperCase();
        return androidId;
    }

    /**
     * Метод получения версии приложения
     *
     * @param context контекст
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // App name, versionName, then " code " and versionCode; if the lookup fails, the error
            // is logged under the context's class name and an empty string is returned.
            return context.getResources().getString(R.string.app_name) + " " + packageInfo.versionName
                    + " code " + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.getLogger(context.getClass().getName()).log(Level.SEVERE, null, e);
        }
        return "";
    }
}
