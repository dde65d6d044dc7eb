/*
 * Keeps one SimpleDateFormat per thread, because SimpleDateFormat instances are not safe to share
 * across threads.
 */
package app.epg;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class TimeFormatHolder extends ThreadLocal {

    public final int variant;

    /**
     * Variant 0 uses HH:mm in the device locale, variant 1 adds seconds and milliseconds, and any
     * other value gives HH:mm:ss. Both of the latter use Locale.US.
     */
    public final SimpleDateFormat createFormat() {
        switch (variant) {
            case 0:
                return new SimpleDateFormat("HH:mm", Locale.getDefault());

            case 1:
                return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

            default:
                return new SimpleDateFormat("HH:mm:ss", Locale.US);
        }
    }

    public TimeFormatHolder(int variant) {
        this.variant = variant;
    }

    /**
     * ThreadLocal calls this once per thread on its first get. Since the class is a raw
     * ThreadLocal, callers must cast the result.
     */
    @Override
    public final Object initialValue() {
        switch (variant) {
            case 0:
                return createFormat();

            case 1:
                return createFormat();

            default:
                return createFormat();
        }
    }

}
