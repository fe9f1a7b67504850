/*
 * Hosts the home site in a WebView and bridges it to native features. onPostCreate configures the
 * view through initWebView and then loads HOME_URL, and the clients installed there send
 * navigation, uploads, downloads and errors back into this activity. Links whose scheme starts
 * with junion become native share dialogs, product sharing or the app QR screen. A
 * lianmengAppParameter query value on a starting page drives the header title and share button
 * through the shared appParameter field. File pickers keep their WebView callback in a field until
 * onActivityResult answers it, and a load error swaps the whole content for a retry view that
 * reloadPage swaps back.
 */
package com.jd.union;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.ShareDialog;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jd.union.base.BaseActivity;
import com.jd.union.entity.JavaObject;
import com.jd.union.entity.UnionAppParameter;

import java.io.File;
import java.util.Date;

public class MainActivity extends BaseActivity {

    /**
     * Loaded first; its host decides which http links stay inside the WebView, and it is also the
     * site URL given to shares.
     */
    private static final String HOME_URL = "https://lmapp.jd.com";

    private static final String JUNION_SCHEME = "junion";

    /**
     * Pending callback from the older openFileChooser path; chooseFile sets it, and
     * onActivityResult answers it once and then clears it.
     */
    public ValueCallback<Uri> uploadMessage;

    /**
     * Pending callback from onShowFileChooser; chooseImages sets it, and onActivityResult always
     * answers it with an array, possibly empty.
     */
    public ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * Request codes that let onActivityResult tell which callback field a picker result belongs
     * to.
     */
    public final static int REQUEST_FILE_CHOOSER = 1;

    public final static int REQUEST_IMAGE_CHOOSER = 2;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private RelativeLayout rootLayout;
    private WebView webView;
    /**
     * Set by onReceivedError and cleared before each load or reload; while it is true, back
     * navigation inside the WebView is refused.
     */
    private boolean pageError;
    private View errorView;
    private RelativeLayout headLayout;
    private Button shareButton;
    private String shareId;
    private ImageButton backButton;
    private TextView titleView;
    private UnionAppParameter appParameter;
    private ProgressDialog progressDialog;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; the starting value of
     * 0 makes the first press always show it.
     */
    private long lastBackTime = 0;

    /**
     * ShareDialog needs a listener, and the platform name it reports is ignored here.
     */
    private ShareDialog.MyInterface emptyShareListener = new ShareDialog.MyInterface() {
        @Override
        public void getPlatformName(String s) {
        }
    };

