/*
 * Stands in for com.samsung.android.sdk.accessory.SA of the Samsung Accessory SDK (not served): the
 * entry that checks the accessory framework. Here the framework is this stand-in, always present, so
 * initialize succeeds for any context and enables its features.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    private static final String VERSION_NAME = "standin-1.0";
    private boolean initialized = false;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null)
            throw new IllegalArgumentException("context is null");
        initialized = true;
    }

    public String getVersionName() {
        return VERSION_NAME;
    }

    public boolean isFeatureEnabled(int type) {
        return initialized;
    }
}
