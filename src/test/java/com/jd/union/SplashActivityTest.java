/*
 * One test checks that the launcher intent resolves to SplashActivity. It then checks that back is
 * ignored and that MainActivity starts only once the main looper has run about half a second.
 */
package com.jd.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class SplashActivityTest extends AppTestCase {

    @Test
    public void launcherIgnoresBackAndOpensHomeAfterHalfASecond() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, which queues the delayed
        // move to the home screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        splash.onBackPressed();
        // After 400 ms of looper time, neither the back press nor the timer has finished the
        // splash or started anything.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Another 100 ms brings the total to 500 ms, so the delay lies above 400 ms and at most
        // 500 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        startNext(MainActivity.class);
    }
}
