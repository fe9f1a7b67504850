package com.jd.union.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's WebView screen and its share-as-image screen.
 */
public class BaseActivity extends AppCompatActivity {
}
