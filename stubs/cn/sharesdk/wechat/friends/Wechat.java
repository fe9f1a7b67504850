// Stand-in for the social share SDK, which no registry serves here (see README).
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

/**
 * Shares to a WeChat friend through the WeChat app.
 */
public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    public Wechat() {
        super(NAME, "com.tencent.mm");
    }

    @Override
    protected Throwable clientMissing() {
        return new WechatClientNotExistException();
    }

    public static class WechatClientNotExistException extends Exception {
    }
}
