/*
 * Initialises Fresco and then ShareSDK once per process, before any activity is created. Both
 * calls take the application as their context.
 */
package com.jd.union.base;

import android.app.Application;

import cn.sharesdk.framework.ShareSDK;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Starts the image library before any layout with a SimpleDraweeView inflates, and gives the
 * share SDK the app's context.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        ShareSDK.initSDK(this);
    }
}
