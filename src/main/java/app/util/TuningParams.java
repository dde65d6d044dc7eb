package app.util;

/**
 * Mutable tuning defaults; timeoutMs is milliseconds, so 6900 is 6.9 seconds.
 */
public final class TuningParams {
    public DeliveryStandard standard = DeliveryStandard.CA;
    public int frequency = 474;
    public int symbolRate = 858;
    public int modulation = 8;
    public int timeoutMs = 6900;
}
