package com.galnotor.live.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.galnotor.live.TestHost;
import com.tencent.wemeet.tv.R;

import app.settings.DialogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The settings screen outside the player (issue 9): its panel without player rows, a stored item, a choice inside the screen, close. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SettingsActivityTest {

    @Test
    public void standaloneScreen() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("tab", "settings");
        ActivityController<SettingsActivity> c = TestHost.onMain(() -> Robolectric.buildActivity(SettingsActivity.class, open).setup());
        SettingsActivity s = c.get();
        TestHost.onMain(() -> {
            assertNotNull(s.controller);
            View root = s.findViewById(R.id.settings_root);
            assertEquals(View.VISIBLE, root.findViewById(R.id.sp_page_main).getVisibility());
            assertEquals(View.GONE, root.findViewById(R.id.sp_source_row).getVisibility());
            assertEquals(View.GONE, root.findViewById(R.id.sp_audio).getVisibility());
            root.findViewById(R.id.sp_aspect_fill).performClick();
            assertEquals("fill", s.getSharedPreferences("ms_cfg", 0).getString("aspect_ratio", ""));
            // the local-file browser opens as a choice inside the screen itself
            root.findViewById(R.id.sp_import_local).performClick();
        });
        TestHost.run(300);
        TestHost.onMain(() -> {
            assertNotNull(DialogManager.optionList);
            assertTrue(DialogManager.optionList.getChildCount() > 0);
            View p = DialogManager.optionList;
            while (p.getParent() instanceof View && p != s.findViewById(R.id.settings_root)) p = (View) p.getParent();
            assertEquals(s.findViewById(R.id.settings_root), p);
            s.findViewById(R.id.sp_close).performClick();
            assertTrue(s.isFinishing());
            c.pause().stop().destroy();
        });
    }
}
