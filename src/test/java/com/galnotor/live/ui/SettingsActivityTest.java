/*
 * Runs the settings screen on its own, outside the player. One test opens the settings tab and
 * checks the page's rows and a stored choice, then checks that the local-file browser opens inside
 * the screen and that close finishes it. The other drives a multi-choice dialog with remote keys
 * through onKeyDown and checks the applied values. Both go through the static DialogManager state,
 * optionList and modalRoot.
 */
package com.galnotor.live.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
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
        // The controller is kept so the screen's lifecycle can be run to the end at the close of
        // the test.
        ActivityController<SettingsActivity> c = TestHost.onMain(() -> Robolectric.buildActivity(SettingsActivity.class, open).setup());
        SettingsActivity s = c.get();
        TestHost.onMain(() -> {
            assertNotNull(s.controller);
            View root = s.findViewById(R.id.settings_root);
            assertEquals(View.VISIBLE, root.findViewById(R.id.sp_page_main).getVisibility());
            // Player-only rows such as source and audio are hidden when the screen is opened on
            // its own.
            assertEquals(View.GONE, root.findViewById(R.id.sp_source_row).getVisibility());
            assertEquals(View.GONE, root.findViewById(R.id.sp_audio).getVisibility());
            root.findViewById(R.id.sp_aspect_fill).performClick();
            // A click stores the choice in ms_cfg immediately, as "fill".
            assertEquals("fill", s.getSharedPreferences("ms_cfg", 0).getString("aspect_ratio", ""));
            // the local-file browser opens as a choice inside the screen itself
            root.findViewById(R.id.sp_import_local).performClick();
        });
        // Gives the option list 300 ms to be built before it is inspected.
        TestHost.run(300);
        TestHost.onMain(() -> {
            assertNotNull(DialogManager.optionList);
            assertTrue(DialogManager.optionList.getChildCount() > 0);
            View p = DialogManager.optionList;
            while (p.getParent() instanceof View && p != s.findViewById(R.id.settings_root)) p = (View) p.getParent();
            assertEquals(s.findViewById(R.id.settings_root), p);
            s.findViewById(R.id.sp_close).performClick();
            assertTrue(s.isFinishing());
            // Runs pause, stop and destroy so the screen is torn down before the next test.
            c.pause().stop().destroy();
        });
    }

    /** A multi-choice over the screen with an apply step, worked with the remote: the last slot applies. */
    @Test
    public void multiChoiceAppliesFromTheRemote() {
        SettingsActivity s = TestHost.onMain(() -> Robolectric.buildActivity(SettingsActivity.class).setup().get());
        // One-slot holder so the lambda can store the applied values.
        boolean[][] applied = new boolean[1][];
        TestHost.onMain(() -> DialogManager.showMultiChoiceDialog(s, "Pick", new CharSequence[] {"A", "B"},
                new boolean[2], false, false, checked -> applied[0] = checked.clone()));
        // CENTER checks A, two DOWNs move past B to the apply slot after the options, and CENTER
        // applies, giving {true, false}.
        for (int code : new int[] {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER}) {
            TestHost.onMain(() -> s.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        }
        assertArrayEquals(new boolean[] {true, false}, applied[0]);
        // Applying closes the dialog, so no modal root is left.
        TestHost.onMain(() -> assertNull(DialogManager.modalRoot));
    }
}
