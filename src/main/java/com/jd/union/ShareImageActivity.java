/*
 * Shows a share card with a title, a text, a goods image and a QR code of a URL, all read from
 * intent extras in onCreate. The user can replace the card text by picking a preset option in a
 * bottom dialog, or by typing into a bottom edit bar that the OK button applies. Sharing goes from
 * the share button through the storage-permission check to saveScreenshot, either directly or
 * after onRequestPermissionsResult reports a grant. saveScreenshot renders the content layout to a
 * JPEG, stores its location in savedPath, and then opens the OnekeyShare dialog, which reads that
 * path. The QR bitmap is built on a background thread and handed to the UI thread for display.
 */
package com.jd.union;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jd.union.base.BaseActivity;
import com.jd.union.util.QrCodeUtil;
import com.jd.union.util.ResourceLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareImageActivity extends BaseActivity {
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult so the save can
     * resume after the user answers.
     */
    private static final int REQUEST_CODE_STORAGE = 6; // 写入权限

    private TextView titleText;
    private TextView contentText;
    private ImageView qrImage;
    private String imageUrl;

    private Button editButton;
    private Button shareButton;
    private Button okButton;
    private ImageButton backButton;
    private EditText editText;

    private RelativeLayout bottomEditLayout;
    private TextView shareTextView;
    private RadioGroup radioGroup;
    private SimpleDraweeView goodsImage;
    private String title;
    private String titleUrl;
    private String text;
    private String url;
    /**
     * Written by the background thread in loadQrCode and read on the UI thread in the runnable it
     * posts.
     */
    private Bitmap qrBitmap;

    private LinearLayout contentLayout;
    /**
     * Set by saveScreenshot before the file is written and read by showShareDialog; each share
     * replaces it with a new file path.
     */
    private String savedPath;
    /**
     * Created on the first showOptionsDialog call and reused afterwards, with its content view
     * rebuilt each time.
     */
    private Dialog optionsDialog;


    /**
     * Puts only a single extra under the key "url"; onCreate reads its fields through the
     * ShareDialog key constants.
     */
    public static void startFromUrl(Activity context, String url) {
        Intent intent = new Intent(context, ShareImageActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * Packs every share field under the ShareDialog keys that onCreate reads back; any value may
     * be null and onCreate handles each null case separately.
     */
    public static void startWithShareInfo(Context context, String title, String titleUrl, String imageUrl, String text, String url) {
        Intent intent = new Intent(context, ShareImageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(ShareDialog.TITLE, title);
        bundle.putString(ShareDialog.TITLEURL, titleUrl);
        bundle.putString(ShareDialog.IMAGEURL, imageUrl);
        bundle.putString(ShareDialog.TEXT, text);
        bundle.putString(ShareDialog.URL, url);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }


    /**
     * 请求存储权限
     */
    private void requestStoragePermission() {
        // Without the grant the save waits for onRequestPermissionsResult; with it, the screenshot
        // is taken at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_STORAGE);
        } else {
            saveScreenshot();
        }
    }

    /**
     * 保存截图
     */
    private void saveScreenshot() {
        // Each call writes a new screenshot of the current content and opens the share dialog.
        String path = (ResourceLoader.getExternalStoragePath() + File.separator + "DCIM" + File.separator + "app_images");
        // A millisecond-timestamp name gives each share its own file instead of overwriting an
        // earlier one.
        String fileName = System.currentTimeMillis() + ".jpg";
        // Stored in the field because showShareDialog takes the image path from here rather than
        // as an argument.
        savedPath = path + File.separator + fileName;
        try {
            contentLayout = (LinearLayout) findViewById(R.id.content);
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The layout must already be laid out: the bitmap takes its current pixel width and
            // height.
            Bitmap bitmap = Bitmap.createBitmap(contentLayout.getWidth(), contentLayout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Draws the whole view tree of the card into the off-screen bitmap instead of onto the
            // screen.
            contentLayout.draw(canvas);

            FileOutputStream out = new FileOutputStream(savedPath);
            // Quality 100 is the highest JPEG setting; compress returns false when the bitmap
            // could not be written to the stream.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            // The share dialog opens only after a successful write, so savedPath then names a
            // complete file.
            if (written) {
                showShareDialog();
            }
        } catch (IOException e) {
            // An IOException from opening, writing or closing the stream ends here, and the share
            // dialog is not shown.
            e.printStackTrace();
            Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void showShareDialog() {
        String siteName = getString(R.string.app_name);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        // Shares the local screenshot file written just before, not the remote goods image URL.
        oks.setImagePath(savedPath);
        oks.setSite(siteName);
        oks.show(ShareImageActivity.this);
    }

    /**
     * Encodes url into a 1000 by 1000 QR bitmap off the main thread. qrImage is assigned later in
     * onCreate, but this is safe because the posted runnable can only run after onCreate returns,
     * since both run on the main thread.
     */
    private void loadQrCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                qrBitmap = QrCodeUtil.createQrCode(url, 1000, 1000, null);
                // A null result from the encoder leaves the QR view unchanged.
                if (qrBitmap != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qrImage.setImageBitmap(qrBitmap);
                        }
                    });
                }
            }
        }).start();
    }

    //弹出控制框
    public void showOptionsDialog() {
        // The first call creates the dialog; any later call dismisses the existing one before its
        // content is rebuilt.
        if (null == optionsDialog) {
            optionsDialog = new Dialog(this, R.style.my_dialog);
        } else {
            optionsDialog.dismiss();
        }
        // Inflated anew on each call, so radioGroup and shareTextView always point at the views of
        // the newest dialog.
        LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.show_options_dialog, null);
        radioGroup = (RadioGroup) view.findViewById(R.id.rgText);
        shareTextView = (TextView) view.findViewById(R.id.tv_share);
        optionsDialog.setContentView(view);
        Window dialogWindow = optionsDialog.getWindow();
        // Anchors the dialog to the bottom edge; with the width set below, it spans the whole
        // screen like a bottom sheet.
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        lp.x = 0; // 新位置X坐标
        lp.y = -20; // 新位置Y坐标
        lp.width = getResources().getDisplayMetrics().widthPixels; // 宽度
        // Measuring UNSPECIFIED in both directions gives the content's natural height for the
        // window.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        lp.height = view.getMeasuredHeight();

        lp.alpha = 9.0f; // 透明度   1：实心  0：空心
        dialogWindow.setAttributes(lp);
        // Touching outside the dialog cancels it without changing the card text.
        optionsDialog.setCanceledOnTouchOutside(true);
        optionsDialog.show();

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The checked radio button's label becomes the card text at once, and the dialog
                // stays open.
                RadioButton rb = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                contentText.setText(rb.getText());
            }
        });

        shareTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog, focuses the edit box and toggles the soft keyboard, then
                // reveals the edit bar; okButton later copies the typed text to the card.
                optionsDialog.dismiss();
                editText.requestFocus();
                InputMethodManager mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mInputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); // 切换软键盘显示
                bottomEditLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_image);

        // When there are no extras, every share field stays null and the null checks below apply.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString(ShareDialog.TITLE);
            titleUrl = bundle.getString(ShareDialog.TITLEURL);
            imageUrl = bundle.getString(ShareDialog.IMAGEURL);
            text = bundle.getString(ShareDialog.TEXT);
            url = bundle.getString(ShareDialog.URL);
        }
        // Started before the views are bound so that QR encoding overlaps with the rest of the
        // setup.
        loadQrCode();
        contentText = (TextView) findViewById(R.id.text);
        titleText = (TextView) findViewById(R.id.title);
        qrImage = (ImageView) findViewById(R.id.imgQr);
        editText = (EditText) findViewById(R.id.et_share);
        bottomEditLayout = (RelativeLayout) findViewById(R.id.bottom_edit);
        String defaultImage = "";
        // A null imageUrl is replaced here so that Uri.parse receives a non-null string.
        if (imageUrl == null) {
            imageUrl = defaultImage;
        }
        Uri uri = Uri.parse(imageUrl);
        goodsImage = (SimpleDraweeView) findViewById(R.id.imageGoods);
        goodsImage.setImageURI(uri);
        // A null or empty text or title keeps whatever the layout already shows.
        if (!TextUtils.isEmpty(text)) {
            contentText.setText(text);
        }
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        editButton = (Button) findViewById(R.id.button_edit);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //弹出控制框
                showOptionsDialog();
            }
        });
        shareButton = (Button) findViewById(R.id.button_share);
        okButton = (Button) findViewById(R.id.bt_ok);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The storage check comes first because saveScreenshot writes to external storage.
                requestStoragePermission();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input leaves the current card text unchanged, but the edit bar is hidden
                // in either case.
                if (!TextUtils.isEmpty(editText.getText())) {
                    contentText.setText(editText.getText());
                }
                bottomEditLayout.setVisibility(View.GONE);
            }
        });

        backButton = (ImageButton) findViewById(R.id.button_goback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this activity's storage request is handled here. A denial, or an empty result when
        // the request was interrupted, shows the failure toast instead of saving.
        if (requestCode == REQUEST_CODE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveScreenshot();
            } else {
                Toast.makeText(this, "保存图片失败", Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
