// Stand-in for the social share SDK, which no registry serves here (see README).
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.friends.Wechat;

/**
 * Shares to the WeChat timeline through the WeChat app.
 */
public class WechatMoments extends Platform {

    public static final String NAME = "WechatMoments";

    public WechatMoments() {
        super(NAME, "com.tencent.mm");
    }

    @Override
    protected Throwable clientMissing() {
        return new Wechat.WechatClientNotExistException();
    }
}
