/*
 * Persists app settings and a saved peripheral in one private shared-preferences file and reads
 * them back with per-key defaults. storeData picks a typed write from the value's type and the
 * key, applies it, then broadcasts ACTION_DATA_CHANGED with the key so listeners can re-read it
 * through restoreData. restoreData returns a boxed value whose type depends on the key. The
 * default maximum heart rate is not a constant but is computed by defaultMaxHR from the stored
 * gender and age. Every method is static and gets its context from the application context
 * singleton.
 */
package com.torritro.hr_monitor.storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torritro.hr_monitor.app.AHRMApplicationContextSingleton;
import com.torritro.hr_monitor.model.AHRMPeripheral;
import com.google.gson.Gson;

/**
 * Stores and restores application data in shared preferences and
 * broadcasts a notification whenever a value changes.
 */
public class AHRMDataStorage {

    /**
     * Used both as the broadcast action and as the name of the extra that carries the changed key.
     */
    public static final String ACTION_DATA_CHANGED =    "com.torritro.hr_monitor.ACTION_DATA_CHANGED";
    public static final String BATTERY_KEY =    "BATTERY_KEY";
    public static final String PERIPHERAL_KEY=  "PERIPHERAL_KEY";
    public static final String SCREEN_KEY =     "SCREEN_KEY";
    public static final String MAX_HR_KEY =     "MAX_HR_KEY";
    public static final String NAME_KEY =       "NAME_KEY";
    public static final String GENDER_KEY =     "GENDER_KEY";
    public static final String AGE_KEY =        "AGE_KEY";
    public static final String WEIGHT_KEY =     "WEIGHT_KEY";
    public static final String ZONE0_NAME_KEY = "ZONE0_NAME_KEY";
    public static final String ZONE1_KEY=       "ZONE1_KEY";
    public static final String ZONE1_NAME_KEY = "ZONE1_NAME_KEY";
    public static final String ZONE2_KEY =      "ZONE2_KEY";
    public static final String ZONE2_NAME_KEY = "ZONE2_NAME_KEY";
    public static final String ZONE3_KEY=       "ZONE3_KEY";
    public static final String ZONE3_NAME_KEY = "ZONE3_NAME_KEY";
    public static final String ZONE4_KEY=       "ZONE4_KEY";
    public static final String ZONE4_NAME_KEY = "ZONE4_NAME_KEY";

    /**
     * Base value from which defaultMaxHR subtracts the stored age.
     */
    public static final int DEF_MAX_HR = 220;
    public static final int DEF_MIN_HR = 100;
    public static final int DEF_GENDER = 0;
    public static final int DEF_AGE = 16;
    public static final int DEF_WEIGHT = 80;
    public static final String DEF_NAME = "User";
    /**
     * Zone thresholds are stored as ints and default to ascending values, 60 through 90.
     */
    public static final int DEF_VALUE_ZONE1 = 60;
    public static final int DEF_VALUE_ZONE2 = 70;
    public static final int DEF_VALUE_ZONE3 = 80;
    public static final int DEF_VALUE_ZONE4 = 90;
    public static final String DEF_NAME_ZONE0 = "Relax";
    public static final String DEF_NAME_ZONE1 = "Regeneration";
    public static final String DEF_NAME_ZONE2 = "Metabolism";
    public static final String DEF_NAME_ZONE3 = "Endurance";
    public static final String DEF_NAME_ZONE4 = "Power";
    public static final Boolean DEF_SCREEN = true;

    private static final String PREFS_NAME = "TorritroPreference";

