/*
 * Models one channel parsed from JSON, with an ordered list of stream URLs, and decides whether
 * the channel belongs to a category. fromJson reads each field with defaults for missing keys,
 * puts the p2p URL at the front of the URL list, then hands the finished channel to PluginHost.
 * matchesCategory uses source, or ChannelGuard when source is unset, to choose between exact-id
 * and bit-mask matching.
 */
package model;

import app.tasks.ChannelGuard;

import com.galnotor.live.plugin.PluginHost;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Channel {
    public long channelId;
    public String channelName = "";
    public String englishName = "";
    public String pinyin = "";
    public long channelCode;
    public String logo = "";
    public int level;
    public long categoryBits;

    /** 0 external, 1 built-in; any other value: decided by the channel id. */
    public int source = -1;
    public String epgId = "";
    public String catchupId = "";
    public String timeshiftId = "";
    public long regionId;
    public String area = "";

    public String groupName = "";
    public String countryCode = "";
    /**
     * Holds non-empty trimmed URL strings in order. fromJson puts the p2p URL first when it is not
     * already in the list.
     */
    public final ArrayList urls = new ArrayList();
    public int sourceType;
    public String p2pUrl = "";
    public boolean hidden;

    /**
     * categoryId 0 matches every channel. Any source other than 0 or 1 lets ChannelGuard
     * choose the mode per channel.
     */
    public final boolean matchesCategory(long categoryId) {
        if (categoryId == 0L) {
            return true;
        }
        // 0: exact category match only, 1: match by category bit mask
        int mode = source;
        if (mode != 0 && mode != 1) {
            mode = !ChannelGuard.isExternalChannel(channelId) ? 1 : 0;
        }
        // An external group matches only in exact mode, comparing the whole categoryBits value
        // with the id.
        if (ChannelGuard.isExternalGroup(categoryId)) {
            return mode == 0 && categoryBits == categoryId;
        }
        if (mode != 1) {
            return false;
        }
        // Only ids 1 to 62 can use the mask (0 returned true above), so the shift never reaches
        // the sign bit. Example: id 3 tests bit value 8 in categoryBits.
        return categoryId >= 0L && categoryId <= 62L && (1L << (int) categoryId & categoryBits) != 0;
    }

    public static Channel fromJson(JSONObject object) {
        Channel channel = new Channel();
        channel.channelId = object.optLong("id");
        channel.channelName = object.optString("name");
        channel.englishName = object.optString("en_name");
        channel.pinyin = object.optString("pinyin");
        channel.channelCode = object.optLong("channel_code");
        channel.logo = object.optString("logo");
        channel.level = object.optInt("level");
        channel.categoryBits = object.optLong("category_bits");
        channel.epgId = object.optString("epg_id");
        // back_id is read only when catchup_id is missing or empty.
        String catchup = object.optString("catchup_id");
        if (catchup.isEmpty()) {
            catchup = object.optString("back_id");
        }
        channel.catchupId = catchup;
        channel.timeshiftId = object.optString("timeshift_id");
        channel.regionId = object.optLong("region_id");
        channel.area = object.optString("area", "").trim();

        JSONArray objUrls = object.optJSONArray("urls");
        ArrayList urls = channel.urls;
        if (objUrls != null) {
            for (int i = 0; i < objUrls.length(); ++i) {
                String url = objUrls.optString(i, "").trim();
                if (!url.isEmpty()) {
                    urls.add(url);
                }
            }
        }
        String p2pUrl = object.optString("p2p_url", "").trim();

        if (!p2pUrl.isEmpty() && !urls.contains(p2pUrl)) {
            urls.add(0, p2pUrl);
        }
        // Runs after every field and URL is set, so PluginHost receives the completed channel.
        PluginHost.onChannelParsed(channel);
        return channel;
    }
}
