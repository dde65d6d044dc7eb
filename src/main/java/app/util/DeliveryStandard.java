/*
 * Delivery standards, each with a display label and a short code; all three cable variants share
 * the code "c".
 */
package app.util;

public enum DeliveryStandard {
    T("DVB-T", "t"),
    T2("DVB-T2", "t2"),
    CA("C-A", "c"),
    CB("C-B", "c"),
    CC("C-C", "c");

    public final String label, code;

    DeliveryStandard(String label, String code) {
        this.label = label;
        this.code = code;
    }
}
