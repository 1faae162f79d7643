/*
 * A MainActivity variant that reports instant-device mode as off and keeps the splash requirement
 * in a plain field, false until setSplashRequired changes it. Its onCreate only adds a log line
 * after the parent's setup.
 */
package com.brabezo.april30.android;

import android.os.Bundle;

import config.Logger;

public final class SubActivity extends MainActivity{

    public boolean splashRequired = false;

    @Override
    public boolean isInstantDeviceEnabled() {
        return false;
    }

    @Override
    public boolean isSplashRequired() {
        return splashRequired;
    }

    @Override
    public void setSplashRequired(boolean splashRequired) {
        this.splashRequired = splashRequired;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("SSRADD onCreate : SubActivity");
    }

}
