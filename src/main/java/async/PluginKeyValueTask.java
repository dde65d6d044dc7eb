/*
 * Calls PluginHost.invokeKeyValue with the stored pair as a Callable for an executor, and returns
 * null when the call throws any Throwable.
 */
package async;

import com.galnotor.live.plugin.PluginHost;

import java.util.concurrent.Callable;

public final class PluginKeyValueTask implements Callable<String> {
    public final String key;

    public final String value;

    public PluginKeyValueTask(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String call() {
        String result = null;
        try {
            result = PluginHost.invokeKeyValue(key, value);
        } catch (Throwable ignore) {
        }
        return result;
    }
}
