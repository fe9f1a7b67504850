// Stand-in for the social share SDK, which no registry serves here (see README).
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Receives the result of a share.
 */
public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
