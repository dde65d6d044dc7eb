/*
 * Stand-in for the device's media decoders behind android.media.MediaPlayer (the decode engine
 * MsPlay drives). Robolectric's ShadowMediaPlayer only plays data sources it was told about; this
 * shadow tells it on every setDataSource: when the source's server answers (HTTP status below 400,
 * or a TCP connect for other schemes with a host and port; only loopback hosts are tried, any other
 * counts as not answering) the source prepares as a live stream
 * (no duration) and reports its first rendered frame once; otherwise setDataSource fails with an
 * IOException, as a real open of a dead source does. Nothing is decoded. Like the platform's HLS
 * player, an HLS master playlist's own declarations become the tracks and the video size: the
 * first variant's RESOLUTION and CODECS, and its EXT-X-MEDIA audio and subtitle renditions, which
 * can be listed, selected and deselected. Other sources have no tracks and no size.
 */
package stubs.media;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {

    private static final int PROBE_TIMEOUT_MS = 3000;
    /** Most of a playlist the probe reads. */
    private static final int PROBE_BODY_MAX = 256 * 1024;
    /** Playback offset of the first rendered frame. */
    private static final int FIRST_FRAME_MS = 1;
    /** A live stream has no end; the stand-in keeps playing this long before completing. */
    private static final int LIVE_SPAN_MS = 24 * 60 * 60 * 1000;
    private static final Pattern ATTR = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    /** Tracks of the current source, in getTrackInfo order. */
    private final List<MediaPlayer.TrackInfo> tracks = new ArrayList<>();
    private int selectedAudio = -1;
    private int selectedSubtitle = -1;
    private int width;
    private int height;
    private MediaPlayer.OnVideoSizeChangedListener sizeListener;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        describe(DataSource.toDataSource(path), path, null);
        super.setDataSource(path);
    }

    @Implementation
    protected void setDataSource(String uri, Map<String, String> headers) throws IOException {
        describe(DataSource.toDataSource(uri, headers), uri, headers);
        super.setDataSource(uri, headers);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException {
        describe(DataSource.toDataSource(context, uri, headers),
                uri == null ? null : uri.toString(), headers);
        super.setDataSource(context, uri, headers);
    }

    @Implementation
    protected void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
        sizeListener = l;
    }

    /** Registers media info for a source whose server answers, an IOException otherwise. */
    private void describe(DataSource ds, String url, Map<String, String> headers) {
        tracks.clear();
        selectedAudio = -1;
        selectedSubtitle = -1;
        width = 0;
        height = 0;
        String[] body = new String[1];
        if (!answers(url, headers, body)) {
            addException(ds, new IOException("source does not answer: " + url));
            return;
        }
        if (body[0] != null && body[0].startsWith("#EXTM3U")) readPlaylist(body[0]);
        MediaInfo info = new MediaInfo(-1, 0);
        final boolean[] sent = new boolean[1];
        info.scheduleEventAtOffset(FIRST_FRAME_MS, new MediaEvent() {
            @Override
            public void run(MediaPlayer mp, ShadowMediaPlayer smp) {
                if (sent[0]) return;
                sent[0] = true;
                if (width > 0 && height > 0 && sizeListener != null) {
                    sizeListener.onVideoSizeChanged(mp, width, height);
                }
                smp.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
        });
        info.scheduleEventAtOffset(LIVE_SPAN_MS, new MediaEvent() {
            @Override
            public void run(MediaPlayer mp, ShadowMediaPlayer smp) {
                // The end of the span; completion follows.
            }
        });
        addMediaInfo(ds, info);
    }

    /**
     * The first variant gives the video track (its CODECS and RESOLUTION); EXT-X-MEDIA entries
     * give the audio and subtitle tracks. A variant with an audio codec and no audio renditions
     * has one unnamed audio track.
     */
    private void readPlaylist(String text) {
        String codecs = null;
        String resolution = null;
        List<Map<String, String>> media = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:") && codecs == null && resolution == null) {
                Map<String, String> a = attrs(line.substring(18));
                codecs = a.containsKey("CODECS") ? a.get("CODECS") : "";
                resolution = a.get("RESOLUTION");
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                media.add(attrs(line.substring(13)));
            }
        }
        String videoMime = "";
        String audioMime = "";
        if (codecs != null) {
            for (String c : codecs.split(",")) {
                String m = codecMime(c.trim());
                if (m.startsWith("video/") && videoMime.isEmpty()) videoMime = m;
                if (m.startsWith("audio/") && audioMime.isEmpty()) audioMime = m;
            }
        }
        if (resolution != null && resolution.matches("\\d+x\\d+")) {
            String[] wh = resolution.split("x");
            width = Integer.parseInt(wh[0]);
            height = Integer.parseInt(wh[1]);
        }
        if (!videoMime.isEmpty() || width > 0) {
            MediaFormat f = new MediaFormat();
            f.setString(MediaFormat.KEY_MIME, videoMime);
            if (width > 0) {
                f.setInteger(MediaFormat.KEY_WIDTH, width);
                f.setInteger(MediaFormat.KEY_HEIGHT, height);
            }
            tracks.add(track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, f));
        }
        boolean audioRendition = false;
        for (Map<String, String> a : media) {
            String type = a.get("TYPE");
            boolean isDefault = "YES".equals(a.get("DEFAULT"));
            MediaFormat f = new MediaFormat();
            if (a.containsKey("LANGUAGE")) f.setString(MediaFormat.KEY_LANGUAGE, a.get("LANGUAGE"));
            if ("AUDIO".equals(type)) {
                audioRendition = true;
                f.setString(MediaFormat.KEY_MIME, audioMime);
                tracks.add(track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, f));
                if (selectedAudio < 0 || isDefault) selectedAudio = tracks.size() - 1;
            } else if ("SUBTITLES".equals(type)) {
                // HLS subtitle renditions are WebVTT.
                f.setString(MediaFormat.KEY_MIME, "text/vtt");
                tracks.add(track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, f));
                if (isDefault && "YES".equals(a.get("AUTOSELECT"))) {
                    selectedSubtitle = tracks.size() - 1;
                }
            }
        }
        if (!audioRendition && !audioMime.isEmpty()) {
            MediaFormat f = new MediaFormat();
            f.setString(MediaFormat.KEY_MIME, audioMime);
            tracks.add(track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, f));
            selectedAudio = tracks.size() - 1;
        }
    }

    private static Map<String, String> attrs(String list) {
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = ATTR.matcher(list);
        while (m.find()) {
            String v = m.group(2);
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                v = v.substring(1, v.length() - 1);
            }
            out.put(m.group(1), v);
        }
        return out;
    }

    /** RFC 6381 codec tags to the MIME types the platform reports; "" when not known. */
    private static String codecMime(String codec) {
        String c = codec.toLowerCase(Locale.US);
        if (c.startsWith("avc1") || c.startsWith("avc3")) return "video/avc";
        if (c.startsWith("hvc1") || c.startsWith("hev1")) return "video/hevc";
        if (c.startsWith("av01")) return "video/av01";
        if (c.startsWith("vp09") || c.equals("vp9")) return "video/x-vnd.on2.vp9";
        if (c.startsWith("mp4a")) return "audio/mp4a-latm";
        if (c.equals("ac-3")) return "audio/ac3";
        if (c.equals("ec-3")) return "audio/eac3";
        if (c.equals("opus")) return "audio/opus";
        return "";
    }

    private static MediaPlayer.TrackInfo track(int type, MediaFormat format) {
        return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                ClassParameter.from(int.class, type),
                ClassParameter.from(MediaFormat.class, format));
    }

    private void checkPrepared(String method) {
        if (!isPrepared()) {
            throw new IllegalStateException(method + " called before the player is prepared");
        }
    }

    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        checkPrepared("getTrackInfo");
        return tracks.toArray(new MediaPlayer.TrackInfo[0]);
    }

    @Implementation
    protected int getSelectedTrack(int trackType) {
        checkPrepared("getSelectedTrack");
        if (trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) return selectedAudio;
        if (selectedSubtitle >= 0 && tracks.get(selectedSubtitle).getTrackType() == trackType) {
            return selectedSubtitle;
        }
        if (trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).getTrackType() == trackType) return i;
            }
        }
        return -1;
    }

    @Implementation
    protected void selectTrack(int index) {
        checkPrepared("selectTrack");
        if (index < 0 || index >= tracks.size()) {
            throw new IllegalArgumentException("no track " + index);
        }
        int type = tracks.get(index).getTrackType();
        if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
            selectedAudio = index;
        } else if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE
                || type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
            selectedSubtitle = index;
        }
    }

    /** Only a subtitle track can be deselected, as on the platform. */
    @Implementation
    protected void deselectTrack(int index) {
        checkPrepared("deselectTrack");
        if (index < 0 || index >= tracks.size()) {
            throw new IllegalArgumentException("no track " + index);
        }
        int type = tracks.get(index).getTrackType();
        if (type != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE
                && type != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
            throw new IllegalStateException("only a subtitle track can be deselected");
        }
        if (selectedSubtitle == index) selectedSubtitle = -1;
    }

    @Implementation
    protected int getVideoWidth() {
        return isPrepared() ? width : 0;
    }

    @Implementation
    protected int getVideoHeight() {
        return isPrepared() ? height : 0;
    }

    /** body[0] gets the start of an HTTP response body. */
    private static boolean answers(String url, Map<String, String> headers, String[] body) {
        if (url == null || url.isEmpty()) return false;
        try {
            Uri u = Uri.parse(url);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.US);
            // Only this machine is reached: any other host counts as not answering, unresolved.
            if (!isLoopback(u.getHost())) return false;
            if ("http".equals(scheme) || "https".equals(scheme)) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                try {
                    c.setConnectTimeout(PROBE_TIMEOUT_MS);
                    c.setInstanceFollowRedirects(false);
                    c.setReadTimeout(PROBE_TIMEOUT_MS);
                    if (headers != null) {
                        for (Map.Entry<String, String> e : headers.entrySet()) {
                            c.setRequestProperty(e.getKey(), e.getValue());
                        }
                    }
                    int code = c.getResponseCode();
                    if (code < 200 || code >= 400) return false;
                    body[0] = readHead(c.getInputStream());
                    return true;
                } finally {
                    c.disconnect();
                }
            }
            if (u.getHost() != null && u.getPort() > 0) {
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(u.getHost(), u.getPort()), PROBE_TIMEOUT_MS);
                    return true;
                } finally {
                    s.close();
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /** A literal loopback address (127.x.x.x or ::1); names are not looked up. */
    private static boolean isLoopback(String host) {
        if (host == null) return false;
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        return host.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") || "::1".equals(host)
                || "0:0:0:0:0:0:0:1".equals(host);
    }

    /** Reads up to PROBE_BODY_MAX bytes of a playlist; a stall ends the read, not the probe. */
    private static String readHead(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            int n;
            while (out.size() < PROBE_BODY_MAX && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // Only a playlist is read on; media bytes are not needed.
                if (out.size() >= 7 && !out.toString("UTF-8").startsWith("#EXTM3U")) break;
            }
        } catch (IOException ignored) {
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
