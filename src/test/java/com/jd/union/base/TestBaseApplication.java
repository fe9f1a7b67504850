/*
 * Adds a single step ahead of BaseApplication.onCreate and inherits everything else unchanged.
 */
package com.jd.union.base;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric runs this in place of BaseApplication: the host has no native library folder, so
 * SoLoader is put in test mode before the app's own start runs.
 */
public class TestBaseApplication extends BaseApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
