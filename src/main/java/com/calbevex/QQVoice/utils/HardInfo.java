/*
 * Static helper that returns the device brand string reported by Android's Build class.
 */
package com.calbevex.QQVoice.utils;

import android.os.Build;

public class HardInfo {

    private final static String TAG = "HardInfo";

    public static String getBrand() {
        return Build.BRAND;
    }
}
