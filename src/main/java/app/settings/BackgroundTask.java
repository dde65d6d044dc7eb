/*
 * Runs one of three jobs, picked by the constructor through mode. Mode 0 finds the program after
 * the current one in the EPG cache and posts it as UiTask kind 11. Mode 1 fetches a VOD episode
 * list through PluginHost and posts it as UiTask kind 13. Mode 2 loads an icon, trims its
 * transparent margins, caches it and posts StartupTask kind 7. Each field holds a different type
 * in each mode, so the casts in run are only valid for the mode that set them.
 */
package app.settings;

import android.content.Context;
import android.graphics.Bitmap;

import app.epg.EpgCache;
import app.epg.Program;
import app.plugin.BitmapCache;
import app.tasks.StartupTask;
import com.galnotor.live.plugin.PluginHost;
import com.galnotor.live.ui.PlayerActivity;
import model.Channel;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 后台任务：节目单查找、点播选集拉取、图标加载。 */

@SuppressWarnings({"unchecked"})
public final class BackgroundTask implements Runnable {
    public final Object target;
    public final String siteKey;
    public final int requestId;
    public final Object context;
    public final Object key;
    public final int mode;
    // Mode 2: context is the Context, siteKey and requestId go to BitmapCache.load, key is the
    // cache key and target keeps the weak reference.
    public BackgroundTask(Context ctx, String key, int size, String url, WeakReference ref) {
        this.mode = 2;
        this.context = ctx; this.siteKey = key; this.requestId = size; this.key = url; this.target = ref;
    }

    // Mode 0: context holds the channel, key the current program and siteKey the EPG channel id.
    public BackgroundTask(PlayerActivity activity, Channel channel, String epgChannelId, Program now, int guid) {
        this.mode = 0;
        this.target = activity; this.context = channel; this.siteKey = epgChannelId; this.key = now; this.requestId = guid;
    }

    // Mode 1: context holds the VOD id and key the title.
    public BackgroundTask(PlayerActivity activity, String siteKey, String vodId, int requestId, String title) {
        this.mode = 1;
        this.target = activity; this.siteKey = siteKey; this.context = vodId; this.requestId = requestId; this.key = title;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                PlayerActivity activity = (PlayerActivity) target;
                Channel channel = (Channel) context;
                Program now = (Program) key;
                List<Program> list = (List<Program>) EpgCache.getChannelPrograms(channel.epgId,
                        channel.channelName, siteKey,
                        EpgCache.dayStart(now.end)).programs;
                Program hit = null;
                for (Program p : list) {
                    // The first program in list order wins if it starts after the current one and
                    // no earlier than 60 before its end. With the current program at 1000–4600, a
                    // start of 4540 matches and 4500 does not.
                    if (p.start > now.start && p.start >= now.end - 60) { hit = p; break; }
                }
                // This is posted even when no program matched, with hit null.
                activity.handler.post(new UiTask(this, hit, 11));
                return;
            }

            case 1: {
                try {
                    JSONObject req = new JSONObject();
                    req.put("site", siteKey);
                    req.put("id", (String) context);
                    String resp = PluginHost.request("GET", "api/v1/vod/info", req.toString(), "");
                    PlayerActivity activity = (PlayerActivity) target;
                    // The result is dropped if the activity's resultsRequestId has moved on since
                    // this request or the response is empty.
                    if (requestId != activity.resultsRequestId || resp.length() == 0) return;
                    JSONObject root = new JSONObject(resp);
                    if (root.optInt("code", 0) != 200) return;
                    JSONObject data = root.optJSONObject("data");
                    if (data == null) return;
                    JSONArray eps = data.optJSONArray("episodes");
                    if (eps == null || eps.length() == 0) return;
                    final java.util.ArrayList<String[]> list = new java.util.ArrayList<>();
                    for (int i = 0; i < eps.length(); i++) {
                        JSONObject e = eps.optJSONObject(i);
                        if (e == null) continue;
                        String name = e.optString("name", "");
                        String u = e.optString("url", "");
                        // The link is read from url, then play_url, then playUrl; an entry whose
                        // value lacks "://" is skipped.
                        if (u.length() == 0) u = e.optString("play_url", "");
                        if (u.length() == 0) u = e.optString("playUrl", "");
                        if (u.length() == 0 || u.indexOf("://") < 0) continue;
                        // A name-less entry is labelled by its JSON index, so index 2 gives 第3集
                        // even when earlier entries were skipped.
                        list.add(new String[] { name.length() == 0 ? ("第" + (i + 1) + "集") : name, u });
                    }
                    // A list with one episode or none is never posted.
                    if (list.size() > 1) {
                        activity.handler.post(new UiTask(this, list, 13));
                    }
                } catch (Throwable ignored) {}
                return;
            }

            default: break;
        }
        // 带透明通道的图标：只在内容区明显小于画布时裁掉透明边距
        Bitmap bmp = BitmapCache.load((Context) context, siteKey, requestId);
        if (bmp != null && bmp.hasAlpha()) {
            int w = bmp.getWidth(), h = bmp.getHeight();
            int[] px = new int[w * h];
            bmp.getPixels(px, 0, w, 0, 0, w, h);
            int minX = w, minY = h, maxX = -1, maxY = -1;
            for (int y = 0, p = 0; y < h; y++) {
                for (int x = 0; x < w; x++, p++) {
                    // A pixel counts as content when its alpha, the top byte of the ARGB int, is
                    // above 16.
                    if ((px[p] >>> 24) > 16) {
                        if (x < minX) minX = x; if (x > maxX) maxX = x;
                        if (y < minY) minY = y; if (y > maxY) maxY = y;
                    }
                }
            }
            // maxX stays -1 when every pixel is near-transparent, and then the bitmap is kept
            // whole.
            if (maxX >= 0) {
                int cw = maxX - minX + 1, ch = maxY - minY + 1;
                // 内容包围盒明显小于画布（<90%）才裁，否则视为图标本身
                if (cw * 10 < w * 9 || ch * 10 < h * 9) bmp = Bitmap.createBitmap(bmp, minX, minY, cw, ch);
            }
        }
        // The cache entry and the posted task both get the bitmap, cropped or not.
        if (bmp != null) { BitmapCache.cache.put((String) key, bmp); BitmapCache.handler.post(new StartupTask(this, bmp, 7)); }
    }
}
