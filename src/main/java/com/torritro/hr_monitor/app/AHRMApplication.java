/*
 * Sets up ACRA crash reporting and stores the application context in a shared holder for code that
 * has no Context of its own.
 */
package com.torritro.hr_monitor.app;

import android.app.Application;

import com.torritro.hr_monitor.BuildConfig;
import com.torritro.hr_monitor.R;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Application class, which initializes ACRA and the application context singleton.
 *
 * @see org.acra.ACRA
 */
@ReportsCrashes(formKey = "",
        mailTo = "crash-reports@mail.example",
        mode = ReportingInteractionMode.DIALOG,
        resToastText = R.string.crash_toast_text,
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = 0,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        customReportContent = {ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PACKAGE_NAME, ReportField.REPORT_ID, ReportField.BUILD, ReportField.STACK_TRACE})
public class AHRMApplication extends Application {

    @Override
    public void onCreate() {

        super.onCreate();

        // ACRA is started only for the debug build type, so other builds have no crash dialog or
        // report mail; the context holder below is initialized for every build.
        if (BuildConfig.BUILD_TYPE.equals("debug")) {
            ACRA.init(this);
        }
        AHRMApplicationContextSingleton.getInstance().initialize(this);
    }
}
