/*
 * Lazily creates one shared instance and holds the Context that AHRMApplication.onCreate passes
 * in.
 */
package com.torritro.hr_monitor.app;

import android.content.Context;

/**
 * Holds the application context in a single shared instance.
 */
public class AHRMApplicationContextSingleton {

    private Context context;
    private static AHRMApplicationContextSingleton mInstance = null;

    public static AHRMApplicationContextSingleton getInstance() {
        // The unlocked check skips locking after creation; getSync repeats it under the class lock
        // so two racing threads still create only one instance.
        if (mInstance == null) {
            mInstance = getSync();
        }
        return mInstance;
    }

    private static synchronized AHRMApplicationContextSingleton getSync() {
        if (mInstance == null) {
            mInstance = new AHRMApplicationContextSingleton();
        }
        return mInstance;
    }

    void initialize(Context context) {
        this.context = context;
    }

    public Context getApplicationContext() {
        // Returns null until initialize has run.
        return context;
    }
}