    /**
     * Keeps the single-Uri callback and opens a system chooser for openable content of type
     * image/jpg; the result returns through onActivityResult under REQUEST_FILE_CHOOSER.
     */
    private void chooseFile(ValueCallback<Uri> uriCallBack) {
        uploadMessage = uriCallBack;
        Intent i = new Intent();
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/jpg"); // 设置选择图片
        MainActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), MainActivity.REQUEST_FILE_CHOOSER);
    }

    /**
     * Fills a new ShareDialog and shows it. An empty title falls back to the app name, the image
     * is set only when a URL is given, and targetUrl serves as both the title link and the shared
     * link.
     */
    private void showShareDialog(String title, String content, String imageUrl, String targetUrl) {
        String name = getString(R.string.app_name);

        ShareDialog dlg = new ShareDialog(this, emptyShareListener);

        dlg.disableSSOWhenAuthorize();
        if (TextUtils.isEmpty(title)) {
            title = name;
        }

        dlg.setTitle(title);
        dlg.setTitleUrl(targetUrl);
        dlg.setText(content);
        if (!TextUtils.isEmpty(imageUrl)) {
            dlg.setImageUrl(imageUrl);
        }
        dlg.setUrl(targetUrl);
        dlg.setSite(name);
        dlg.setSiteUrl(HOME_URL);

        if (dlg.isShow()) {
            dlg.dismiss();
        }

        dlg.show();
    }

    /**
     * Dispatches a junion link on its act query value. True tells shouldOverrideUrlLoading that
     * the link was handled natively; false, for any other or missing act, lets the WebView load it
     * as usual. For example, act=share with title, content, imageurl, url and id opens the share
     * dialog and stores id in shareId.
     */
    private boolean handleJunionUrl(Uri uri) {
        String queryAct = uri.getQueryParameter("act");

        // The json query value is passed on unparsed, and ShareGoodsActivity reports its events
        // back through shareCallback.
        if ("productShare".equals(queryAct)) {
            String json = uri.getQueryParameter("json");
            ShareGoodsActivity.start(this, getString(R.string.app_name), HOME_URL, json, shareCallback);
            return true;
        } else if ("share".equals(queryAct)) {
            String title = uri.getQueryParameter("title");
            String description = uri.getQueryParameter("content");
            String imageUrl = uri.getQueryParameter("imageurl");
            String url = uri.getQueryParameter("url");
            shareId = uri.getQueryParameter("id");
            showShareDialog(title, description, imageUrl, url);
            return true;
        } else if ("qrcode".equals(queryAct)) {
            ShareAppActivity.start(this);
            return true;
        } else {
            return false;
        }
    }

    private void ignoreUri(Uri uri) {
    }

    /**
     * Same picker as chooseFile, but for the array callback; it is wrapped in an ACTION_CHOOSER
     * intent titled Image Chooser and answered under REQUEST_IMAGE_CHOOSER.
     */
    private void chooseImages(ValueCallback<Uri[]> uriCallBack) {
        this.uploadMessageAboveL = uriCallBack;
        Intent i = new Intent();
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/jpg"); // 设置选择图片
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CHOOSER);
        intent.putExtra(Intent.EXTRA_INTENT, i);
        intent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        this.startActivityForResult(intent, MainActivity.REQUEST_IMAGE_CHOOSER);
    }
    /**
     * Configures the WebView and installs its clients. It must run before the first loadUrl, which
     * onPostCreate ensures, and it relies on onCreate having already looked up the views the
     * callbacks touch.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        // Below KitKat, image loading starts off and onPageFinished turns it on, so images arrive
        // only after the page itself has finished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }

        // Appends a fixed suffix to the stock user agent, so every request carries it.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "-junion-app-android-2.0.0");
        webView.getSettings().setUseWideViewPort(true);

        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setLoadWithOverviewMode(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setDatabaseEnabled(true);
        webViewSettings.setSaveFormData(false);
        // The database and the app cache live under the app's private directories, in folders
        // named webview.
        webViewSettings.setDatabasePath(getApplicationContext().getDatabasePath("webview").getAbsolutePath());
        webViewSettings.setAppCacheEnabled(true);
        webViewSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath() + File.separator + "webview");
        webViewSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Pages can call methods of JavaObject under the global name JavaObject.
        webView.addJavascriptInterface(new JavaObject(this), "JavaObject");
        webView.setWebChromeClient(new WebChromeClient() {

            // These overloads are not overrides; older WebView versions call them by name. All
            // three ignore acceptType and capture.
            public void openFileChooser(ValueCallback<Uri> uriCallBack) {
                chooseFile(uriCallBack);
            }

            public void openFileChooser(ValueCallback<Uri> uriCallBack, String acceptType) {
                chooseFile(uriCallBack);
            }

            public void openFileChooser(ValueCallback<Uri> uriCallBack, String acceptType, String capture) {
                chooseFile(uriCallBack);
            }

            // Returning true means this activity now owns the callback and must answer it, which
            // onActivityResult does; fileChooserParams is not consulted.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uriCallBack,
                                             FileChooserParams fileChooserParams) {
                chooseImages(uriCallBack);
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Closes the loading dialog opened in onCreate once a load reaches 100 percent.
                if (newProgress >= 100) {
                    progressDialog.dismiss();
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Restores automatic image loading for the pre-KitKat case set in initWebView.
                if (webView != null && !webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }

                // Shows the page title only when the last parsed parameter has type 0 or more.
                // appParameter keeps its value from an earlier page when the current page has
                // none.
                if (appParameter != null && appParameter.getType() >= 0) {
                    titleView.setText(view.getTitle());
                    titleView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!TextUtils.isEmpty(url)) {
                    Uri uri = Uri.parse(url);
                    // The header depends only on this query value: present and non-empty shows the
                    // header and parses the JSON, while absent or empty hides it.
                    String appParams = uri.getQueryParameter("lianmengAppParameter");
                    if (appParams != null && !appParams.equals("")) {
                        headLayout.setVisibility(View.VISIBLE);
                        Gson gson = new Gson();
                        try {
                            // Malformed JSON yields a parameter with type -1, which falls into the
                            // hiding branch below.
                            appParameter = gson.fromJson(appParams, UnionAppParameter.class);
                        } catch (JsonSyntaxException e) {
                            Log.d("MainActivity", e.getMessage());
                            appParameter = new UnionAppParameter();
                            appParameter.setType(-1);
                        }
                        shareButton.setVisibility(View.VISIBLE);
                        // Type 0 puts the price in the label, so a price of 5 gives 分享赚¥5. Type 1
                        // uses the label without a price, and any other type hides both the button
                        // and the title.
                        if (appParameter != null && appParameter.getType() == 0) {
                            shareButton.setText("分享赚¥" + appParameter.getPrice());
                            shareButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The listener reads appParameter at click time, so it shares
                                    // whatever the field holds then, not necessarily what was
                                    // parsed here.
                                    showShareDialog(appParameter.getTitle(), appParameter.getContent(), appParameter.getImgurl(), appParameter.getUrl());
                                }
                            });
                        } else if (appParameter != null && appParameter.getType() == 1) {
                            shareButton.setText("分享赚");
                            shareButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showShareDialog(appParameter.getTitle(), appParameter.getContent(), appParameter.getImgurl(), appParameter.getUrl());
                                }
                            });
                        } else {
                            shareButton.setVisibility(View.GONE);
                            titleView.setVisibility(View.GONE);
                        }
                    } else {
                        headLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The error is marked before the content is replaced, so back navigation stays
                // blocked until reloadPage clears the flag.
                pageError = true;
                // The error layout is inflated once and reused for later errors.
                if (errorView == null) {
                    errorView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_network_err, null);
                    errorView.findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reloadPage();
                        }
                    });
                }
                // Replaces rootLayout, WebView included, as the activity content; rootLayout is
                // kept in a field so reloadPage can put it back.
                setContentView(errorView);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean result ;

                // Three cases: junion links go to handleJunionUrl, and http or https links to a
                // host other than HOME_URL's go to another app. Everything else, including pages
                // on the same host, takes the default, which lets the WebView load it.
                if (!TextUtils.isEmpty(url) && url.startsWith(JUNION_SCHEME)) {
                    Uri uri = Uri.parse(url);
                    result = handleJunionUrl(uri);
                } else if (!TextUtils.isEmpty(url) && url.startsWith("http")
                        && !Uri.parse(HOME_URL).getHost().equals(Uri.parse(url).getHost())) {
                    // Other sites open in the browser, so their pages never reach JavaObject.
                    viewInOtherApp(Uri.parse(url));
                    result = true;
                } else {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }
        });

        // The WebView never performs downloads itself; the download URL is handed to another app
        // to view.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri uri = Uri.parse(url);
                viewInOtherApp(uri);
            }
        });
    }

    /**
     * Hands the link to Android as ACTION_VIEW; with no app to view it, nothing opens.
     */
    private void viewInOtherApp(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes back in WebView history only when history exists and no error is showing. The returned
     * flag says whether it did, so callers can fall back to default back handling.
     */
    private boolean goBackIfPossible() {
        boolean result = false;
        if (webView.canGoBack()) {
            if (!pageError) {
                webView.goBack();
                result = true;
            }
        }
        return result;
    }

    /**
     * Delivers a picker result to whichever callback is pending, then clears that callback so it
     * is answered only once. A cancelled pick or missing data gives null to the single-Uri
     * callback and an empty array to the array callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_FILE_CHOOSER) {
            if (null != uploadMessage) {
                Uri result = null;
                if (intent != null && resultCode == RESULT_OK) {
                    result = intent.getData();
                }
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        } else if (requestCode == REQUEST_IMAGE_CHOOSER) {
            if (null != uploadMessageAboveL) {
                Uri result = null;
                if (intent != null && resultCode == RESULT_OK) {
                    result = intent.getData();
                }
                if (result != null) {
                    uploadMessageAboveL.onReceiveValue(new Uri[]{result});
                } else {
                    uploadMessageAboveL.onReceiveValue(new Uri[]{});
                }
                uploadMessageAboveL = null;
            }
        }
    }

    /**
     * Exiting takes two presses within 3 seconds. If a press at 10000 ms shows the hint, a second
     * press at 11500 ms differs by 1500 and exits, while one at 14000 ms differs by 4000 and shows
     * the hint again.
     */
    @Override
    public void onBackPressed() {
        Date date = new Date();
        long currentTime = date.getTime();
        if (currentTime - lastBackTime > 3 * 1000) {
            Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_LONG).show();
            lastBackTime = currentTime;
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Builds the layout and shows the loading dialog; the WebView itself is configured later, in
     * onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated by hand and kept in a field so the root can be restored after the error view
        // replaces it.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.main_activity, null);
        setContentView(rootLayout);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在加载...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        headLayout = (RelativeLayout) findViewById(R.id.head);
        headLayout.setVisibility(View.GONE);
        shareButton = (Button) findViewById(R.id.button_share);
        backButton = (ImageButton) findViewById(R.id.button_goback);
        titleView = (TextView) findViewById(R.id.tv_title);
        webView = (WebView)findViewById(R.id.webview);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackIfPossible();
            }
        });
    }

    /**
     * Back first walks WebView history; only when goBackIfPossible declines does the key go to
     * default handling and the double-press check in onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_BACK && goBackIfPossible())
                || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Settings and clients must be in place before HOME_URL is loaded.
        initWebView();
        pageError = false;
        webView.loadUrl(HOME_URL);
    }

    /**
     * Runs after onPostCreate at start and on every return to this screen; reloadPage acts only
     * while the error layout is showing.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadPage();
    }

    private void reloadPage() {
        // Acts only when a tv_retry view is found in the current content, which the error layout
        // from onReceivedError provides. It then restores rootLayout, clears the error flag and
        // reloads the current page.
        if (findViewById(R.id.tv_retry) != null && rootLayout != null && webView != null) {
            setContentView(rootLayout);
            pageError = false;
            webView.reload();
        }
    }

    /**
     * Forwards events from ShareGoodsActivity to the page's util.log function by running
     * JavaScript in the WebView; the event text goes into the script between single quotes.
     */
    private ShareGoodsActivity.EventTracker shareCallback = new ShareGoodsActivity.EventTracker() {
        @Override
        public void track(String s) {
            if (webView != null && !TextUtils.isEmpty(s)) {
                // A PicChoose event is split at & and its first two pieces become the two
                // arguments, so PicChoose&3 calls util.log('PicChoose','3'). Any other event
                // becomes the first argument, with an empty second.
                if (s.contains("PicChoose")) {
                    String[] strings = s.split("&");
                    webView.loadUrl("javascript:util.log('" + strings[0] + "','" + strings[1] + "')");
                } else {
                    webView.loadUrl("javascript:util.log('" + s + "','')");
                }
            }

        }
    };

}
