package com.biovotion.android.gaphandler.storage.simple;

import android.content.SharedPreferences;

/**
 * Stand-in for the wearable vendor's gap handler: the storage of one device, kept under its name
 * in the given preferences.
 */
public class SimpleGapStorage {

    private final String deviceName;
    private final SharedPreferences preferences;

    public SimpleGapStorage(String deviceName, SharedPreferences preferences) {
        this.deviceName = deviceName;
        this.preferences = preferences;
    }
}
