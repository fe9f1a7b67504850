/*
 * Tests the QR-code share screen reached through the act=qrcode link. The QR image appears some
 * time after setup. A long press on the content asks before saving the screen as an image file.
 */
package com.jd.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ShareAppActivityTest extends AppTestCase {

    private ShareAppActivity open() throws InterruptedException {
        assertTrue(tapLink(home(), "junion://app?act=qrcode"));
        final ShareAppActivity share = startNext(ShareAppActivity.class);
        final ImageView qr = (ImageView) share.findViewById(R.id.imgQr);
        // The image is not there when setup returns, so the test polls until it is visible with a
        // drawable.
        waitFor(() -> qr.getVisibility() == View.VISIBLE && qr.getDrawable() != null);
        return share;
    }

    private static AlertDialog longPress(ShareAppActivity share) {
        share.findViewById(R.id.content).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void qrCodeShowsAndLongPressSavesTheScreen() throws Exception {
        // Granted up front, so confirming saves without first asking for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareAppActivity share = open();
        assertEquals(R.mipmap.down, shadowOf(share.findViewById(R.id.down).getBackground()).getCreatedFromResId());

        AlertDialog dialog = longPress(share);
        assertEquals("确定保存", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Saving writes exactly one non-empty file into that folder under the external storage
        // root.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/jd_union").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        share.findViewById(R.id.imgBtBack).performClick();
        assertTrue(share.isFinishing());
    }

    @Test
    public void cancelOrARefusedPermissionSavesNothing() throws Exception {
        ShareAppActivity share = open();
        // The negative button dismisses the dialog and saves nothing.
        longPress(share).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Without the grant, confirming only requests the permission; the denial is then delivered
        // by hand with request code 6.
        longPress(share).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        share.onRequestPermissionsResult(6, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("保存图片失败", ShadowToast.getTextOfLatestToast());
        // The folder is not even created when saving is refused.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DCIM/jd_union").exists());
    }
}
