/*
 * Checks that after UiSettings.setUiLang and Localizer.init, Localizer returns the Japanese,
 * Korean and Traditional Chinese strings from the asset tables instead of the English or
 * Simplified defaults passed in, formatting included.
 */
package locale;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.galnotor.live.UiSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The language tables in assets: locales/ja.json, locales/ko.json and, for zh-TW, locales/s2t.txt. */
@RunWith(RobolectricTestRunner.class)
public class LocalizerTest {
    /**
     * init runs after each language change, so the tables are loaded again for the new language.
     */
    private static void choose(Context context, String language) {
        UiSettings.setUiLang(context, language);
        Localizer.init(context);
    }

    @Test
    public void japaneseKoreanAndTraditionalComeFromTheAssets() {
        Context context = RuntimeEnvironment.getApplication();
        choose(context, "ja");
        assertEquals("外観", Localizer.getString("settings.skinTitle", "Appearance", "外观"));
        choose(context, "ko");
        assertEquals("숨긴 채널 (2)", Localizer.getFormattedString("childLock.manageHide", "Hidden channels (%d)", "隐藏频道（%d）", 2));
        choose(context, "zh-TW");
        assertEquals("偏好設置", Localizer.getString("drawer.settings", "Settings", "偏好设置"));
    }
}
