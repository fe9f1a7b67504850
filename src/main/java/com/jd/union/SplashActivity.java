/*
 * Shows a splash screen for 500 ms, then opens MainActivity and finishes, ignoring the back key
 * meanwhile. A handler on the main looper, with this activity as callback, delivers the delayed
 * message.
 */
package com.jd.union;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity implements Handler.Callback {

    private @Nullable
    Handler handler;


    @Override
    public void onBackPressed() {
        // 禁用返回键
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        handler = new Handler(Looper.getMainLooper(), this);
        // The message value 0 is not read; handleMessage redirects on any message.
        handler.sendEmptyMessageDelayed(0, 500);

    }

    @Override
    public boolean handleMessage(Message msg) {
        MainActivity.start(this);
        finish();
        // Clearing the field leaves onDestroy with no message to remove.
        handler = null;
        return false;
    }

    /**
     * A splash destroyed before the redirect, as on rotation, drops its pending message; the new
     * one sends its own.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
