/*
 * Runs PluginHost.invokeFourArg with the four stored strings, in constructor order, as a Callable
 * for an executor. A thrown Throwable yields null, the same value the caller gets for a null
 * return.
 */
package async;

import com.galnotor.live.plugin.PluginHost;

import java.util.concurrent.Callable;

public final class PluginFourArgTask implements Callable<String> {
    public final String first;

    public final String second;

    public final String third;

    public final String fourth;

    public PluginFourArgTask(String first, String second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public String call() {
        String result = null;
        try {
            result = PluginHost.invokeFourArg(first, second, third, fourth);
        } catch (Throwable ignore) {
        }
        return result;
    }
}
