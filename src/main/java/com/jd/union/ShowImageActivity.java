/*
 * Shows one image as a full-width square, loaded from a fixed URL prefix plus a path fragment
 * passed through startShowImage. The save button goes through a storage-permission check, either
 * directly or via onRequestPermissionsResult, to saveImage. saveImage renders the image view into
 * a bitmap, writes it as a JPEG to a folder under DCIM, and also inserts it into the system media
 * store.
 */
package com.jd.union;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jd.union.util.ResourceLoader;

import java.io.File;
import java.io.FileOutputStream;

public class ShowImageActivity extends AppCompatActivity {
    private static final int REQUEST_CODE_STORAGE = 6; // 写入权限

    /**
     * onCreate prepends this prefix to the extra, so callers pass only the path fragment after it,
     * not a full URL.
     */
    private static final String IMAGE_URL_PREFIX = "https://img12.images.example/cms/s600x600_";
    private static final String EXTRA_IMAGE_URL = "image_url";

    private SimpleDraweeView skuImage;

    /**
     * Renders the view into a bitmap with the view's pixel size and returns it. Any exception,
     * such as a view with zero width or height, yields null instead.
     */
    private Bitmap captureView(View v){
        Bitmap bmp=null;
        try {
            //创建一个和目标View宽高相同的bitmap
            bmp = Bitmap.createBitmap(v.getWidth(),v.getHeight(), Bitmap.Config.ARGB_8888);
            //创建Canvas，以bmp作为构造参数，这样绘制结果会保存在bmp中
            Canvas canvas =new Canvas(bmp);
            // 把View所画的东西注入我们创建的bmp
            v.draw( canvas );
        }
        catch (Exception e) {
            // A null result makes the compress call in saveImage throw, and that exception is
            // caught there and shown as the failure toast.
            bmp = null;
            e.getStackTrace();
        }
        return bmp;
    }

    public static void startShowImage(Activity activity, String imageUrl) {
        Intent intent = new Intent(activity, ShowImageActivity.class);
        intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
        activity.startActivity(intent);
    }

    /**
     * 请求存储权限
     */
    private void requestStoragePermission() {
        // The same permission flow as the share screen: ask first and continue in
        // onRequestPermissionsResult, or save at once if already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_STORAGE);
        } else {
           saveImage();
        }
    }

    /**
     * Closes the screen; the View parameter matches the click-handler signature.
     */
    public void back(View view) {
        finish();
    }

    public void saveImage() {
        String path = ResourceLoader.getExternalStoragePath() + File.separator + "DCIM" + File.separator + "app_images";
        // A millisecond-timestamp file name gives each save a new file.
        String fileName = System.currentTimeMillis() + ".jpg";
        String savedPath = path + File.separator + fileName;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Captures what the image view has drawn, so the file has the view's on-screen size
            // rather than the downloaded original's size.
            Bitmap bitmap = captureView(skuImage);
            FileOutputStream out = new FileOutputStream(savedPath);
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            if (written) {
                // Also inserts the bitmap into the system media store, with an empty title and
                // description, in addition to the file written above.
                MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
                Toast.makeText(this, "图片已保存", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Every exception, including a null bitmap from captureView, ends in this failure
            // toast.
            Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        skuImage = (SimpleDraweeView) findViewById(R.id.image_sku);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Setting both height and width to the display width makes the image view a square that
        // fills the screen width.
        skuImage.getLayoutParams().height = wm.getDefaultDisplay().getWidth();
        skuImage.getLayoutParams().width = wm.getDefaultDisplay().getWidth();
        // A null extra is concatenated as the text "null" after the prefix.
        skuImage.setImageURI(IMAGE_URL_PREFIX + imageUrl);

        Button saveButton = (Button) findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               requestStoragePermission();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Denial, or an empty result from an interrupted request, shows the failure toast instead
        // of saving.
        if (requestCode == REQUEST_CODE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            } else {
                Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
