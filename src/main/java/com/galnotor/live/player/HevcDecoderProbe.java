/*
 * Exposes the HEVC decoder availability check as a static call that delegates to HevcDecoderStore.
 */
package com.galnotor.live.player;

/** HEVC 解码器探测入口 */
public final class HevcDecoderProbe {

    private HevcDecoderProbe() {}

    public static boolean hasHevcDecoder() {
        return HevcDecoderStore.hasHevcDecoder();
    }
}
