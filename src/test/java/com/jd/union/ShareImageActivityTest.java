/*
 * Robolectric tests that drive ShareImageActivity only through its views, its edit-options dialog
 * and the intents it starts, using helpers from AppTestCase. One test grants storage permission,
 * changes the text by a preset and by typing, and checks that sharing hands a non-empty screenshot
 * file to a chooser. The other opens the screen from a bare item URL without the permission, so
 * sharing must request it and, when refused, show the save-failed toast.
 */
package com.jd.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ShareImageActivityTest extends AppTestCase {

    /**
     * Reads the share text now on screen; both ways of changing the text are checked through this
     * view.
     */
    private static String text(ShareImageActivity image) {
        return ((TextView) image.findViewById(R.id.text)).getText().toString();
    }

    /**
     * Walks the typing path: the edit button opens the options dialog, its tv_share entry reveals
     * the bottom_edit panel, and bt_ok commits the typed text and hides the panel again. The
     * visibility checks make a broken step fail here rather than at a later text assertion.
     */
    private static void editText(ShareImageActivity image, String text) {
        image.findViewById(R.id.button_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_share).performClick();
        assertEquals(View.VISIBLE, image.findViewById(R.id.bottom_edit).getVisibility());
        ((EditText) image.findViewById(R.id.et_share)).setText(text);
        image.findViewById(R.id.bt_ok).performClick();
        assertEquals(View.GONE, image.findViewById(R.id.bottom_edit).getVisibility());
    }

    @Test
    public void shareAsImageEditsTheTextAndSharesAScreenshot() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The title and body asserted below come from the first and fourth strings; the item URL
        // is passed twice.
        ShareImageActivity.startWithShareInfo(home(), "Phone", "http://item/1", "http://img/1.jpg", "A good phone", "http://item/1");
        final ShareImageActivity image = startNext(ShareImageActivity.class);
        assertEquals("Phone", ((TextView) image.findViewById(R.id.title)).getText().toString());
        assertEquals("A good phone", text(image));
        // The test waits until the QR image view has a drawable before it edits or shares.
        waitFor(() -> ((ImageView) image.findViewById(R.id.imgQr)).getDrawable() != null);

        image.findViewById(R.id.button_edit).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        // Child 1 of rgText is used as a preset; clicking it puts the button's own label on screen
        // without opening the editor panel.
        RadioButton preset = (RadioButton) ((RadioGroup) options.findViewById(R.id.rgText)).getChildAt(1);
        preset.performClick();
        assertEquals(preset.getText().toString(), text(image));
        editText(image, "My own text");
        assertEquals("My own text", text(image));

        // Permission was granted at the start, so the click goes straight to a chooser with no
        // permission request.
        image.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream extra is read back as a file path, so this holds only while the screenshot is
        // shared as a file URI; the file must sit in an app_images folder and hold data.
        File screenshot = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("app_images", screenshot.getParentFile().getName());
        assertTrue(screenshot.length() > 0);
        // A second click also reaches a chooser, so sharing can be repeated.
        image.findViewById(R.id.button_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

        image.findViewById(R.id.button_goback).performClick();
        assertTrue(image.isFinishing());
    }

    @Test
    public void emptyEditKeepsTheTextAndARefusedPermissionShowsSaveFailed() throws Exception {
        ShareImageActivity.startFromUrl(home(), "http://item/1");
        final ShareImageActivity image = startNext(ShareImageActivity.class);
        waitFor(() -> ((ImageView) image.findViewById(R.id.imgQr)).getDrawable() != null);
        editText(image, "My own text");
        // Committing an empty entry must leave the earlier custom text in place.
        editText(image, "");
        assertEquals("My own text", text(image));

        image.findViewById(R.id.button_share).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(image).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric only records the permission request, so the test answers it with a denial
        // itself.
        image.onRequestPermissionsResult(6, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("保存图片失败", ShadowToast.getTextOfLatestToast());
    }
}
