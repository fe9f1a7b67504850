// Stand-in for the social share SDK, which no registry serves here (see README).
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

/**
 * Shares to a QQ friend through the QQ app.
 */
public class QQ extends Platform {

    public static final String NAME = "QQ";

    public QQ() {
        super(NAME, "com.tencent.mobileqq");
    }

    @Override
    protected Throwable clientMissing() {
        return new QQClientNotExistException();
    }

    public static class QQClientNotExistException extends Exception {
    }
}
