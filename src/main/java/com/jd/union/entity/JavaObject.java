/*
 * Holds the activity given at construction in a final field; the shown class exposes no methods to
 * scripts.
 */
package com.jd.union.entity;

import android.app.Activity;

/**
 * The object that the home page's scripts reach as "JavaObject"; it keeps the activity that shows
 * the page.
 */
public class JavaObject {

    private final Activity activity;

    public JavaObject(Activity activity) {
        this.activity = activity;
    }
}
