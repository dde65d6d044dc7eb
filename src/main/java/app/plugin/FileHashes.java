package app.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex, for downloads, cache keys and stable ids.
 */
public abstract class FileHashes {
    public static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] bytes) {
        if (bytes == null) return "";
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /** MD5 of the bytes; "" for null or when MD5 is unavailable. */
    public static String md5Hex(byte[] data) {
        if (data == null) return "";
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Throwable t) {
            return "";
        }
    }

    /** MD5 of the UTF-8 bytes of the text; null counts as "". */
    public static String md5Of(String text) {
        try {
            return md5Hex((text == null ? "" : text).getBytes("UTF-8"));
        } catch (Throwable t) {
            return "";
        }
    }

    /** MD5 of a file's content; "" when it cannot be read. */
    public static String computeMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return toHex(md.digest());
        } catch (Throwable t) {
            return "";
        } finally {
            if (in != null) {
                try { in.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /** True for exactly 32 hex digits, in either case. */
    public static boolean isValidMd5(String value) {
        if (value == null || value.length() != 32) return false;
        for (int i = 0; i < 32; i++) {
            if (Character.digit(value.charAt(i), 16) < 0) return false;
        }
        return true;
    }
}
