package com.torritro.hr_monitor.model;

import java.io.File;

/**
 * A saved file in the file chooser's list, with whether it is checked for sharing.
 */
public class AHRMFile {

    private File file;
    private boolean checked;

    public AHRMFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
