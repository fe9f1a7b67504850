/*
 * Robolectric tests for ShowImageActivity, reached as a user would: a productShare link opens
 * ShareGoodsActivity, and tapping a SKU image opens the viewer. With storage permission, saving
 * writes one JPEG under DCIM/app_images, registers it with MediaStore and shows a success toast.
 * Without the permission, the save asks for it and a denial ends in the save-failed toast.
 */
package com.jd.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ShowImageActivityTest extends AppTestCase {

    private ShowImageActivity tapProductImage() {
        // The product JSON shared with ShareGoodsActivityTest is URI-encoded into the link's json
        // parameter.
        tapLink(home(), "junion://app?act=productShare&json=" + Uri.encode(ShareGoodsActivityTest.PRODUCT));
        ViewGroup images = (ViewGroup) startNext(ShareGoodsActivity.class).findViewById(R.id.ll_sku_image);
        // The second SKU image is tapped; its URL is the one checked as the image_url extra.
        images.getChildAt(1).findViewById(R.id.image_sku).performClick();
        return startNext(ShowImageActivity.class);
    }

    @Test
    public void productImageOpensAndSavesToTheGallery() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShowImageActivity image = tapProductImage();
        assertEquals("jfs/2.jpg", image.getIntent().getStringExtra("image_url"));

        image.findViewById(R.id.button_save).performClick();
        // Exactly one file is expected here, so the save writes a single .jpg and nothing else
        // into that folder.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/app_images").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertTrue(saved[0].length() > 0);
        // The insert into the external images table is what lets the gallery list the new file.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals("图片已保存", ShadowToast.getTextOfLatestToast());

        // The back control is found by its label rather than by an id.
        viewWith(image, "返回").performClick();
        assertTrue(image.isFinishing());
    }

    @Test
    public void refusedStoragePermissionShowsSaveFailed() {
        ShowImageActivity image = tapProductImage();
        image.findViewById(R.id.button_save).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(image).getLastRequestedPermission().requestedPermissions[0]);
        image.onRequestPermissionsResult(6, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("保存图片失败", ShadowToast.getTextOfLatestToast());
    }
}
