/*
 * Tests ShareGoodsActivity, opened by tapping an act=productShare link whose json query holds a
 * ShareGoodsParameter. It covers the commission and share text shown, and the three modes: image
 * and text, poster, and link. It also covers the image ticks, the share grid, permission refusal
 * and the rules dialog. Many actions log an event on the home WebView, which the tests read back
 * as the last loaded javascript: URL.
 */
package com.jd.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ShareGoodsActivityTest extends AppTestCase {

    /**
     * wlPrice 100 and couponPrice 80 must show as 100.00 and 80.00, and wlCommission 12.3 as
     * 12.30. isSelf 0 marks a self-sale product, and the two list images give two tick boxes.
     */
    static final String PRODUCT = "{\"skuName\":\"Phone\",\"url\":\"http://u/1\",\"imageUrl\":\"jfs/1.jpg\","
            + "\"imageUrlList\":[\"jfs/1.jpg\",\"jfs/2.jpg\"],\"content\":\"Good\",\"wlPrice\":100,"
            + "\"couponPrice\":80,\"discount\":20,\"wlCommission\":12.3,\"wlCommissionShare\":\"10\",\"isSelf\":0}";
    /**
     * The text the share box holds where the link goes; sharing swaps in the url, as the first
     * test checks.
     */
    private static final String PLACEHOLDER = "（分享后自动生成，请不要修改此处）";

    /**
     * The home screen of the latest open call; assertEvent reads its WebView.
     */
    private MainActivity home;

    private ShareGoodsActivity open(String json) {
        home = home();
        // The JSON is Uri-encoded into the json query value, and the home screen must take the
        // link.
        assertTrue(tapLink(home, "junion://app?act=productShare&json=" + Uri.encode(json)));
        return startNext(ShareGoodsActivity.class);
    }

    private static String text(ShareGoodsActivity goods, int id) {
        return ((TextView) goods.findViewById(id)).getText().toString();
    }

    private static void share(ShareGoodsActivity goods, String label) {
        click((GridView) goods.findViewById(R.id.share_gridView), label);
    }

    private void assertEvent(String event, String arg) {
        // For example, event MJingFen_PicChoose with arg 1 expects
        // javascript:util.log('MJingFen_PicChoose','1').
        assertEquals("javascript:util.log('" + event + "','" + arg + "')", shadowOf(webView(home)).getLastLoadedUrl());
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null when nothing is on the clipboard, which lets a test tell "never copied"
        // apart from an empty copy.
        return clipboard.hasPrimaryClip() ? clipboard.getText().toString() : null;
    }

    @Test
    public void productShareShowsTheProductAndSharesTheTickedImage() throws Exception {
        installClient(app, "com.tencent.mobileqq");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareGoodsActivity goods = open(PRODUCT);
        // 12.3 is formatted to two decimals after the currency sign, with a trailing space.
        assertEquals("¥12.30 ", text(goods, R.id.tv_comm_cash));
        assertEquals("（预计提成10%）", text(goods, R.id.tv_comm_percent));
        String shareText = text(goods, R.id.et_share);
        // The name, then 100 and 80 to two decimals, with lines joined by space-newline-space, end
        // in the link placeholder.
        assertTrue(shareText.startsWith("【京东】Phone \n 原价：100.00 元 \n 券后价：80.00 元 \n 购买链接：" + PLACEHOLDER));
        assertEquals(2, ((ViewGroup) goods.findViewById(R.id.ll_sku_image)).getChildCount());

        // Sharing copies the text with the url in the placeholder's place and sends the ticked
        // image as sku_image_temp.jpg.
        share(goods, "QQ");
        assertEquals(shareText.replace(PLACEHOLDER, "http://u/1"), clipboard());
        // The toast is a custom view, so its text is read from tv_toast_title rather than from the
        // toast's own text.
        assertEquals("文案已复制", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_title)).getText());
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", send.getPackage());
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("sku_image_temp.jpg", image.getName());
        assertTrue(image.length() > 0);
        // A platform share logs its event with an empty second argument.
        assertEvent("MJingFen_QQ", "");
    }

    @Test
    public void posterAndLinkModesShareTheirOwnContent() throws Exception {
        installClient(app, "com.tencent.mobileqq");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final ShareGoodsActivity goods = open(PRODUCT);
        // The QR image arrives after setup, so the test waits for it before switching to poster
        // mode.
        waitFor(() -> ((ImageView) goods.findViewById(R.id.img_qr)).getDrawable() != null);

        // Poster mode shows the scaled poster and hides the image-and-text block; sharing then
        // sends poster_temp.jpg from the same DCIM folder.
        goods.findViewById(R.id.rb_poster).performClick();
        assertEvent("MJingFen_QRCodePost", "");
        assertEquals(View.VISIBLE, goods.findViewById(R.id.img_scal_poster).getVisibility());
        assertEquals(View.GONE, goods.findViewById(R.id.ll_tw_content).getVisibility());
        assertNotNull(((ImageView) goods.findViewById(R.id.img_scal_poster)).getDrawable());
        share(goods, "QQ");
        Intent poster = shadowOf(app).getNextStartedActivity();
        assertTrue(((Uri) poster.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/DCIM/jd_union/poster_temp.jpg"));

        // Link mode unchecks poster and shows the price lines. Sharing sends the name as subject
        // and the content, a newline and the url as text.
        goods.findViewById(R.id.rb_url).performClick();
        assertEvent("MJingFen_ShareUrl", "");
        assertFalse(((CompoundButton) goods.findViewById(R.id.rb_poster)).isChecked());
        assertEquals(View.VISIBLE, goods.findViewById(R.id.ll_url_content).getVisibility());
        assertEquals("【京东价】100.00 元", text(goods, R.id.tv_jdprice));
        assertEquals("【券后价】80.00 元", text(goods, R.id.tv_qhprice));
        share(goods, "QQ");
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals("Phone", link.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Good\nhttp://u/1", link.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareErrorsShowTheNotInstalledDialogOrTheFailureToast() {
        ShareGoodsActivity goods = open(PRODUCT);
        goods.findViewById(R.id.rb_url).performClick();
        // In link mode, an uninstalled client opens the screen's own alert rather than a toast,
        // and confirm closes it.
        share(goods, "微信");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("您还未安装“微信”", ((TextView) dialog.findViewById(R.id.tv_alert_title)).getText().toString());
        dialog.findViewById(R.id.bt_confirm).performClick();
        assertFalse(dialog.isShowing());

        goods.findViewById(R.id.rb_tw).performClick();
        // In image-and-text mode, an error from another platform ends in the failure toast; two
        // seconds of looper time let a delayed post run.
        goods.onError(new Platform("Other", null), 9, new IllegalStateException("refused"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailCopiesTheLinkUnlessItIsEmpty() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareGoodsActivity goods = open(PRODUCT);
        share(goods, "复制链接");
        assertEquals("http://u/1", clipboard());
        assertEquals("推广链接已复制", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_title)).getText());
        assertEvent("MJingFen_CopyUrl", "");
        assertNull(shadowOf(app).getNextStartedActivity());

        // Clears the toasts and clipboard left by the first half, so only the second open can
        // satisfy the nulls below.
        ShadowToast.reset();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        // An empty url copies nothing and shows no toast.
        share(open(PRODUCT.replace("http://u/1", "")), "复制链接");
        assertNull(clipboard());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void oneImageAtMostIsTickedAndNoneSharesTheTextWithTheLink() throws Exception {
        installClient(app, "com.tencent.mobileqq");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareGoodsActivity goods = open(PRODUCT);
        ViewGroup images = (ViewGroup) goods.findViewById(R.id.ll_sku_image);
        CheckBox first = (CheckBox) images.getChildAt(0).findViewById(R.id.cb_img);
        CheckBox second = (CheckBox) images.getChildAt(1).findViewById(R.id.cb_img);
        // The first image starts ticked. Ticking the second unticks the first and logs index 1;
        // unticking the second leaves none ticked.
        assertTrue(first.isChecked());
        second.performClick();
        assertEvent("MJingFen_PicChoose", "1");
        assertFalse(first.isChecked());
        second.performClick();
        assertFalse(second.isChecked());

        // With no image ticked, the share sends text only, with the real url where the placeholder
        // was.
        share(goods, "QQ");
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals("Phone", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("购买链接：http://u/1"));
        assertFalse(text.contains(PLACEHOLDER));
    }

    @Test
    public void longSelfSaleNameKeepsItsBadgeWhenCutToTwoLines() {
        // The name is long enough to overflow two lines in both the poster title and the link
        // title.
        ShareGoodsActivity goods = open(PRODUCT.replace("Phone", "Phone with a name so long that it runs well past the two lines of both titles"));
        goods.findViewById(R.id.rb_url).performClick();
        // Gives posted layout work two seconds of looper time before the titles are read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        for (int id : new int[]{R.id.tv_poster_title, R.id.tv_url_title}) {
            Spanned title = (Spanned) ((TextView) goods.findViewById(id)).getText();
            assertTrue(title.toString().endsWith("..."));
            // The cut title ends in "..." yet keeps one ImageSpan in its first four characters.
            assertEquals(1, title.getSpans(0, 4, ImageSpan.class).length);
        }
    }

    @Test
    public void zeroPricesAndAnEmptyLinkAreLeftOut() {
        // couponPrice and discount are 0, the url is empty, there is no image list and isSelf is
        // 1.
        ShareGoodsActivity goods = open("{\"skuName\":\"Phone\",\"url\":\"\",\"imageUrl\":\"jfs/1.jpg\",\"content\":\"Good\","
                + "\"wlPrice\":100,\"couponPrice\":0,\"discount\":0,\"wlCommission\":1,\"isSelf\":1}");
        String shareText = text(goods, R.id.et_share);
        // The coupon line is dropped, and what follows the price line starts with a dash instead
        // of the placeholder.
        assertTrue(shareText.startsWith("【京东】Phone \n 原价：100.00 元 \n ——"));
        // Without imageUrlList, imageUrl alone gives one tick box.
        assertEquals(1, ((ViewGroup) goods.findViewById(R.id.ll_sku_image)).getChildCount());
        // The coupon-price block hides while the list-price block stays, and tv_qhprice is left
        // empty rather than showing 0.
        assertEquals(View.GONE, goods.findViewById(R.id.ll_qh).getVisibility());
        assertEquals(View.VISIBLE, goods.findViewById(R.id.ll_jd).getVisibility());
        assertEquals("100.00 ", text(goods, R.id.tv_poster_newjdprice));
        assertEquals(View.GONE, goods.findViewById(R.id.tv_yhq).getVisibility());
        assertEquals("", text(goods, R.id.tv_qhprice));
    }

    @Test
    public void refusedStoragePermissionShowsSaveFailed() {
        ShareGoodsActivity goods = open(PRODUCT);
        share(goods, "QQ");
        // Drains every started activity; none may be a send, since nothing is shared before the
        // permission is granted.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_SEND, started.getAction());
        }
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(goods).getLastRequestedPermission().requestedPermissions[0]);
        // A denial delivered with request code 6 shows the save-failed toast.
        goods.onRequestPermissionsResult(6, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("保存图片失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rulesDialogOpensAndBackCloses() {
        ShareGoodsActivity goods = open(PRODUCT);
        // viewWith finds the rules and back views by their text or content description.
        viewWith(goods, "规则").performClick();
        assertEvent("MJingFen_Rules", "");
        Dialog rules = ShadowDialog.getLatestDialog();
        assertEquals("分享规则", ((TextView) rules.findViewById(R.id.tv_alert_title)).getText().toString());
        rules.findViewById(R.id.bt_confirm).performClick();
        assertFalse(rules.isShowing());

        viewWith(goods, "返回").performClick();
        assertTrue(goods.isFinishing());
    }
}
