/*
 * Builds a share dialog that collects share fields through setters into a key/value map, then
 * shows a grid of every ShareSDK platform plus one extra "share as image" entry. Tapping an entry
 * reads the map into ShareParams and shares through the platform. Email instead copies the URL to
 * the clipboard, and the extra entry opens ShareImageActivity. Platform results come back through
 * the PlatformActionListener methods, which post codes 1, 2 or 3 to a handler that picks a toast.
 * setText must run before show, and setUrl, setSite and setSiteUrl must run before a tap, because
 * those values are read with toString.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.jd.union.ShareImageActivity;
import com.mob.tools.utils.R;
import com.mob.tools.utils.UIHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ShareDialog implements PlatformActionListener {

    /**
     * Map keys for the share fields stored in params. The DISABLESSO and COMMENT entries hold a
     * Boolean and a comment rather than share text.
     */
    public static String TITLE = "title";
    public static String TITLEURL = "title_url";
    public static String TEXT = "text";
    public static String URL = "url";
    public static String IMAGEURL = "image_url";
    public static String SITE = "site";
    public static String SITEURL = "site_url";
    public static String DISABLESSO = "disableSSO";
    public static String COMMENT= "comment";
    /**
     * Filled by the setters and read when an item is tapped, so setter calls made after show still
     * affect the share.
     */
    private HashMap<String, Object> params;

    /**
     * Static, so it is shared by all instances: dismiss and isShow act on whichever dialog show
     * built last. dismiss needs show to have run once, since this field is only assigned there.
     */
    private static Dialog dialog;
    private GridView gridView;
    private EditText etShare;

    private final Context context;

    private SimpleAdapter saImageItems;
    private PlatformActionListener callBack;

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile ShareDialog instance;
    private MyInterface myInterface;

    /**
     * Double-checked lazy singleton, kept while the same context and interface ask for it; a call
     * with others gets a new instance, so a finished activity is not reused.
     */
    public static ShareDialog getInstance(Context context,MyInterface myInterface) {
        if (instance == null || instance.context != context || instance.myInterface != myInterface) {
            synchronized (ShareDialog.class) {
                // Checked again under the lock so two threads that both passed the first check do
                // not each build an instance.
                if (instance == null || instance.context != context || instance.myInterface != myInterface) {
                    instance =new ShareDialog(context,myInterface);
                }
            }
        }
        return instance;
    }

    public ShareDialog(Context context, MyInterface myInterface) {
        this.context = context;
        this.myInterface = myInterface;
        this.params = new HashMap<>();
    }

    public void disableSSOWhenAuthorize() {
        params.put(DISABLESSO, true);
    }

    public void dismiss() {
        dialog.dismiss();
    }
    public boolean isShow() {
        // Before any show, no dialog exists, so this reports not showing.
        if (dialog == null) {
            return false;
        }
        return dialog.isShowing();
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // Code 2 makes the handler show the cancel toast.
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onComplete(Platform platform, int action,final HashMap<String, Object> result) {
        // Resolves the string resource "event_" plus the lower-cased platform name, for example
        // "event_wechat", and hands it to myInterface before the success toast.
        String s = context.getResources()
                .getString(R.getStringRes(context, "event_" + platform.getName().toLowerCase()));
        myInterface.getPlatformName(s);
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        throwable.printStackTrace();
        // The throwable travels as msg.obj so the handler can choose a message from its class
        // name.
        Message msg = new Message();
        msg.what = 3;
        msg.obj = throwable;
        handler.sendMessage(msg);
    }

    public void setCallback(PlatformActionListener callback) {
        // When set, this listener replaces ShareDialog at tap time, so none of this class's result
        // callbacks or toasts run.
        callBack = callback;
    }

    public void setCancelButtonOnClickListener(View.OnClickListener onClickListener) {}

    public void setComment(String comment) {
        params.put(COMMENT, comment);
    }

    public void setImageUrl(String str) {
        this.params.put(IMAGEURL, str);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        // gridView only exists after show, and show installs its own listener last, so this call
        // only takes effect after show and then replaces that listener.
        this.gridView.setOnItemClickListener(onItemClickListener);
    }

    public void setSite(String str) {
        this.params.put(SITE, str);
    }

    public void setSiteUrl(String str) {
        this.params.put(SITEURL, str);
    }

    public void setText(String str) {
        this.params.put(TEXT, str);
    }

    public void setTitle(String str) {
        this.params.put(TITLE, str);
    }

    public void setTitleUrl(String str) {
        this.params.put(TITLEURL, str);
    }

    public void setUrl(String str) {
        this.params.put(URL, str);
    }

    public void show() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The context is cast to Activity, so it must be one. The window is still filled in below
        // even when the activity is finishing and the dialog is not shown.
        if (!((Activity) this.context).isFinishing()) {
            dialog.show();
        }
        final Window window = dialog.getWindow();
        window.setContentView(com.jd.union.R.layout.share_dialog);
        this.gridView = (GridView) window.findViewById(com.jd.union.R.id.share_gridView);
        etShare = (EditText) window.findViewById(com.jd.union.R.id.et_share);
        // Needs TEXT to be present, otherwise toString fails. The cursor is then placed at the end
        // of the prefilled text.
        etShare.setText(params.get(TEXT).toString());
        etShare.setSelection(etShare.getText().length());
        etShare.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Copies every edit back into params, so a tap shares the edited text rather than
                // the original.
                if (params.containsKey(TEXT)) {
                    params.put(TEXT, charSequence.toString());
                }
            }
        });
        List items = new ArrayList<HashMap<String, Object>>();
        List platforms = new ArrayList<Platform>();
        for (Platform platform : ShareSDK.getPlatformList()) {
            platforms.add(platform);
        }
        // trailing null entry stands for the "share as image" item
        platforms.add(null);
        Iterator it = platforms.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Platform platform = (Platform) it.next();
            HashMap item = new HashMap<String, Object>();
            item.put("platform", platform);
            // The null entry uses the name "shareimage". A platform named "Wechat" gives the icon
            // name "ssdk_oks_classic_wechat" and the label name "ssdk_wechat".
            String name = platform != null ? platform.getName().toLowerCase() : "shareimage";
            int img_id = R.getBitmapRes(context, "ssdk_oks_classic_" + name);
            // Both branches store img_id, so an id that did not resolve (0 or below) also reaches
            // the adapter.
            if (img_id > 0) {
                item.put("ItemImage", img_id);
            } else {
                item.put("ItemImage", img_id);
            }
            int text_id = R.getStringRes(context, "ssdk_" + name);
            // A label resource that is not found leaves the grid label blank.
            if (text_id > 0) {
                item.put("ItemText", context.getResources().getString(text_id));
            } else {
                item.put("ItemText", "");
            }
            items.add(item);
        }
        // Binds each map's ItemImage to imageView1 and its ItemText to textView1 in the share_item
        // layout.
        this.saImageItems = new SimpleAdapter(context, items, com.jd.union.R.layout.share_item,
                new String[]{"ItemImage", "ItemText"}, new int[]{com.jd.union.R.id.imageView1, com.jd.union.R.id.textView1});
        this.gridView.setAdapter(saImageItems);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap item = (HashMap)parent.getItemAtPosition(position);
                Platform.ShareParams shareParams = new Platform.ShareParams();
                shareParams.setTitle((String) params.get(TITLE));
                shareParams.setTitleUrl((String) params.get(TITLEURL));
                shareParams.setText((String) params.get(TEXT));
                // The image URL is passed on only when it is non-empty; otherwise ShareParams
                // keeps its own default.
                if (!TextUtils.isEmpty((String) params.get(IMAGEURL))) {
                    shareParams.setImageUrl((String) params.get(IMAGEURL));
                }
                // These three values are read with toString, so setUrl, setSite and setSiteUrl
                // must have been called before the tap.
                shareParams.setUrl(params.get(URL).toString());
                shareParams.setSite(params.get(SITE).toString());
                shareParams.setSiteUrl(params.get(SITEURL).toString());
                Platform p = (Platform) item.get("platform");
                if (p != null) {
                    if (callBack != null) {
                        p.setPlatformActionListener(callBack);
                    } else {
                        // With no external callback, results come back to this class and end in
                        // the handler's toasts.
                        p.setPlatformActionListener(ShareDialog.this);
                    }
                    // The flag is unset until disableSSOWhenAuthorize is called.
                    if (Boolean.TRUE.equals(params.get(DISABLESSO))) {
                        p.SSOSetting((Boolean) params.get(DISABLESSO));
                    }

                    // Both WeChat targets are told to share as a web page rather than as plain
                    // text.
                    if (Wechat.NAME.equals(p.getName()) || WechatMoments.NAME.equals(p.getName())) {
                        shareParams.setShareType(Platform.SHARE_WEBPAGE);
                    }

                    // Email is not sent through the SDK. When the URL is non-empty it is copied to
                    // the clipboard, a "link copied" toast is shown, and the event is reported
                    // through myInterface.
                    if ("Email".equalsIgnoreCase(p.getName())) {
                        if (!TextUtils.isEmpty(params.get("url").toString())) {
                            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                            cm.setText(params.get("url").toString());
                            Toast.makeText(p.getContext(), "链接已复制", Toast.LENGTH_LONG).show();
                            String str = context.getResources()
                                    .getString(R.getStringRes(context, "event_" + p.getName().toLowerCase()));
                            myInterface.getPlatformName(str);
                        }
                    } else {
                        p.share(shareParams);
                    }
                } else {
                    // A null platform means the "share as image" entry. It reports the "event_qr"
                    // string and passes the title, title URL, image URL, text and URL to
                    // ShareImageActivity.
                    String str = context.getResources()
                            .getString(R.getStringRes(context, "event_qr"));
                    myInterface.getPlatformName(str);

                    ShareImageActivity.startWithShareInfo(context, (String) params.get(TITLE),
                            (String) params.get(TITLEURL),
                            (String) params.get(IMAGEURL),(String) params.get(TEXT),
                            (String) params.get(URL));
                }
                // Runs after every branch, so the dialog closes on any tap, including the Email
                // copy.
                dialog.dismiss();
            }
        });
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the instance. Code 1 means complete, 2 cancelled and 3 error.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://完成
                    // The success toast is shown only when the "ssdk_oks_share_completed" resource
                    // exists.
                    int share_completed = R.getStringRes(context, "ssdk_oks_share_completed");
                    if (share_completed > 0) {
                        toast(context.getString(share_completed));
                    }
                    break;
                case 2://取消
                    toast("ssdk_oks_share_canceled");
                    break;
                case 3: {//错误
                    // Chooses a resource name from the exception's simple class name. For example,
                    // QQClientNotExistException maps to "ssdk_qq_client_inavailable", and any
                    // class not listed maps to "ssdk_oks_share_failed".
                    String className = msg.obj.getClass().getSimpleName();
                    if ("WechatClientNotExistException".equals(className)
                            || "WechatTimelineNotSupportedException".equals(className)
                            || "WechatFavoriteNotSupportedException".equals(className)) {
                        toast("ssdk_wechat_client_inavailable");
                    } else if ("GooglePlusClientNotExistException".equals(className)) {
                        toast("ssdk_google_plus_client_inavailable");
                    } else if ("QQClientNotExistException".equals(className)) {
                        toast("ssdk_qq_client_inavailable");
                    } else if ("YixinClientNotExistException".equals(className)
                            || "YixinTimelineNotSupportedException".equals(className)) {
                        toast("ssdk_yixin_client_inavailable");
                    } else if ("KakaoTalkClientNotExistException".equals(className)) {
                        toast("ssdk_kakaotalk_client_inavailable");
                    } else if ("KakaoStoryClientNotExistException".equals(className)) {
                        toast("ssdk_kakaostory_client_inavailable");
                    } else if ("WhatsAppClientNotExistException".equals(className)) {
                        toast("ssdk_whatsapp_client_inavailable");
                    } else if ("FacebookMessengerClientNotExistException".equals(className)) {
                        toast("ssdk_facebookmessenger_client_inavailable");
                    } else {
                        toast("ssdk_oks_share_failed");
                    }
                }
                break;
            }
        }
    };

    private void toast(final String resOrName) {
        // Posted through UIHandler so the toast is shown from its handler callback rather than
        // directly from the caller's thread.
        UIHandler.sendEmptyMessage(0, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // resOrName may be a resource name or literal text: a name that resolves shows the
                // resource, otherwise the string itself is shown. Case 1 passes already resolved
                // text, which is therefore usually shown as it is.
                int resId = R.getStringRes(context, resOrName);
                if (resId > 0) {
                    Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, resOrName, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }

    /**
     * Receives the localized event string for the platform or action the user picked.
     */
    public interface MyInterface{
        void getPlatformName(String platformName);
    }
}
