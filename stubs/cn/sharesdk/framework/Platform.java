// Stand-in for the social share SDK, which no registry serves here (see README).
package cn.sharesdk.framework;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

/**
 * A place to share to. share() hands the content to Android's share sheet, or straight to the
 * platform's client app when it has one, and reports the result to the listener.
 */
public class Platform {

    public static final int SHARE_WEBPAGE = 4;
    private static final int ACTION_SHARE = 9;

    private final String name;
    /**
     * Package of the client app that takes the share, or null for the share sheet.
     */
    private final String clientPackage;
    private PlatformActionListener listener;

    public Platform(String name, String clientPackage) {
        this.name = name;
        this.clientPackage = clientPackage;
    }

    public String getName() {
        return name;
    }

    public Context getContext() {
        return ShareSDK.getContext();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Single sign-on goes through the client app, which this stand-in never logs in to, so there
     * is nothing to switch.
     */
    public void SSOSetting(boolean disable) {
    }

    public void share(ShareParams params) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, params.title);
        String text = params.text == null ? "" : params.text;
        if (!TextUtils.isEmpty(params.url) && !text.contains(params.url)) {
            text = text.isEmpty() ? params.url : text + "\n" + params.url;
        }
        send.putExtra(Intent.EXTRA_TEXT, text);
        if (TextUtils.isEmpty(params.imagePath)) {
            send.setType("text/plain");
        } else {
            send.setType("image/jpeg");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(params.imagePath)));
        }
        if (clientPackage == null) {
            send = Intent.createChooser(send, null);
        } else if (getContext().getPackageManager().resolveActivity(send.setPackage(clientPackage), 0) == null) {
            if (listener != null) {
                listener.onError(this, ACTION_SHARE, clientMissing());
            }
            return;
        }
        send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(send);
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    /**
     * The error that a share reports when the client app is not installed.
     */
    protected Throwable clientMissing() {
        return new ActivityNotFoundException(clientPackage);
    }

    /**
     * What a share carries. The share sheet has no place for the title url, the remote image, the
     * site or the share type, so their setters keep nothing.
     */
    public static class ShareParams {
        private String title;
        private String text;
        private String imagePath;
        private String url;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageUrl(String imageUrl) {
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setSite(String site) {
        }

        public void setSiteUrl(String siteUrl) {
        }

        public void setShareType(int shareType) {
        }
    }
}
