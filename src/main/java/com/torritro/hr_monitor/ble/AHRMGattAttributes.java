/*
 * Collects the Bluetooth LE GATT identifiers the app uses: device information, battery, heart
 * rate, over-the-air download and the CSP8 service. Many identifiers appear twice, once as a
 * java.util.UUID and once as a String. The UUID form can be compared directly with the UUIDs that
 * Android's BLE API returns, while the String form suits code that works with text.
 * getCSP8Services builds the array of services to scan for from the heart rate constant.
 */
package com.torritro.hr_monitor.ble;

import java.util.UUID;

/**
 * Holds only static constants and one static helper, so no instance is ever needed.
 */
public class AHRMGattAttributes {
    //  Device information
    public static final UUID UUID_DEVICE_INFO         	    = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Standard characteristics sit inside the Bluetooth base UUID
     * 0000xxxx-0000-1000-8000-00805f9b34fb, so only the first eight hex digits differ between
     * them.
     */
    public static final UUID UUID_MANUFACTURE_NAME    	    = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_MODEL_NUMBER 	            = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SERIAL_NUMBER 	        = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FIRMWARE_REV 	            = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_HARDWARE_REV 	            = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SOFTWARE_REV 	            = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    /**
     * These strings hold the same values as the UUID constants above, but they are written out
     * separately rather than derived. When one of a pair changes, the other must change too, or
     * code comparing strings and code comparing UUID objects will disagree.
     */
    public static final String	MANUFACTURE_NAME 	    = "00002a29-0000-1000-8000-00805f9b34fb";
    public static final String	MODEL_NUMBER 		    = "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String	SERIAL_NUMBER 		    = "00002a25-0000-1000-8000-00805f9b34fb";
    public static final String	FIRMWARE_REV 		    = "00002a26-0000-1000-8000-00805f9b34fb";
    public static final String  HARDWARE_REV 		    = "00002a27-0000-1000-8000-00805f9b34fb";
    public static final String  SOFTWARE_REV 		    = "00002a28-0000-1000-8000-00805f9b34fb";


    // Battery Service
    public static final UUID UUID_BATTERY_SERVICE    	    = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    // Battery Level
    public static final UUID UUID_BATTERY_LEVEL             = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");


    // Client Characteristic Configuration descriptor
    public static final String	CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    // Heart Rate service
    public static final UUID UUID_HR_SERVICE                = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    // Heart Rate Measurement
    public static final UUID UUID_HR_MEASUREMENT            = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    // Body Sensor Location
    public static final UUID UUID_HR_LOCATION               = UUID.fromString("00002a38-0000-1000-8000-00805f9b34fb");
    // Heart Rate Control Point
    public static final UUID UUID_HR_CONTROL_POINT          = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");


    //  Heart Rate service and characteristics as strings
    public static final String	HR_SERVICE 	  	    = "0000180D-0000-1000-8000-00805f9b34fb";
    /**
     * These are the string twins of the heart rate characteristic UUIDs and must be kept in step
     * with them.
     */
    public static final String	HR_MEASUREMENT		= "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String	HR_LOCATION 		= "00002a38-0000-1000-8000-00805f9b34fb";
    public static final String	HR_CONTROL_POINT	= "00002a39-0000-1000-8000-00805f9b34fb";

    /**
     * This identifier exists only as a string and has no UUID twin in this class.
     */
    public static final String	RC_DATA_LIST 		= "00002a2a-0000-1000-8000-00805f9b34fb";


    /**
     * These repeat the device information and battery UUID constants declared higher up, in string
     * form.
     */
    public static final String	DEVICE_INFO_SERVICE	= "0000180a-0000-1000-8000-00805f9b34fb";
    /**
     * SYSTEM_ID and PNP_ID exist only as strings, so code that needs them as UUIDs must parse them
     * itself.
     */
    public static final String	SYSTEM_ID 	= "00002a23-0000-1000-8000-00805f9b34fb";
    public static final String	PNP_ID 		= "00002a50-0000-1000-8000-00805f9b34fb";
    public static final String	BATTERY_SERVICE 	= "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String	BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";


