package com.galnotor.live.player;

import android.os.Build;

import java.util.Locale;

/** Detects HiSilicon set-top-box chips, whose decoders need longer to come back after a failure. */
public final class StbChip {

    private static Boolean hisi;

    private StbChip() {
    }

    /**
     * HiSilicon boxes report hardware "bigfish" or a board/platform name such as "hi3798mv100".
     * The answer is computed once.
     */
    public static synchronized boolean isHisiStb() {
        if (hisi == null) {
            String ids = (Build.HARDWARE + " " + Build.BOARD + " " + Build.DEVICE + " "
                    + Build.PRODUCT).toLowerCase(Locale.US);
            hisi = ids.contains("bigfish") || ids.contains("hisilicon")
                    || ids.matches("(?s).*\\bhi3\\d{3}.*");
        }
        return hisi;
    }
}
