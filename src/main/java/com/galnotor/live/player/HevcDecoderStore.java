package com.galnotor.live.player;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galnotor.live.pcdn.Pcdn;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.plugin.DebugFlags;

/**
 * Hardware HEVC decoder list (scanned once per process) and the decoder that last produced a
 * first frame, which is stored as the preferred one.
 */
public final class HevcDecoderStore {

    private static final String TAG = "HevcDecoderStore";
    private static final String PREFS = "ms_cfg";
    private static final String KEY_PREFERRED = "hevc_decoder";

    /** Hardware HEVC decoder names, platform hint first; null until the scan ran. */
    private static List<String> hwDecoders;
    private static boolean warming;

    private HevcDecoderStore() {
    }

    /** Starts the decoder scan on a background thread, once per process. */
    public static void warmAsync(Context context) {
        synchronized (HevcDecoderStore.class) {
            if (hwDecoders != null || warming) return;
            warming = true;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                scan();
            }
        }, "ms-hevc-scan");
        t.setDaemon(true);
        t.start();
    }

    /** Blocks until the scan has run (it runs here when warmAsync was never called). */
    public static boolean hasHevcDecoder() {
        return !scan().isEmpty();
    }

    private static synchronized List<String> scan() {
        if (hwDecoders != null) return hwDecoders;
        LinkedHashSet<String> names = new LinkedHashSet<>();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String hint = HevcDecoderStoreApi21.platformFormatHint();
                if (!TextUtils.isEmpty(hint)) names.add(hint);
                HevcDecoderStoreApi21.scanInto(names);
            }
            // The native OMX scan sees vendor decoders the platform list may hide.
            for (String name : Pcdn.omxScanDecoders()) {
                if (!TextUtils.isEmpty(name) && isHevcCodecName(name)
                        && !Media3CodecPick.softwareOnlyByName(name)
                        && !name.toLowerCase(Locale.US).contains(".secure")) {
                    names.add(name.trim());
                }
            }
        } catch (Throwable ignored) {
        }
        hwDecoders = new ArrayList<>(names);
        warming = false;
        Media3CodecPick.mergeHwCandidates("video/hevc", hwDecoders);
        return hwDecoders;
    }

    /** Adds info's name when it is a non-secure hardware HEVC decoder. */
    public static void considerFromApi21(MediaCodecInfo info, Set<String> out) {
        if (info == null || info.isEncoder()) return;
        String name = info.getName();
        if (TextUtils.isEmpty(name) || Media3CodecPick.softwareOnlyByName(name)
                || name.toLowerCase(Locale.US).contains(".secure")) {
            return;
        }
        String[] types = info.getSupportedTypes();
        if (types == null) return;
        for (String type : types) {
            if (isHevcMime(type)) {
                out.add(name);
                return;
            }
        }
    }

    /** True for the HEVC MIME spellings: video/hevc, video/h265, video/x-h265, hev1, hvc1. */
    public static boolean isHevcMime(String mime) {
        if (TextUtils.isEmpty(mime)) return false;
        String m = mime.toLowerCase(Locale.US);
        return m.contains("hevc") || m.contains("h265") || m.contains("hev1")
                || m.contains("hvc1");
    }

    /** True when a decoder name marks it as HEVC, e.g. "OMX.hisi.video.decoder.hevc". */
    public static boolean isHevcCodecName(String name) {
        if (TextUtils.isEmpty(name)) return false;
        String n = name.toLowerCase(Locale.US);
        return n.contains("hevc") || n.contains("h265") || n.contains(".265");
    }

    public static void savePreferred(Context context, String decoderName) {
        if (context == null || TextUtils.isEmpty(decoderName)) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_PREFERRED, decoderName).apply();
    }

    /** Returns "" when no decoder is stored. */
    public static String getPreferred(Context context) {
        if (context == null) return "";
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PREFERRED, "");
    }

    /** Writes the decoder chosen for a stream to the log when diagnostics are on. */
    public static void dumpSelected(String decoder, String mime, boolean ok) {
        if (DebugFlags.level <= 0) return;
        Log.i(TAG, "decoder=" + decoder + " mime=" + mime + " ok=" + ok);
    }
}
