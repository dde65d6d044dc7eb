/*
 * Stand-in for loading the native library libaliiptv in com.galnotor.live.util.SoRelease.load:
 * Robolectric gives no nativeLibraryDir and the library can't be had; its functions are the
 * natives of ShadowPcdn. The optional libtvcore is not stood in for and stays absent.
 */
package stubs.pcdn;

import android.content.Context;
import android.text.TextUtils;

import com.galnotor.live.util.SoRelease;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoRelease.class)
public class ShadowSoRelease {

    @Implementation
    protected static synchronized void load(Context context, String libEntryName) {
        if (context == null || TextUtils.isEmpty(libEntryName)) {
            throw new UnsatisfiedLinkError("SoRelease: bad args");
        }
        if (SoRelease.isLoaded(libEntryName)) {
            return;
        }
        // Same name forms as SoRelease.file: "aliiptv", "libaliiptv", "libaliiptv.so".
        String n = libEntryName;
        if (n.startsWith("lib")) n = n.substring(3);
        if (n.endsWith(".so")) n = n.substring(0, n.length() - 3);
        if (!"aliiptv".equals(n)) {
            throw new UnsatisfiedLinkError("SoRelease: no lib" + n + ".so in nativeLibraryDir");
        }
        SoRelease.markLoaded(libEntryName);
    }
}
