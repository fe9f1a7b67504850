/*
 * Tests the home screen: the WebView set-up and first load, and how a page's lianmengAppParameter
 * shapes the header. It also covers the file chooser, which links and downloads leave the app, the
 * error view and the back key. Every test starts from a freshly built MainActivity and plays the
 * page's part through the WebView client callbacks.
 */
package com.jd.union;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jd.union.entity.JavaObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestCase {

    private static final String PAGE = "https://lmapp.jd.com/item";

    private static String withParameter(String json) {
        // Uri.encode escapes braces, quotes, % and +, so content such as 50% off+ must reach the
        // dialog unchanged, as the next test checks.
        return PAGE + "?lianmengAppParameter=" + Uri.encode(json);
    }

    @Test
    public void homePageSetsUpTheWebViewAndClosesTheDialogWhenLoaded() {
        MainActivity home = home();
        // The loading dialog is already showing when setup returns.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("正在加载...", shadowOf((ProgressDialog) progress).getMessage().toString());

        WebView web = webView(home);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith("-junion-app-android-2.0.0"));
        assertTrue(shadowOf(web).getJavascriptInterface("JavaObject") instanceof JavaObject);
        // The first load is the site root, with no path.
        assertEquals("https://lmapp.jd.com", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
        assertTrue(progress.isShowing());
        // Only progress 100 closes the dialog; 60 leaves it showing.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(progress.isShowing());
    }

    @Test
    public void pageParameterShowsTheHeaderWhoseButtonOpensTheShareDialog() {
        MainActivity home = home();
        String url = withParameter("{\"type\":0,\"price\":\"12.50\",\"title\":\"Phone\",\"content\":\"50% off+\","
                + "\"imgurl\":\"http://img/1.jpg\",\"url\":\"http://item/1\"}");
        // With type 0 and a price, the header shows and the share button's text ends in that
        // price, here 12.50.
        loadPage(home, url);
        assertEquals(View.VISIBLE, home.findViewById(R.id.head).getVisibility());
        Button share = (Button) home.findViewById(R.id.button_share);
        assertEquals("分享赚¥12.50", share.getText().toString());

        // Gives the WebView a history entry for the page before the finish callback; that callback
        // is when the title bar shows and takes the WebView's title.
        shadowOf(webView(home)).pushEntryToHistory(url);
        shadowOf(webView(home)).getWebViewClient().onPageFinished(webView(home), url);
        TextView title = (TextView) home.findViewById(R.id.tv_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(webView(home).getTitle(), title.getText().toString());

        // The header button opens the share dialog with the parameter's content in its edit box, %
        // and + intact.
        share.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("50% off+", ((EditText) dialog.findViewById(R.id.et_share)).getText().toString());
    }

    @Test
    public void headerFollowsTheParameterType() {
        MainActivity home = home();
        View head = home.findViewById(R.id.head);
        View share = home.findViewById(R.id.button_share);
        View title = home.findViewById(R.id.tv_title);

        // With type 1 the share button stays, but its text drops the price.
        loadPage(home, withParameter("{\"type\":1}"));
        assertEquals("分享赚", ((Button) share).getText().toString());
        assertEquals(View.VISIBLE, share.getVisibility());

        // With type 2 the header shows without the share button, and the title stays hidden until
        // the page finishes.
        loadPage(home, withParameter("{\"type\":2}"));
        assertEquals(View.VISIBLE, head.getVisibility());
        assertEquals(View.GONE, share.getVisibility());
        assertEquals(View.GONE, title.getVisibility());
        shadowOf(webView(home)).getWebViewClient().onPageFinished(webView(home), PAGE);
        assertEquals(View.VISIBLE, title.getVisibility());
        // A later type 1 brings the button back, so each parameter sets the button afresh.
        loadPage(home, withParameter("{\"type\":1}"));
        assertEquals(View.VISIBLE, share.getVisibility());

        MainActivity other = home();
        // Cut-off JSON still shows the header but never the button, and the title stays hidden
        // even after the page finishes.
        loadPage(other, withParameter("{\"type\":"));
        assertEquals(View.VISIBLE, other.findViewById(R.id.head).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.button_share).getVisibility());
        shadowOf(webView(other)).getWebViewClient().onPageFinished(webView(other), PAGE);
        assertEquals(View.GONE, other.findViewById(R.id.tv_title).getVisibility());

        // A URL without the parameter hides the whole header.
        loadPage(other, PAGE);
        assertEquals(View.GONE, other.findViewById(R.id.head).getVisibility());
    }

    @Test
    public void fileInputGetsTheChosenImageOrNone() {
        MainActivity home = home();
        // A one-slot holder, since the anonymous callback can only write through a final
        // reference.
        final Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        };
        // Returning true means the app keeps the callback; it starts a chooser that wraps a
        // GET_CONTENT intent for images.
        assertTrue(shadowOf(webView(home)).getWebChromeClient().onShowFileChooser(webView(home), callback, null));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/jpg", pick.getType());

        Uri image = Uri.parse("content://media/images/7");
        // RESULT_OK with data delivers a one-element array holding that URI.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, chosen[0]);

        shadowOf(webView(home)).getWebChromeClient().onShowFileChooser(webView(home), callback, null);
        // A cancelled pick still calls back, with an empty array rather than null.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(0, chosen[0].length);
    }

    @Test
    public void downloadsAndOtherSitesAreHandedToAndroid() {
        MainActivity home = home();
        // false lets the WebView load a page of the app's own site; another host returns true and
        // is handed to an activity with that URI as data.
        assertFalse(tapLink(home, PAGE));
        assertTrue(tapLink(home, "https://other.example/page"));
        assertEquals(Uri.parse("https://other.example/page"), shadowOf(home).getNextStartedActivity().getData());

        // A download, here an APK, is not fetched in the app; it becomes a VIEW intent for its
        // URL.
        shadowOf(webView(home)).getDownloadListener()
                .onDownloadStart("https://lmapp.jd.com/app.apk", "ua", "", "application/vnd.android.package-archive", 100);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://lmapp.jd.com/app.apk"), view.getData());
    }

    @Test
    public void networkErrorShowsTheErrorViewWhoseRetryReloads() {
        MainActivity home = home();
        WebView web = webView(home);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the four-argument callback is the one driven
        // here.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        View retry = home.findViewById(R.id.tv_retry);
        assertNotNull(retry);
        assertTrue(retry.isShown());

        // Retry shows the WebView again, keeps the header and reloads exactly once.
        retry.performClick();
        assertTrue(web.isShown());
        assertNotNull(home.findViewById(R.id.head));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(web).setCanGoBack(true);
        // After a retry, the back key again walks the WebView's history.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void backGoesBackInHistoryElseAsksTwiceToLeave() {
        MainActivity home = home();
        WebView web = webView(home);
        shadowOf(web).setCanGoBack(true);
        // The back key and the header's back button each call goBack, hence the two invocations.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        home.findViewById(R.id.button_goback).performClick();
        assertEquals(2, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        // With no history, the first back only shows the exit-prompt toast; the second finishes
        // the activity.
        home.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void backDoesNotGoBackFromAnErrorPage() {
        MainActivity home = home();
        WebView web = webView(home);
        shadowOf(web).setCanGoBack(true);
        // After an error, history is ignored: back skips goBack and goes to the exit prompt even
        // though canGoBack is true.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "error", PAGE);
        home.onBackPressed();
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
    }
}
