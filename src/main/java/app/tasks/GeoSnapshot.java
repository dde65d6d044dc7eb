package app.tasks;

import android.text.TextUtils;

/**
 * A snapshot of GeoLocator's location fields, saved to and read from geo.last.json.
 */
public final class GeoSnapshot {
    public String geo = "";
    public String country = "";
    public String countryCode = "";
    public String area = "";
    public String ip = "";

    /** True when every field is blank. */
    public boolean isEmpty() {
        return TextUtils.isEmpty(geo == null ? "" : geo.trim())
                && TextUtils.isEmpty(country == null ? "" : country.trim())
                && TextUtils.isEmpty(countryCode == null ? "" : countryCode.trim())
                && TextUtils.isEmpty(area == null ? "" : area.trim())
                && TextUtils.isEmpty(ip == null ? "" : ip.trim());
    }
}