    public static boolean storeData(Object dataObject, String key) {
        Context context = AHRMApplicationContextSingleton.getInstance().getApplicationContext();

        // Without a context nothing is written and no broadcast is sent, so false is returned.
        if (null == context) {
            return false;
        }

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // The peripheral is stored as a Gson JSON string, and only under PERIPHERAL_KEY;
        // restoreData parses it back with the same key.
        if (key.equals(PERIPHERAL_KEY) && dataObject instanceof AHRMPeripheral) {
            Gson gson = new Gson();
            editor.putString (key, gson.toJson(dataObject));
        }
        else if (dataObject instanceof Boolean) {
            editor.putBoolean(key, (Boolean) dataObject);
        }
        else if (dataObject instanceof Integer &&
                (key.equals(BATTERY_KEY)    ||
                key.equals(MAX_HR_KEY)      ||
                key.equals(ZONE1_KEY)       ||
                key.equals(ZONE2_KEY)       ||
                key.equals(ZONE3_KEY)       ||
                key.equals(ZONE4_KEY)       ||
                key.equals(GENDER_KEY)      ||
                key.equals(AGE_KEY)         ||
                key.equals(WEIGHT_KEY))) {
            editor.putInt(key, (Integer) dataObject);
        }
        else if (dataObject instanceof String) {
            editor.putString(key, (String) dataObject);
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a receiver calling restoreData on the broadcast sees the new value.
        editor.apply();

        sendBroadcast(key);

        return true;
    }

    public static Object restoreData(String key) {
        Context context = AHRMApplicationContextSingleton.getInstance().getApplicationContext();

        if (null == context) {
            // With no context the result is Integer 0 whatever the key, so callers that cast to
            // String or Boolean would fail.
            return 0;
        }

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (key.equals(BATTERY_KEY)) {
            return settings.getInt(key, 0);
        }
        else if (key.equals(PERIPHERAL_KEY)) {
            Gson gson = new Gson();
            // The fallback is an empty string, and Gson yields null for empty input, so null is
            // returned when no peripheral has been saved.
            return gson.fromJson(settings.getString(key, ""), AHRMPeripheral.class);
        }
        else if (key.equals(SCREEN_KEY)) {
            return settings.getBoolean(key, DEF_SCREEN);
        }
        else if (key.equals(MAX_HR_KEY)) {
            // Until a max heart rate is stored, the default is recomputed on each read, so it
            // follows later changes to gender or age.
            return settings.getInt(key, defaultMaxHR());
        }
        else if (key.equals(ZONE1_KEY)) {
            return settings.getInt(key, DEF_VALUE_ZONE1);
        }
        else if (key.equals(ZONE2_KEY)) {
            return settings.getInt(key, DEF_VALUE_ZONE2);
        }
        else if (key.equals(ZONE3_KEY)) {
            return settings.getInt(key, DEF_VALUE_ZONE3);
        }
        else if (key.equals(ZONE4_KEY)) {
            return settings.getInt(key, DEF_VALUE_ZONE4);
        }
        else if (key.equals(NAME_KEY)) {
            return settings.getString(key, DEF_NAME);
        }
        else if (key.equals(GENDER_KEY)) {
            return settings.getInt(key, DEF_GENDER);
        }
        else if (key.equals(AGE_KEY)) {
            return settings.getInt(key, DEF_AGE);
        }
        else if (key.equals(WEIGHT_KEY)) {
            return settings.getInt(key, DEF_WEIGHT);
        }
        else if (key.equals(ZONE0_NAME_KEY)) {
            return settings.getString(key, DEF_NAME_ZONE0);
        }
        else if (key.equals(ZONE1_NAME_KEY)) {
            return settings.getString(key, DEF_NAME_ZONE1);
        }
        else if (key.equals(ZONE2_NAME_KEY)) {
            return settings.getString(key, DEF_NAME_ZONE2);
        }
        else if (key.equals(ZONE3_NAME_KEY)) {
            return settings.getString(key, DEF_NAME_ZONE3);
        }
        else if (key.equals(ZONE4_NAME_KEY)) {
            return settings.getString(key, DEF_NAME_ZONE4);
        }

        // Any key not handled above is read as an int with default 0; SharedPreferences throws
        // ClassCastException if that key holds a different type.
        return settings.getInt(key, 0);
    }

    private static void sendBroadcast(String key) {
        Context context = AHRMApplicationContextSingleton.getInstance().getApplicationContext();

        if (null == context) {
            return;
        }

        Intent intent = new Intent(ACTION_DATA_CHANGED);
        intent.putExtra(ACTION_DATA_CHANGED, key);

        context.sendBroadcast(intent);
    }

    /**
     * Example: gender 0 and age 16 give 220 - 16 = 204; any other gender with age 16 gives 220 -
     * 16 + 8 = 212.
     */
    public static int defaultMaxHR() {
        Context context = AHRMApplicationContextSingleton.getInstance().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int gender = settings.getInt(GENDER_KEY, DEF_GENDER);
        int age = settings.getInt(AGE_KEY, DEF_AGE);

        // Only the value 0 takes this branch; every other stored gender value gets the +8 formula.
        if (gender == 0) {
            return DEF_MAX_HR - age;
        }
        else {
            return DEF_MAX_HR - age + 8;
        }
    }
}
