/*
 * Shows a QR code for the fixed shareUrl and lets the user save a snapshot of the screen to the
 * gallery. onCreate starts QR generation on a worker thread and starts the entrance animation at
 * the same time. The animation makes the QR view visible halfway through, and the worker fills
 * that view once the bitmap is ready. A long press opens a confirmation dialog, and confirming
 * checks the storage permission: the image is saved at once if granted, or after
 * onRequestPermissionsResult reports a grant.
 */
package com.jd.union;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jd.union.util.QrCodeUtil;
import com.jd.union.util.ResourceLoader;
import com.jd.union.animations.MyScaleAnimation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareAppActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 6;

    private final String shareUrl= "http://a.app.qq.com/o/simple.jsp?pkgname=com.jd.union";

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, ShareAppActivity.class);
        activity.startActivity(intent);
    }

    private RelativeLayout contentLayout;
    private LinearLayout downLayout;
    private ImageView qrImageView;
    private ImageButton backButton;
    private Bitmap qrBitmap;

    /**
     * Built once in onCreate and reused on every long press.
     */
    private Dialog saveDialog;

    /**
     * Animates downLayout over 1000 ms. Once the listener reports progress past 0.5, the
     * background changes and the QR view becomes visible, and every later progress update repeats
     * those two calls.
     */
    private void playEntranceAnimation() {
        MyScaleAnimation animation = new MyScaleAnimation(1f, 1f, -1f, 1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        animation.setListener(new MyScaleAnimation.ScaleListener() {
            @Override
            public void onProgress(float progress) {
                if (progress > 0.5f) {
                    downLayout.setBackgroundResource(R.mipmap.down);
                    qrImageView.setVisibility(View.VISIBLE);
                }
            }
        });
        animation.setDuration(1000);
        downLayout.startAnimation(animation);
    }

    /**
     * Renders a 1000 by 1000 QR bitmap off the UI thread, then sets it on the image view through
     * runOnUiThread; a null result leaves the view empty.
     */
    private void generateQrCode() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                qrBitmap = QrCodeUtil.createQrCode(shareUrl, 1000, 1000, null);
                if (qrBitmap != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qrImageView.setImageBitmap(qrBitmap);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app);
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        downLayout = (LinearLayout) findViewById(R.id.down);
        qrImageView = (ImageView) findViewById(R.id.imgQr);
        backButton = (ImageButton)findViewById(R.id.imgBtBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        generateQrCode();
        playEntranceAnimation();

        // Confirming dismisses the dialog and starts the permission check; cancelling only
        // dismisses it.
        saveDialog = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确定保存")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkStoragePermission();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        // Returning false leaves the long press unconsumed.
        contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showSaveDialog();
                return false;
            }
        });

    }

    /**
     * With the permission already granted, the save runs at once; otherwise the permission is
     * requested and the save happens only in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        } else {
            saveImageToGallery();
        }
    }

    /**
     * Draws contentLayout at its current size into an ARGB_8888 bitmap. It writes that bitmap as a
     * JPEG at quality 100 to a file named after the current millisecond time, in a jd_union folder
     * under DCIM. It then registers the file with MediaStore and asks the media scanner to index
     * the path; any IOException shows the failure toast instead.
     */
    private void saveImageToGallery() {
        // 首先保存图片
        String extPath = ResourceLoader.getExternalStoragePath();
        String dirPath = extPath + File.separator + Environment.DIRECTORY_DCIM + File.separator + "jd_union";
        File appDir = new File(dirPath);
        String fileName = System.currentTimeMillis() + ".jpg";
        String savePath = dirPath + File.separator + fileName;
        try {
            // The folder and the file are created when missing, and the return values of these
            // calls are not checked.
            if (!appDir.exists()) {
                appDir.mkdirs();
            }

            File file = new File(savePath);
            if (!file.exists()) {
                file.createNewFile();
            }

            Bitmap bitmap = Bitmap.createBitmap(contentLayout.getWidth(), contentLayout.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            contentLayout.draw(canvas);
            FileOutputStream fos = new FileOutputStream(savePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            // The success toast appears as soon as the JPEG is written, before the gallery
            // registration steps.
            Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
            // 其次把文件插入到系统图库
            MediaStore.Images.Media.insertImage(this.getContentResolver(),
                    file.getAbsolutePath(), fileName, null);
            // 最后通知图库更新
            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath)));
        } catch(IOException e){
            e.printStackTrace();
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void showSaveDialog() {
        saveDialog.show();
    }

    /**
     * Only the storage request is handled; an empty grantResults, as when the request is
     * interrupted, counts as a denial and shows the failure toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImageToGallery();
                } else {
                    Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