    // Over-the-Air download (OAD)
    public static final String OAD_SERVICE              = "f000ffc0-0451-4000-b000-000000000000";
    /**
     * The OAD identifiers use their own 128-bit base rather than the Bluetooth base UUID.
     */
    public static final String OAD_IDENTIFY             = "f000ffc1-0451-4000-b000-000000000000";
    public static final String OAD_BLOCK                = "f000ffc2-0451-4000-b000-000000000000";
    /**
     * The UUID forms are derived from the strings, so each OAD identifier is edited in one place
     * only. UUID.fromString runs during class initialisation, so a malformed string would throw
     * IllegalArgumentException and break every user of this class.
     */
    public static final UUID UUID_OAD_SERVICE           = UUID.fromString(OAD_SERVICE);
    public static final UUID UUID_OAD_IDENTIFY          = UUID.fromString(OAD_IDENTIFY);
    public static final UUID UUID_OAD_BLOCK             = UUID.fromString(OAD_BLOCK);

    // CSP8 service
    public static final UUID UUID_CSP8_SERVICE              = UUID.fromString("21a53000-4c86-11e2-bcfd-0800200c9a66");
    /**
     * The CSP8 characteristics share the service's base and differ only in the low digits of the
     * first group.
     */
    public static final UUID UUID_CSP8_TIME_DATE      	    = UUID.fromString("21a53001-4c86-11e2-bcfd-0800200c9a66");
    public static final UUID UUID_CSP8_SET_UP 	            = UUID.fromString("21a53002-4c86-11e2-bcfd-0800200c9a66");
    public static final UUID UUID_CSP8_MODE 		        = UUID.fromString("21a53003-4c86-11e2-bcfd-0800200c9a66");
    public static final UUID UUID_CSP8_FILE_DOWNLOAD 	    = UUID.fromString("21a53005-4c86-11e2-bcfd-0800200c9a66");
    public static final UUID UUID_CSP8_SENSOR_DATA 	        = UUID.fromString("21a53006-4c86-11e2-bcfd-0800200c9a66");
    public static final UUID UUID_CSP8_RECORDING_STATE      = UUID.fromString("21a53010-4c86-11e2-bcfd-0800200c9a66");
    public static final UUID UUID_CSP8_DATA_RECORDING 	    = UUID.fromString("21a53011-4c86-11e2-bcfd-0800200c9a66");
    public static final UUID UUID_CSP8_START_DOWNLOAD 	    = UUID.fromString("21a53012-4c86-11e2-bcfd-0800200c9a66");

    /**
     * These string forms duplicate the CSP8 UUIDs above and are not derived from them, so both
     * lists need editing together.
     */
    public static final String	CSP8_SERVICE 		    = "21a53000-4c86-11e2-bcfd-0800200c9a66";
    public static final String	CSP8_TIME_DATE 		    = "21a53001-4c86-11e2-bcfd-0800200c9a66";
    public static final String	CSP8_SET_UP 		    = "21a53002-4c86-11e2-bcfd-0800200c9a66";
    public static final String	CSP8_MODE 		        = "21a53003-4c86-11e2-bcfd-0800200c9a66";
    public static final String	CSP8_FILE_DOWNLOAD 	    = "21a53005-4c86-11e2-bcfd-0800200c9a66";
    public static final String	CSP8_SENSOR_DATA 	    = "21a53006-4c86-11e2-bcfd-0800200c9a66";
    public static final String	CSP8_RECORDING_STATE	= "21a53010-4c86-11e2-bcfd-0800200c9a66";
    public static final String	CSP8_DATA_RECORDING		= "21a53011-4c86-11e2-bcfd-0800200c9a66";
    public static final String	CSP8_START_DOWNLOAD	    = "21a53012-4c86-11e2-bcfd-0800200c9a66";

    // services to scan for: only the Heart Rate service
    public static UUID[] getCSP8Services(){
        // A new array is built on every call, so a caller may change it without affecting any
        // other caller.
        return new UUID[]{UUID_HR_SERVICE};
    }
}
