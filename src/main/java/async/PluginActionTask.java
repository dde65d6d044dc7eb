/*
 * Wraps one PluginHost.callAction call as a Callable so it can run on an executor. Any Throwable
 * is swallowed and null is returned, so null covers both a failure and a null result.
 */
package async;

import com.galnotor.live.plugin.PluginHost;

import java.util.concurrent.Callable;

public final class PluginActionTask implements Callable<String> {
    public final String action;

    public final String payload;

    public final long timeoutMs;

    public PluginActionTask(String action, String payload, long timeoutMs) {
        this.action = action;
        this.payload = payload;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public String call() {
        String result = null;
        try {
            result = PluginHost.callAction(action, payload, timeoutMs);
        } catch (Throwable ignore) { }
        return result;
    }
}
