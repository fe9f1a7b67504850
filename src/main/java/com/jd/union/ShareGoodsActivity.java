/*
 * Lets the user share one product in one of three forms: editable text with a chosen product
 * image, a poster image carrying a QR code, or a link card. start stores a static event tracker
 * and passes the app name, site URL and product JSON as extras. onCreate binds the views, parses
 * the JSON into goodsParam, fills all three panels and then builds a grid of share platforms. The
 * poster is made by capturing a laid-out view into a bitmap after a background thread has created
 * the QR code, and image files are written under a DCIM subfolder once storage permission is
 * granted. Tapping a platform reads shareMode and the checked image to configure a one-key share,
 * and the share results come back through the PlatformActionListener callbacks, which post them to
 * messageHandler.
 */
package com.jd.union;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.jd.union.util.QrCodeUtil;
import com.jd.union.util.ResourceLoader;
import com.jd.union.entity.ShareGoodsParameter;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareGoodsActivity extends AppCompatActivity implements
        CompoundButton.OnCheckedChangeListener, PlatformActionListener {

    /**
     * Intent extra keys written by start and read back in parseIntent, so both sides must use
     * these same constants.
     */
    public static final String EXTRA_APP_NAME = "appName";
    public static final String EXTRA_SITE_URL = "site_url";
    public static final String EXTRA_JSON_STR = "json_str";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the storage request.
     */
    private static final int REQUEST_CODE_STORAGE = 6;
    /**
     * Image values from goodsParam are joined to this prefix exactly as given, with no separator
     * added, to build full image URLs.
     */
    private static final String IMAGE_URL_PREFIX = "https://img12.360buyimg.com/cms/s300x300_";
    /**
     * Static so that start can hand it over before the activity exists. Every track call in this
     * class dereferences it, so the activity must be launched through start, and a later start
     * call replaces it for any instance that is still alive.
     */
    private static EventTracker tracker;
    /**
     * 0-图文 1-海报 2-链接
     */
    private int shareMode = 0;
    /**
     * Filled by parseIntent and read by every setup step and by the share click; it stays null
     * only if parsing fails.
     */
    private ShareGoodsParameter goodsParam;
    private EditText shareEdit;
    private RadioButton twRadio;
    private RadioButton urlRadio;
    private RadioButton posterRadio;
    private LinearLayout twContent;
    private LinearLayout urlContent;
    private GridView shareGridView;
    private SimpleAdapter shareAdapter;
    private TextView commCash;
    private TextView commPercent;
    private ImageView posterImage;
    private TextView posterTitle;
    private ImageView qrImage;

    private TextView urlTitle;
    private SimpleDraweeView goodsImage;
    private TextView jdPrice;
    private TextView qhPrice;
    private PlatformActionListener platformListener;
    /**
     * Written on the QR worker thread and read on the UI thread inside the runnable posted back
     * from it.
     */
    private Bitmap qrBitmap;
    /**
     * Path chosen by the last savePoster run. Poster-mode sharing attaches it only when it is
     * non-empty.
     */
    private String posterPath;
    private LinearLayout skuImageLayout;
    /**
     * Index of the checked product image at the last share tap. A value of -1 means no box was
     * checked, which turns image-text sharing into a link share.
     */
    private int selectedImageIndex = 0;
    private Dialog rulesDialog;
    /**
     * Filled in the same loop as skuImages, so index i of checkBoxes belongs to image i of
     * skuImages.
     */
    private List<CheckBox> checkBoxes;
    private List<SimpleDraweeView> skuImages;
    private Dialog alertDialog;


    /**
     * Draws the view at its current size into a new ARGB_8888 bitmap. Before layout the width or
     * height is 0, createBitmap throws, and null is returned, so a view that has not been measured
     * yields no image.
     */
    private Bitmap captureView(View vw) {
        Bitmap bmp = null;
        try {
            int w = vw.getWidth();
            int h = vw.getHeight();
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            vw.draw(canvas);
        } catch (Exception e) {
            bmp = null;
            e.getStackTrace();
        }

        return bmp;
    }

    private char currencySymbol = '¥';

    /**
     * Always two decimals and at least one integer digit, followed by the literal space at the end
     * of the pattern: 3 gives "3.00 " and 123456789.1 gives "123456789.10 ", because the integer
     * part is not limited.
     */
    private String formatPrice(double v) {
        return new DecimalFormat("#####0.00 ").format(v);
    }

    /**
     * Captures the image view as it is shown, not the remote file, and overwrites one fixed JPEG
     * in the DCIM folder on each call. The path is returned even when the capture or the write
     * fails, because the exception is only logged; a null capture makes compress throw inside the
     * try.
     */
    private String saveSkuImage(SimpleDraweeView skuImage) {
        String jdUnionFolder = ResourceLoader.getExternalStoragePath() + File.separator + "DCIM" + File.separator + "jd_union";
        String fileName = jdUnionFolder + File.separator + "sku_image_temp.jpg";
        try {
            File file = new File(jdUnionFolder);
            if (!file.exists()) {
                file.mkdirs();
            }
            Bitmap bmp = captureView(skuImage);
            FileOutputStream out = new FileOutputStream(fileName);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * Entry point for callers. It packs the three strings as extras and stores the tracker in a
     * static field, since the interface instance is not put into the intent.
     */
    public static void start(Activity activity, String appName, String site_url, String json_str, EventTracker tracker) {
        Intent intent = new Intent(activity, ShareGoodsActivity.class);
        intent.putExtra(EXTRA_APP_NAME, appName);
        intent.putExtra(EXTRA_SITE_URL, site_url);
        intent.putExtra(EXTRA_JSON_STR, json_str);
        ShareGoodsActivity.tracker = tracker;
        activity.startActivity(intent);
    }

    /**
     * @param msg 提示消息
     */
    private void showToast(final String msg) {
        // Posted through the library's UIHandler so that it can be called from any thread. msg is
        // first looked up as a string resource name, and the text itself is shown only when that
        // lookup gives no positive id.
        UIHandler.sendEmptyMessage(0, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                int resId = com.mob.tools.utils.R.getStringRes(ShareGoodsActivity.this, msg);
                if (resId > 0) Toast.makeText(ShareGoodsActivity.this, resId, Toast.LENGTH_SHORT).show();
                else Toast.makeText(ShareGoodsActivity.this, msg, Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

    /**
     * Inflates the custom toast layout. A null or empty title or content leaves the layout's own
     * text in place, which is what the image-text share path gets when it passes two nulls.
     */
    private void showCustomToast(String title, String content) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View toastView = inflater.inflate(R.layout.layout_toast, null);
        TextView tvTitle = (TextView) toastView.findViewById(R.id.tv_toast_title);
        TextView tvContent = (TextView) toastView.findViewById(R.id.tv_toast_content);
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            tvContent.setText(content);
        }
        Toast toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);//setting the time for which toast will be displayed
        toast.setView(toastView);//setting the view of the custom toast layout
        toast.show();//Toast is displayed using the show() method of Toast class.
    }

    /**
     * Must run before parseIntent, which writes into the views bound here. All three radio buttons
     * use this activity as their listener; see onCheckedChanged.
     */
    private void initViews() {
        twRadio = (RadioButton) findViewById(R.id.rb_tw);
        posterRadio = (RadioButton) findViewById(R.id.rb_poster);
        urlRadio = (RadioButton) findViewById(R.id.rb_url);
        twRadio.setOnCheckedChangeListener(this);
        posterRadio.setOnCheckedChangeListener(this);
        urlRadio.setOnCheckedChangeListener(this);

        twContent = (LinearLayout) findViewById(R.id.ll_tw_content);
        urlContent = (LinearLayout) findViewById(R.id.ll_url_content);
        posterImage = (ImageView) findViewById(R.id.img_scal_poster);
        shareGridView = (GridView) findViewById(R.id.share_gridView);
        commCash = (TextView) findViewById(R.id.tv_comm_cash);
        commPercent = (TextView) findViewById(R.id.tv_comm_percent);

        shareEdit = (EditText) findViewById(R.id.et_share);
        // The edit box becomes focusable only when it is tapped, and the keyboard is then shown
        // for it explicitly.
        shareEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, 0);
            }
        });
        skuImageLayout = (LinearLayout) findViewById(R.id.ll_sku_image);
        // Touching the image scroller takes focus away from the edit box and hides the keyboard.
        // Returning false lets the scroller still handle the touch and scroll.
        findViewById(R.id.scr_image).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                shareEdit.setFocusable(false);
                shareEdit.setFocusableInTouchMode(false);

                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();

                InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                return false;
            }
        });

        urlTitle = (TextView) findViewById(R.id.tv_url_title);
        jdPrice = (TextView) findViewById(R.id.tv_jdprice);
        qhPrice = (TextView) findViewById(R.id.tv_qhprice);
    }

    /**
     * Reads the extras, parses the JSON and fills all three panels; the three setter calls
     * override whatever the JSON held for those values. Any exception here is swallowed, so with
     * bad JSON the later steps simply do not run and the panels keep their layout defaults.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        String jsonStr = intent.getStringExtra(EXTRA_JSON_STR);
        String appName = intent.getStringExtra(EXTRA_APP_NAME);
        String siteUrl = intent.getStringExtra(EXTRA_SITE_URL);
        Gson gson = new Gson();
        try {
            goodsParam = gson.fromJson(jsonStr, ShareGoodsParameter.class);
            goodsParam.setDisableSSO(true);
            goodsParam.setAppName(appName);
            goodsParam.setSiteUrl(siteUrl);
            // The commission is shown as the currency symbol followed by the formatted amount; 8.5
            // becomes the symbol plus "8.50 ".
            commCash.setText(currencySymbol + formatPrice(goodsParam.getWlCommission()));
            commPercent.setText("（预计提成" + goodsParam.getWlCommissionShare() + "%）");
            setupSkuImages();
            setupUrlContent();
            // Runs last because it starts the QR worker, whose result triggers the first poster
            // capture.
            setupPoster();

        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * msg.what is 1 on complete, 2 on cancel and 3 on error; only 3 is handled. A missing-client
     * error for any app other than WeChat or QQ leaves clientName empty, so nothing is shown. Any
     * other error shows the generic failure toast.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String clientName = "";
            switch (msg.what) {
                case 3: {
                    //失败
                    String name = msg.obj.getClass().getSimpleName();
                    if ("WechatClientNotExistException".equals(name) || "WechatTimelineNotSupportedException".equals(name)
                            || "WechatFavoriteNotSupportedException".equals(name)) {
                        clientName = "微信";
                    } else if ("GooglePlusClientNotExistException".equals(name)) {
                        clientName = "";
                    } else if ("QQClientNotExistException".equals(name)) {
                        clientName = "QQ";
                    } else if ("YixinClientNotExistException".equals(name)
                            || "YixinTimelineNotSupportedException".equals(name)) {
                        clientName = "";
                    } else if ("KakaoTalkClientNotExistException".equals(name)) {
                        clientName = "";
                    } else if ("KakaoStoryClientNotExistException".equals(name)) {
                        clientName = "";
                    } else if ("WhatsAppClientNotExistException".equals(name)) {
                        clientName = "";
                    } else if ("FacebookMessengerClientNotExistException".equals(name)) {
                        clientName = "";
                    } else {
                        showToast("ssdk_oks_share_failed");
                    }
                }
                break;
            }

            // only a missing WeChat or QQ client leads to the dialog
            if (!TextUtils.isEmpty(clientName)) {
                // A new dialog is created for each error, and the field keeps only the latest one,
                // which the confirm button and onDestroy dismiss. The content is set on its window
                // after show, and if the activity is finishing the dialog is configured but never
                // shown.
                alertDialog = new Dialog(ShareGoodsActivity.this);
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                if (!isFinishing()) {
                    alertDialog.show();
                }
                Window dialogWindow = alertDialog.getWindow();
                dialogWindow.setContentView(R.layout.layout_alert_dialog);
                dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                Button confirmBtn = (Button) dialogWindow.findViewById(R.id.bt_confirm);
                TextView tvTitle = (TextView) dialogWindow.findViewById(R.id.tv_alert_title);
                TextView tvContent = (TextView) dialogWindow.findViewById(R.id.tv_alert_content);
                tvTitle.setText("您还未安装“" + clientName + "”");
                tvContent.setText("请安装后再试哟o~");
                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            }
        }
    };

    /**
     * Lists every platform that ShareSDK returns, in its order, as grid items keyed by "platform",
     * "ItemImage" and "ItemText". The adapter maps the last two onto the item layout's image and
     * text.
     */
    private void setupShareGrid() {
        List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
        List<Platform> platforms = new ArrayList<Platform>();
        Platform[] pArray = ShareSDK.getPlatformList();
        for (Platform platform : pArray) {
            platforms.add(platform);
        }

        for (Platform p : platforms) {
            HashMap<String, Object> hashItem = new HashMap<String, Object>();
            hashItem.put("platform", p);
            String platformString = "";
            if (p != null) {
                platformString = p.getName().toLowerCase();
            }
            // Icon and label are looked up by a resource name built from the lowercase platform
            // name. The icon id is stored whichever way the lookup goes, while a missing label
            // becomes an empty string.
            int iconRes = com.mob.tools.utils.R.getBitmapRes(this, "ssdk_oks_classic_" + platformString);
            if (iconRes > 0) hashItem.put("ItemImage", iconRes);
            else hashItem.put("ItemImage", iconRes);
            int nameRes = com.mob.tools.utils.R.getStringRes(this, "ssdk_" + platformString);
            if (nameRes > 0) hashItem.put("ItemText", getResources().getString(nameRes));
            else hashItem.put("ItemText", "");
            dataList.add(hashItem);
        }

        shareAdapter = new SimpleAdapter(this, dataList,
                R.layout.share_item,
                new String[]{"ItemImage", "ItemText"},
                new int[]{R.id.imageView1, R.id.textView1});

        shareGridView.setAdapter(shareAdapter);
        shareGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Each tap builds a fresh OnekeyShare configured from shareMode, and this activity
                // receives its result callbacks.
                HashMap<String, Object> item = (HashMap<String, Object>) parent
                        .getItemAtPosition(position);
                Platform platform = (Platform) item.get("platform");
                OnekeyShare oks = new OnekeyShare();
                if (null != platform) {
                    oks.setPlatform(platform.getName());
                }
                oks.disableSSOWhenAuthorize();
                oks.setCallback(ShareGoodsActivity.this);
                // The image choice is recomputed from the boxes at tap time. The last checked box
                // wins, and with none checked the index stays -1.
                if (checkBoxes != null) {
                    selectedImageIndex = -1;
                    for (int i = 0; i < checkBoxes.size(); i++) {
                        if (checkBoxes.get(i).isChecked()) {
                            selectedImageIndex = i;
                        }
                    }
                }

                if (shareMode == 0) {
                    tracker.track("MJingFen_ShareImageText");
                    // Replaces the placeholder line added by setupSkuImages with the product URL,
                    // so text from which that line was edited out carries no link.
                    String shareText = shareEdit.getText().toString().replace("（分享后自动生成，请不要修改此处）", goodsParam.getUrl());
                    if (selectedImageIndex >= 0) {
                        // When storage permission is missing, checkStoragePermission starts the
                        // request and the tap is dropped; the user has to tap the platform again
                        // after granting.
                        tracker.track("MJingFen_PicChoose&" + selectedImageIndex);
                        //分享图片，需要有读写权限
                        if (!checkStoragePermission())
                            return;
                        String imageFileName = saveSkuImage(skuImages.get(selectedImageIndex));
                        // For platforms other than Email the text is copied to the clipboard and
                        // the custom toast is shown. The saved capture is attached only when the
                        // product has a main image URL, and the text itself is not put into the
                        // share.
                        if (!TextUtils.isEmpty(shareText) && !"Email".equalsIgnoreCase(platform.getName())) {
                            ClipboardManager cboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            cboard.setText(shareText);
                            showCustomToast(null, null);

                            if (!TextUtils.isEmpty(goodsParam.getImageUrl())) {
                                oks.setImagePath(imageFileName);
                            }
                        }
                    } else {
                        // With no image checked, image-text mode falls back to a share with a
                        // title, text and URL.
                        oks.setTitle(goodsParam.getSkuName());
                        oks.setTitleUrl(goodsParam.getUrl());
                        oks.setText(shareText);

                        oks.setUrl(goodsParam.getUrl());
                    }

                } else if (shareMode == 1) {
                    // posterPath comes from the last savePoster run; while it is still null this
                    // mode attaches nothing.
                    if (!TextUtils.isEmpty(posterPath)) {
                        //将前面生成的海报图片用作分享用
                        oks.setImagePath(posterPath);
                    }
                } else if (shareMode == 2) {
                    // Link mode builds a card from the product name, content text, URL, app name
                    // and main image URL.
                    oks.setTitleUrl(goodsParam.getUrl());
                    oks.setTitle(goodsParam.getSkuName());
                    oks.setText(goodsParam.getContent());

                    oks.setUrl(goodsParam.getUrl());
                    oks.setSiteUrl(goodsParam.getUrl());
                    oks.setSite(goodsParam.getAppName());
                    oks.setImageUrl(IMAGE_URL_PREFIX + goodsParam.getImageUrl());
                }
                // Email never opens the share dialog. It only copies the product URL, shows the
                // toast and tracks the event, and it does nothing at all when the URL is empty.
                if ("Email".equalsIgnoreCase(platform.getName())) {
                    if (!TextUtils.isEmpty(goodsParam.getUrl())) {
                        ClipboardManager cboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        cboard.setText(goodsParam.getUrl());
                        showCustomToast("推广链接已复制", "可在任意位置直接粘贴");
                        String eventName = getResources().getString(com.mob.tools.utils.R.getStringRes(ShareGoodsActivity.this, "event_" + platform.getName().toLowerCase()));
                        tracker.track(eventName);
                    }

                } else {
                    // The tracked event name is the string resource named "event_" plus the
                    // lowercase platform name, so each listed platform needs that resource.
                    String eventName = getResources().getString(com.mob.tools.utils.R.getStringRes(ShareGoodsActivity.this, "event_" + platform.getName().toLowerCase()));
                    tracker.track(eventName);
                    oks.show(ShareGoodsActivity.this);
                }

            }
        });
    }


    /**
     * Builds the default share text and one selectable thumbnail per product image. The
     * list-price, coupon-price and link-placeholder lines are added only when their value is
     * non-zero or non-empty; for a list price of 99 the line carries "99.00 ". When the image list
     * is null or empty, the main image is used as the single item.
     */
    private void setupSkuImages() {
        StringBuilder builder = new StringBuilder("【京东】");
        builder.append(goodsParam.getSkuName());

        if (goodsParam.getWlPrice() != 0)
            builder.append(" \n 原价：").append(formatPrice(goodsParam.getWlPrice())).append("元");

        if (goodsParam.getCouponPrice() != 0)
            builder.append(" \n 券后价：").append(formatPrice(goodsParam.getCouponPrice())).append("元");

        if (!TextUtils.isEmpty(goodsParam.getUrl()))
            builder.append(" \n 购买链接：（分享后自动生成，请不要修改此处）");

        builder.append(" \n \u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014").
                append(" \n ").
                append("【领券下单，更便宜】每日万里挑一！");
        shareEdit.setText(builder.toString());
        checkBoxes = new ArrayList<>();
        skuImages = new ArrayList<>();
        String[] skuImageList = goodsParam.getImageUrlList();
        if (skuImageList == null || skuImageList.length == 0) {
            skuImageList = new String[]{goodsParam.getImageUrl()};
        }


        for (int i = 0; i < skuImageList.length; i++) {
            View view = View.inflate(ShareGoodsActivity.this, R.layout.layout_item_image, null);
            final SimpleDraweeView skuImage = (SimpleDraweeView) view.findViewById(R.id.image_sku);
            final CheckBox cb = (CheckBox) view.findViewById(R.id.cb_img);
            skuImage.setImageURI(IMAGE_URL_PREFIX + skuImageList[i]);
            skuImages.add(skuImage);

            skuImage.setTag(skuImageList[i]);
            // Tapping a thumbnail opens the full image using the raw value stored as its tag,
            // without the URL prefix.
            skuImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = (String) v.getTag();
                    ShowImageActivity.startShowImage(ShareGoodsActivity.this, url);
                }
            });
            // The first box is checked before its listener is attached, so this default selection
            // is not tracked.
            if (i == 0) {
                cb.setChecked(true);
            }
            // The tag carries the index that the listener reads back.
            cb.setTag(i);
            checkBoxes.add(cb);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking a box unchecks all the others, keeping at most one checked.
                    // Unchecking is allowed, so zero checked boxes is a valid state.
                    int position = (int) buttonView.getTag();
                    if (isChecked) {
                        buttonView.setChecked(true);
                        tracker.track("MJingFen_PicChoose&" + position);
                        for (int j = 0; j < checkBoxes.size(); j++) {
                            if (j != position)
                                checkBoxes.get(j).setChecked(false);

                        }
                    } else
                        buttonView.setChecked(false);
                }
            });
            skuImageLayout.addView(view);
        }
    }

    /**
     * Fills the poster layout that savePoster later captures, then starts QR generation. The local
     * jdPrice and qhPrice views shadow the fields of the same name, which belong to the link
     * panel.
     */
    private void setupPoster() {
        TextView desText = (TextView) findViewById(R.id.tv_text);
        posterTitle = (TextView) findViewById(R.id.tv_poster_title);
        TextView jdPrice = (TextView) findViewById(R.id.tv_poster_jdprice);
        TextView qhPrice = (TextView) findViewById(R.id.tv_poster_qhprice);
        TextView yhq = (TextView) findViewById(R.id.tv_yhq);
        SimpleDraweeView goodsImage = (SimpleDraweeView) findViewById(R.id.image_poster);
        qrImage = (ImageView) findViewById(R.id.img_qr);
        goodsImage.setImageURI(IMAGE_URL_PREFIX + goodsParam.getImageUrl());
        if (!TextUtils.isEmpty(goodsParam.getContent())) {
        }

        // When getIsSelf is 0, the title starts with a four-character placeholder that an
        // ImageSpan replaces with the badge image. Otherwise the name is appended to whatever text
        // the title already holds.
        if (goodsParam.getIsSelf() == 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.self_sale);
            ImageSpan imgSpan = new ImageSpan(this, bitmap);
            SpannableString spanString = new SpannableString("icon");
            spanString.setSpan(imgSpan, 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            posterTitle.setText(spanString);
        }

        posterTitle.append(goodsParam.getSkuName());
        posterTitle.setLines(2);
        posterTitle.setEllipsize(TextUtils.TruncateAt.END);
        posterTitle.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // Runs before each draw. When the text lays out to more than two lines, it is cut at
            // the end of the third line minus four characters and "..." is appended: if line three
            // ends at offset 60, the title keeps characters 0 to 56. The new text is laid out
            // again and checked on the next draw.
            @Override
            public boolean onPreDraw() {
                //获取该行在字符串的结束位置
                if (posterTitle.getLineCount() > 2) {
                    int lastLineIndex = posterTitle.getLayout().getLineEnd(2);
                    int calculateIndex = lastLineIndex - 4;
                    posterTitle.setText(TextUtils.concat(posterTitle.getText().subSequence(0, calculateIndex), "..."));
                }
                return true;
            }
        });

        // Started before the prices are filled, but the capture happens later on the UI thread,
        // after this method has returned.
        loadQrCode();

        LinearLayout llQh = (LinearLayout) findViewById(R.id.ll_qh);
        LinearLayout llJd = (LinearLayout) findViewById(R.id.ll_jd);
        // A non-zero coupon price shows the coupon row, with the list price as a secondary line.
        // With no coupon, the coupon row is hidden and the list price moves to its own row.
        if (goodsParam.getCouponPrice() != 0) {
            qhPrice.setText(formatPrice(goodsParam.getCouponPrice()) + "");
            jdPrice.setText("京东价 " + currencySymbol + formatPrice(goodsParam.getWlPrice()) + "\t商品价格以实际价格为准");
        } else {
            llQh.setVisibility(View.GONE);
            llJd.setVisibility(View.VISIBLE);
            jdPrice.setVisibility(View.GONE);
            TextView newJdPrice = (TextView) findViewById(R.id.tv_poster_newjdprice);
            newJdPrice.setText(formatPrice(goodsParam.getWlPrice()));

        }
        // The discount label is shown only for a positive discount; 10 gives the symbol followed
        // by "10.00 ".
        if (goodsParam.getDiscount() > 0) {
            yhq.setText("优惠券  " + currencySymbol + formatPrice(goodsParam.getDiscount()));
        } else {
            yhq.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only if write permission is already granted. Otherwise it starts the system
     * request and returns false at once; the result arrives later in onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {
        boolean isOk = false;
        //分享图片，需要有读写权限
        if (ContextCompat.checkSelfPermission(ShareGoodsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
        } else
            isOk = true;
        return isOk;
    }

    /**
     * Generates a 1000 by 1000 QR code for the product URL off the UI thread, and touches the
     * image view and poster only in the runnable posted back. savePoster runs after the QR image
     * is set. If generation returns null, the preview stays empty until the poster tab calls
     * savePoster.
     */
    private void loadQrCode() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                qrBitmap = QrCodeUtil.createQrCode(goodsParam.getUrl(), 1000, 1000, null);
                if (qrBitmap != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qrImage.setImageBitmap(qrBitmap);
                            savePoster();
                        }
                    });
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * The preview is always updated from a fresh capture, but the file is written only with
     * permission. posterPath is assigned before the write, so it is non-empty even if compress
     * fails, or if the poster is not laid out yet and there is no capture to write.
     */
    private void savePoster() {
        LinearLayout llContainer = (LinearLayout) findViewById(R.id.ll_poster_container);
        Bitmap bmp = captureView(llContainer);
        posterImage.setImageBitmap(bmp);
        if (checkStoragePermission()) {
            // Same folder as saveSkuImage. The file name is fixed, so each save overwrites the
            // previous poster.
            String posterFolder = ResourceLoader.getExternalStoragePath() + File.separator + "DCIM" + File.separator + "jd_union";
            posterPath = posterFolder + File.separator + "poster_temp.jpg";
            try {
                File file = new File(posterFolder);
                if (!file.exists()) {
                    file.mkdirs();
                }
                FileOutputStream out = new FileOutputStream(posterPath);
                if (bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    posterImage.setImageBitmap(bmp);
                }
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the link panel: image, a title with the same optional badge and cut as the poster
     * title, and price lines. The list price is written only when positive, leaving the layout
     * text otherwise, while a non-positive coupon price clears its line.
     */
    private void setupUrlContent() {
        goodsImage = (SimpleDraweeView) findViewById(R.id.imageGoods);
        goodsImage.setImageURI(IMAGE_URL_PREFIX + goodsParam.getImageUrl());

        if (goodsParam.getIsSelf() == 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.self_sale);
            ImageSpan imgSpan = new ImageSpan(this, bitmap);
            SpannableString spanString = new SpannableString("icon");
            spanString.setSpan(imgSpan, 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            urlTitle.setText(spanString);
        }
        urlTitle.append(goodsParam.getSkuName());
        urlTitle.setLines(2);
        urlTitle.setEllipsize(TextUtils.TruncateAt.END);

        urlTitle.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                //获取该行在字符串的结束位置
                if (urlTitle.getLineCount() > 2) {
                    // Same cut as the poster title: if the third line ends at offset 40, the title
                    // keeps 36 characters plus "...".
                    int lastLineEnd = urlTitle.getLayout().getLineEnd(2);
                    urlTitle.setText(TextUtils.concat(urlTitle.getText().subSequence(0, lastLineEnd - 4), "..."));
                }
                return true;
            }
        });

        if (goodsParam.getWlPrice() > 0) {
            jdPrice.setText("【京东价】" + formatPrice(goodsParam.getWlPrice()) + "元");
        }

        if (goodsParam.getCouponPrice() > 0) {
            qhPrice.setText("【券后价】" + formatPrice(goodsParam.getCouponPrice()) + "元");
        } else {
            qhPrice.setText("");
        }
    }

    /**
     * Order matters: the views must exist before parseIntent fills them, and the grid's click
     * handler reads goodsParam, which parseIntent sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_goods);
        initViews();
        parseIntent();
        setupShareGrid();
    }

    /**
     * Dismisses any dialog that is still showing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rulesDialog != null && rulesDialog.isShowing()) {
            rulesDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
    }

    /**
     * Shared by the three radio buttons. Each checked button clears the other two, whose callbacks
     * then arrive with isChecked false and are ignored, so only the checked branch does work. Each
     * branch sets shareMode, tracks the tab and shows the matching panel.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.rb_tw: {
                if (isChecked) {
                    shareMode = 0;
                    tracker.track("MJingFen_ShareImageText");
                    // selectedImageIndex here is the value from the last share tap, 0 before any
                    // tap, not the current state of the boxes.
                    if (selectedImageIndex >= 0)
                        tracker.track("MJingFen_PicChoose&" + selectedImageIndex);
                    twContent.setVisibility(View.VISIBLE);
                    urlContent.setVisibility(View.GONE);
                    posterImage.setVisibility(View.GONE);
                    twRadio.setChecked(true);
                    posterRadio.setChecked(false);
                    urlRadio.setChecked(false);
                }
            }
            break;
            case R.id.rb_poster: {
                if (isChecked) {
                    shareMode = 1;
                    tracker.track("MJingFen_QRCodePost");
                    // Selecting the poster tab recaptures the poster, so layout changes since the
                    // first capture are picked up, and storage permission is requested again if it
                    // is still missing.
                    savePoster();
                    twContent.setVisibility(View.GONE);
                    posterImage.setVisibility(View.VISIBLE);
                    urlContent.setVisibility(View.GONE);
                    twRadio.setChecked(false);
                    posterRadio.setChecked(true);
                    urlRadio.setChecked(false);
                }
            }
            break;
            case R.id.rb_url: {
                if (isChecked) {
                    shareMode = 2;
                    tracker.track("MJingFen_ShareUrl");
                    twContent.setVisibility(View.GONE);
                    posterImage.setVisibility(View.GONE);
                    urlContent.setVisibility(View.VISIBLE);
                    twRadio.setChecked(false);
                    posterRadio.setChecked(false);
                    urlRadio.setChecked(true);
                }
            }
            break;
        }
    }

    public void back(View view) {
        finish();
    }

    /**
     * The three callbacks only post codes 1, 2 and 3 to messageHandler, which moves the handling
     * onto the main thread.
     */
    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
        messageHandler.sendEmptyMessage(1);
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        throwable.printStackTrace();
        Message msg = new Message();
        msg.what = 3;
        msg.obj = throwable;
        // In image-text mode the error message is posted with a 2000 ms delay; other modes post it
        // at once.
        if (shareMode == 0) {
            messageHandler.sendMessageDelayed(msg, 2000);
        } else {
            messageHandler.sendMessage(msg);
        }

    }

    @Override
    public void onCancel(Platform platform, int action) {
        messageHandler.sendEmptyMessage(2);
    }

    /**
     * Only reports a denial of the storage request. A grant does not resume the share or the
     * poster save; those run again on the next tap or tab change.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_STORAGE && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(ShareGoodsActivity.this, "保存图片失败", Toast.LENGTH_SHORT).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows the rules dialog with the alert layout and sets none of its texts, so the layout's own
     * text is what the user sees. The dialog is kept in a field so that onDestroy can dismiss it.
     */
    public void showRule(View view) {
        tracker.track("MJingFen_Rules");
        rulesDialog = new Dialog(this);
        rulesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!this.isFinishing()) {
            rulesDialog.show();
        }

        Window dialogWindow = rulesDialog.getWindow();
        dialogWindow.setContentView(R.layout.layout_alert_dialog);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button confirmBtn = (Button) dialogWindow.findViewById(R.id.bt_confirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rulesDialog.dismiss();
            }
        });
    }

    /**
     * Analytics hook passed to start. Each call gives an event name, and some names have an image
     * index appended after "&".
     */
    public interface EventTracker {
        void track(String event);
    }
}
