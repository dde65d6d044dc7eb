/*
 * Holds the current UI language and its string tables in static state, loaded by init and read by
 * the lookup methods. init reads the stored language and loads the matching locale JSON plus a
 * fallback table. For zh-TW it also builds a simplified-to-traditional character table, once per
 * process. getString tries a dotted key in the locale table, then the fallback table, then the
 * caller's default, and toTraditional converts text while the language is zh-TW. Until init runs,
 * language is "en" and both tables are null, so lookups return the caller's English default.
 */
package locale;

import android.content.Context;

import com.galnotor.live.UiSettings;

import app.util.AppHelper;

import model.Category;
import model.Channel;

import java.util.Locale;

import org.json.JSONObject;

public abstract class Localizer {
    /**
     * Parallel to languageNames: the same index gives a code and its display name.
     */
    public static final String[] languageCodes = {"zh-CN", "zh-TW", "en", "ja", "ko"};

    public static final String[] languageNames = {"简体中文", "繁體中文", "English", "日本語", "한국어"};

    public static String language = "en";

    public static JSONObject localeStrings = null;

    public static JSONObject fallbackStrings = null;

    public static char[] traditionalTable = null;

    /**
     * The match is exact and case-sensitive, so "en-US" or "zh-cn" give -1.
     */
    public static int languageIndex(String language) {
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(language)) {
                return i;
            }
        }
        return -1;
    }

    public static void init(Context context) {
        language = UiSettings.getUiLang(context);
        // the stored language stays as read; only the loaded tables fall back to English
        String resolvedLanguage = language;
        if (languageIndex(resolvedLanguage) < 0) {
            resolvedLanguage = "en";
        }
        localeStrings = loadLocaleJson(context, resolvedLanguage);
        String fallbackLang = null;
        // zh-TW falls back to simplified Chinese, and ja or ko fall back to English. zh-CN and en
        // get no fallback, so fallbackStrings is null for them.
        if ("zh-TW".equals(resolvedLanguage)) {
            fallbackLang = "zh-CN";
        } else if ("ja".equals(resolvedLanguage) || "ko".equals(resolvedLanguage)) {
            fallbackLang = "en";
        }
        fallbackStrings = fallbackLang != null ? loadLocaleJson(context, fallbackLang) : null;
        // A later init with zh-TW keeps the existing table, and switching to another language does
        // not clear it. toTraditional checks language instead.
        if ("zh-TW".equals(resolvedLanguage) && traditionalTable == null) {
            String mapText = AppHelper.readAssetText(context, "locales/s2t.txt");
            if (mapText != null) {
                // pairs of code points: simplified character followed by its traditional form
                char[] table = new char[0x5200];
                int i = 0;
                while (i < mapText.length()) {
                    int sourceCodePoint = mapText.codePointAt(i);
                    i += Character.charCount(sourceCodePoint);
                    // A final code point with no partner is dropped.
                    if (i >= mapText.length()) {
                        break;
                    }
                    int targetCodePoint = mapText.codePointAt(i);
                    i += Character.charCount(targetCodePoint);
                    // A pair is stored only when both sides fit in one char. A source outside the
                    // table range is skipped; for example, source 19969 lands at index 1.
                    if (sourceCodePoint <= 65535 && targetCodePoint <= 65535) {
                        sourceCodePoint -= 19968;
                        if (sourceCodePoint >= 0 && sourceCodePoint < table.length) {
                            table[sourceCodePoint] = (char) targetCodePoint;
                        }
                    }
                }
                traditionalTable = table;
            } else {
                traditionalTable = null;
            }
        }
    }

    /**
     * Replaces each char that has a non-zero table entry. The input is copied only on the first
     * replacement, so text with nothing to convert comes back as the same instance. Chars are
     * handled one at a time, and surrogate values fall outside the table, so they are never
     * converted.
     */
    public static String toTraditional(String text) {
        char[] table = traditionalTable;
        if (table == null || text == null || !"zh-TW".equals(language)) {
            return text;
        }
        char[] output = null;
        for (int i = 0; i < text.length(); i++) {
            int code = text.charAt(i) - 19968;
            if (code >= 0 && code < table.length && table[code] != 0) {
                if (output == null) {
                    output = text.toCharArray();
                }
                output[i] = table[code];
            }
        }
        return output != null ? new String(output) : text;
    }

    /**
     * For any zh language, or when the English name is null or blank, this returns the localized
     * name (converted for zh-TW, or "" if null). Otherwise it returns the trimmed English name.
     */
    public static String pickName(String localizedName, String englishName) {
        if (language.startsWith("zh") || englishName == null || englishName.trim().isEmpty()) {
            return localizedName != null ? toTraditional(localizedName) : "";
        }
        return englishName.trim();
    }

    public static String channelName(Channel channel) {
        return channel == null ? "" : pickName(channel.channelName, channel.englishName);
    }

    public static String categoryName(Category category) {
        return category == null ? "" : pickName(category.name, category.englishName);
    }

    /**
     * A missing asset and malformed JSON both yield an empty object, so localeStrings is never
     * null after init.
     */
    public static JSONObject loadLocaleJson(Context context, String language) {
        String text = AppHelper.readAssetText(context, "locales/" + language + ".json");
        try {
            return text != null ? new JSONObject(text) : new JSONObject();
        } catch (Throwable ignore) {
        }
        return new JSONObject();
    }

    /**
     * Walks a dotted key such as "a.b.c" one level per segment. It returns null when a level is
     * missing or is not an object, or when the final value is not a non-empty string. A null key
     * throws inside the try and also gives null.
     */
    public static String optPath(JSONObject root, String key) {
        Object current = root;
        if (root == null) {
            return null;
        }
        try {
            for (String part : key.split("\\.")) {
                if (!(current instanceof JSONObject)) {
                    return null;
                }
                current = ((JSONObject) current).opt(part);
            }
            return current instanceof String && !((String) current).isEmpty() ? (String) current : null;
        } catch (Throwable ignore) {
            return null;
        }
    }

    public static String getString(String key, String fallback, String fallbackZh) {
        String value = optPath(localeStrings, key);
        if (value != null) {
            return value;
        }
        String fallbackValue = optPath(fallbackStrings, key);
        // Values from localeStrings come back unconverted. Fallback-table values and the caller's
        // defaults pass through toTraditional, so a simplified fallbackZh still shows converted
        // under zh-TW.
        return toTraditional(fallbackValue != null ? fallbackValue : (language.startsWith("zh") ? fallbackZh : fallback));
    }

    public static String getFormattedString(String key, String fallback, String fallbackZh, Object... args) {
        // Formats with the device default locale, not currentLocale().
        return String.format(Locale.getDefault(), getString(key, fallback, fallbackZh), args);
    }

    /**
     * Maps the stored language rather than the resolved one, so an unlisted code gives English.
     */
    public static Locale currentLocale() {
        switch (language) {
            case "zh-TW":
                return Locale.TRADITIONAL_CHINESE;
            case "ja":
                return Locale.JAPANESE;
            case "ko":
                return Locale.KOREAN;
            case "zh-CN":
                return Locale.SIMPLIFIED_CHINESE;
            default:
                return Locale.ENGLISH;
        }
    }
}
