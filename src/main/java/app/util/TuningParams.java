package app.util;

/**
 * Mutable scan defaults: the band from startMhz to endMhz in steps of stepMhz, and the symbol
 * rate in kS/s that DVB-C scans use.
 */
public final class TuningParams {
    public DeliveryStandard standard = DeliveryStandard.CA;
    public int startMhz = 474;
    public int endMhz = 858;
    public int stepMhz = 8;
    public int symbolRate = 6900;
}
