/*
 * Name and address are set only by the constructor and have no setters. The five
 * device-information strings stay null until their setters are called, and all seven are read back
 * through getters. The strap screen, for example, passes them in order into one formatted text.
 */
package com.torritro.hr_monitor.model;

import android.content.Context;

/**
 * A paired heart-rate strap: its name and address, and the device information read at pairing.
 * AHRMDataStorage keeps it as JSON through Gson, so it holds no Context.
 */
public class AHRMPeripheral {

    private String name;
    private String address;
    /**
     * Null until the device information read at pairing is set.
     */
    private String manufactureName;
    private String modelNumber;
    private String serialNumber;
    private String firmwareRevision;
    private String hardwareRevision;

    /**
     * The Context argument is not used in the body.
     */
    public AHRMPeripheral(Context context, String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getManufactureName() {
        return manufactureName;
    }

    public void setManufactureName(String manufactureName) {
        this.manufactureName = manufactureName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }
}
