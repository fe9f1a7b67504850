/*
 * Base for the Robolectric tests. Each test builds the home activity itself and drives its WebView
 * through the shadow's clients. It clicks share-grid items by their label and checks which
 * activity was asked for next. Work that screens post to the main thread runs only when a test
 * calls idle or waitFor, which is why click ends with idle.
 */
package com.jd.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric, the Android host here. The app's pages are not served, so a
 * test stands in for a page by calling the WebView's own clients with the URLs it would load.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {

    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void shutDownFresco() {
        // BaseApplication.onCreate initialises Fresco for every test's application, so it is shut
        // down after each test rather than carried into the next.
        Fresco.shutDown();
    }

    /**
     * Runs what is due on the main thread.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread, letting worker threads post to it, until done holds (10 s at most).
     */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about 10 s. Each pass runs the main looper,
        // so results that worker threads post get delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Checked once more after the loop, so a condition that became true on the last pass still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static MainActivity home() {
        // setup runs create, start and resume, so the WebView exists and has made its first load
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static WebView webView(MainActivity home) {
        return (WebView) home.findViewById(R.id.webview);
    }

    /**
     * A page of url starting to load, as the WebView reports it.
     */
    protected static void loadPage(MainActivity home, String url) {
        // Only the client callback is invoked and nothing is fetched, so the URL alone decides
        // what the app does.
        shadowOf(webView(home)).getWebViewClient().onPageStarted(webView(home), url, null);
    }

    /**
     * A link of the page tapped; true when the app takes it.
     */
    protected static boolean tapLink(MainActivity home, String url) {
        return shadowOf(webView(home)).getWebViewClient().shouldOverrideUrlLoading(webView(home), url);
    }

    /**
     * The view that shows that text or has it as its description.
     */
    protected static View viewWith(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Throws IndexOutOfBoundsException when nothing matches; with several matches, the first
        // found in the view tree wins.
        return found.get(0);
    }

    /**
     * Installs an app at that package that takes ACTION_SEND, as a platform's client would.
     */
    protected static void installClient(Context context, String packageName) throws Exception {
        // The activity name is the package plus .Share, so a.b gives a.b.Share.
        ComponentName client = new ComponentName(packageName, packageName + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The wildcard type lets both text and image sends resolve to this activity.
        filter.addDataType("*/*");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(client);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(client, filter);
    }

    /**
     * The grid item's label to its position.
     */
    protected static Map<String, Integer> items(GridView grid) {
        Map<String, Integer> items = new HashMap<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter item is a Map whose ItemText value is the label; a repeated label keeps
            // the later position.
            items.put((String) ((Map<?, ?>) grid.getAdapter().getItem(i)).get("ItemText"), i);
        }
        return items;
    }

    protected static void click(GridView grid, String label) {
        // An unknown label yields null here, and unboxing it throws NullPointerException.
        int position = items(grid).get(label);
        // No view is passed; the position doubles as the item id.
        grid.performItemClick(null, position, position);
        idle();
    }

    /**
     * Starts the next activity that was asked for, after checking that it is of that type.
     */
    protected static <T extends Activity> T startNext(Class<T> type) {
        // Removes the next request from the application's queue; with none it is null and the next
        // line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
