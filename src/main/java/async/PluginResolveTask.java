/*
 * Carries every argument of PluginHost.resolve so the resolve can run as a Callable on an
 * executor: the mode, the URL with its referer, user agent and cookie, and the start and end
 * offsets. call() returns the resolved string, or null when resolve throws.
 */
package async;

import com.galnotor.live.plugin.PluginHost;

import java.util.concurrent.Callable;

public final class PluginResolveTask implements Callable<String> {
    public final int mode;

    public final String url, referer, userAgent, cookie;

    public final long startOffset, endOffset;

    public PluginResolveTask(int mode, String url, String referer, String userAgent,
                             String cookie, long startOffset, long endOffset) {
        this.mode = mode;
        this.url = url;
        this.referer = referer;
        this.userAgent = userAgent;
        this.cookie = cookie;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    @Override
    public String call() {
        String result = null;
        try {
            result = PluginHost.resolve(mode, url, referer, userAgent, cookie,
                    startOffset, endOffset);
        } catch (Throwable ignore) { }
        return result;
    }
}
