/*
 * Finds a bundled native library in the app's native library directory and loads it by absolute
 * path, keeping a process-wide record of loaded names so repeated requests are skipped. All public
 * methods synchronize on the class and share that record. The file lookup ignores the record,
 * while load() checks it before resolving and loading.
 */
package com.galnotor.live.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads bundled JNI libraries from the APK install directory ({@code nativeLibraryDir}).
 * Never calls {@link System#loadLibrary(String)} for app-shipped .so.
 */
public final class SoRelease {

    /**
     * Keys are the names exactly as callers pass them, not the normalized file name, so "foo" and
     * "libfoo.so" are recorded separately.
     */
    private static final Set<String> LOADED = new HashSet<>();

    private SoRelease() {
    }

    private static File apkNativeSo(Context context, String fileName) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            String nativeDir = info.nativeLibraryDir;
            if (TextUtils.isEmpty(nativeDir)) {
                return null;
            }
            File f = new File(nativeDir, fileName);
            // A zero-length file counts as absent, the same as a missing one.
            return f.isFile() && f.length() > 0 ? f : null;
        } catch (Throwable t) {
            // Any failure reading the directory becomes null, which file() turns into an
            // UnsatisfiedLinkError.
            return null;
        }
    }

    public static synchronized File file(Context context, String libEntryName) {
        if (context == null || TextUtils.isEmpty(libEntryName)) {
            throw new UnsatisfiedLinkError("SoRelease: bad args");
        }
        // Strips an optional "lib" prefix and ".so" suffix, then rebuilds the name, so "foo",
        // "libfoo" and "libfoo.so" all resolve to "libfoo.so".
        String n = libEntryName;
        if (n.startsWith("lib")) {
            n = n.substring(3);
        }
        if (n.endsWith(".so")) {
            n = n.substring(0, n.length() - 3);
        }
        String soName = "lib" + n + ".so";
        Context app = context.getApplicationContext();
        File so = apkNativeSo(app, soName);
        if (so != null) {
            return so;
        }
        throw new UnsatisfiedLinkError("SoRelease: no " + soName + " in nativeLibraryDir");
    }

    /**
     * Lets callers record a library loaded some other way so that load() skips it.
     */
    public static synchronized void markLoaded(String libEntryName) {
        if (libEntryName != null) {
            LOADED.add(libEntryName);
        }
    }

    public static synchronized boolean isLoaded(String libEntryName) {
        return libEntryName != null && LOADED.contains(libEntryName);
    }

    public static synchronized void load(Context context, String libEntryName) {
        if (context == null || TextUtils.isEmpty(libEntryName)) {
            throw new UnsatisfiedLinkError("SoRelease: bad args");
        }
        if (LOADED.contains(libEntryName)) {
            return;
        }
        File so = file(context, libEntryName);
        // If this throws, the name is not recorded below, so a later call tries again.
        System.load(so.getAbsolutePath());
        LOADED.add(libEntryName);
    }
}
