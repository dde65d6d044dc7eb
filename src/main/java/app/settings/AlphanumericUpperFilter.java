/*
 * Keeps only ASCII digits and letters, upper-casing the letters. The loop copies nothing until the
 * first character that must change, so input that is already valid costs no allocation.
 */
package app.settings;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 只保留数字和英文字母，并自动转大写。
 */

public final class AlphanumericUpperFilter implements InputFilter {
    @Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source == null) return null;
        // Stays null while every character so far is kept unchanged; returning null tells the
        // framework to accept the source as typed.
        StringBuilder sb = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            boolean valid = (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
            if (valid) {
                char u = Character.toUpperCase(c);
                if (sb != null) sb.append(u);
                else if (u != c) {
                    sb = new StringBuilder(end - start);
                    sb.append(source, start, i);
                    sb.append(u);
                }
            } else if (sb == null) {
                sb = new StringBuilder(end - start);
                // An invalid character copies the kept prefix and drops itself; for example, "A1-"
                // returns "A1".
                sb.append(source, start, i);
            }
        }
        return sb;
    }
}
