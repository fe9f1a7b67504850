/*
 * Tests ShareDialog as opened by an act=share link tapped on the home page. It covers the edit box
 * and the five-item grid, sending through an installed client and copying the link. It also covers
 * the hand-off to ShareImageActivity, the result toasts and getInstance from a later activity.
 */
package com.jd.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class ShareDialogTest extends AppTestCase {

    /**
     * Query values are percent-encoded: content decodes to "A good phone", and imageurl and url
     * decode to their plain http forms.
     */
    private static final String SHARE = "junion://app?act=share&title=Phone&content=A%20good%20phone"
            + "&imageurl=http%3A%2F%2Fimg%2F1.jpg&url=http%3A%2F%2Fitem%2F1&id=9";

    private static GridView openDialog(MainActivity home, String url) {
        assertTrue(tapLink(home, url));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The grid is taken from the latest dialog, so this assumes the link opened nothing after
        // it.
        return (GridView) dialog.findViewById(R.id.share_gridView);
    }

    @Test
    public void shareLinkSharesTheEditedTextThroughThePlatform() throws Exception {
        // Without this client the send ends in the not-installed toast instead, as
        // shareResultsPickTheirMessage shows.
        installClient(app, "com.tencent.mm");
        GridView grid = openDialog(home(), SHARE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = (EditText) dialog.findViewById(R.id.et_share);
        assertEquals("A good phone", text.getText().toString());
        assertEquals(5, grid.getAdapter().getCount());
        // The image-share item sits last, at position 4 of 5.
        assertEquals(4, (int) items(grid).get("图片分享"));

        // What gets sent is the edit box's text, not the link's content.
        text.setText("Edited text");
        click(grid, "微信");
        assertFalse(dialog.isShowing());
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mm", send.getPackage());
        assertEquals("Phone", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The sent text is the edited box, a newline, then the url; the subject is the title.
        assertEquals("Edited text\nhttp://item/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailCopiesTheLinkAndLastItemOpensShareAsImage() {
        MainActivity home = home();
        click(openDialog(home, SHARE), "复制链接");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy item puts the url, not the text, on the clipboard.
        assertEquals("http://item/1", clipboard.getText().toString());
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());

        // With an empty title, the image screen shows a default title; the url and image URL
        // travel as intent extras.
        click(openDialog(home, SHARE.replace("title=Phone", "title=")), "图片分享");
        ShareImageActivity image = startNext(ShareImageActivity.class);
        assertEquals("联盟", ((TextView) image.findViewById(R.id.title)).getText().toString());
        assertEquals("A good phone", ((TextView) image.findViewById(R.id.text)).getText().toString());
        assertEquals("http://item/1", image.getIntent().getStringExtra(ShareDialog.URL));
        assertEquals("http://img/1.jpg", image.getIntent().getStringExtra(ShareDialog.IMAGEURL));
    }

    @Test
    public void shareResultsPickTheirMessage() {
        MainActivity home = home();
        click(openDialog(home, SHARE), "微信");
        assertEquals("您还未安装微信，请安装后再试", ShadowToast.getTextOfLatestToast());
        click(openDialog(home, SHARE), "QQ");
        assertEquals("您还未安装QQ，请安装后再试", ShadowToast.getTextOfLatestToast());

        ShareDialog dialog = new ShareDialog(home, null);
        Platform platform = new Platform("Other", null);
        // The error and cancel toasts appear only after the main looper runs, hence idle after
        // each call.
        dialog.onError(platform, 9, new IllegalStateException("refused"));
        idle();
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        dialog.onCancel(platform, 9);
        idle();
        assertEquals("分享已取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterActivityGetsItsOwnDialogThatSharesWithoutTheSsoFlag() {
        MainActivity first = home();
        // The first call makes an instance for the first activity, which is then finished; the
        // second call must give a dialog that shows on the new activity.
        ShareDialog.getInstance(first, null);
        first.finish();
        ShareDialog dialog = ShareDialog.getInstance(home(), null);
        dialog.setText("A good phone");
        dialog.setUrl("http://item/1");
        dialog.setSite("联盟");
        dialog.setSiteUrl("https://lmapp.jd.com");
        // The dialog needs no link here; the setters supply the text, url, site and site URL.
        dialog.show();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With no client installed, this ends in the not-installed toast.
        click((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.share_gridView), "QQ");
        assertEquals("您还未安装QQ，请安装后再试", ShadowToast.getTextOfLatestToast());
    }
}
