/*
 * Looks up one key through PluginHost.lookup as a Callable, and returns null if the lookup throws.
 */
package async;

import com.galnotor.live.plugin.PluginHost;

import java.util.concurrent.Callable;

public final class PluginLookupTask implements Callable<String> {
    public final String key;

    public PluginLookupTask(String key) { this.key = key; }

    @Override
    public String call() {
        String result = null;
        try {
            result = PluginHost.lookup(key);
        } catch (Throwable ignore) { }
        return result;
    }
}
