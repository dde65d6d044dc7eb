package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnotor.live.TestHost;
import com.galnotor.live.ui.SettingsActivity;
import com.tencent.wemeet.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The DVB scan panel, opened from the settings panel's "DVB channel scan" row, with no tuner. */
@RunWith(RobolectricTestRunner.class)
public class DvbScanPanelTest {

    /** Types text into the numeric input dialog the value field opened, and presses OK. */
    private static void enter(Dialog panel, int valueId, String text) {
        TestHost.onMain(() -> panel.findViewById(valueId).performClick());
        Dialog input = ShadowDialog.getLatestDialog();
        assertNotSame(panel, input);
        TestHost.onMain(() -> {
            ((EditText) input.findViewById(R.id.input_edit)).setText(text);
            input.findViewById(R.id.input_positive).performClick();
        });
    }

    private static String text(Dialog d, int id) {
        return TestHost.onMain(() -> ((TextView) d.findViewById(id)).getText().toString());
    }

    @Test
    public void opensWithNoReceiverCardAndManualValuesRefuseNegative() {
        Activity settings = TestHost.onMain(() -> Robolectric.buildActivity(SettingsActivity.class).setup().get());
        TestHost.onMain(() -> settings.findViewById(R.id.sp_dvb).performClick());
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.dvb_state_empty).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.dvb_state_entry).getVisibility());
        assertEquals("No receiver card", text(panel, R.id.dvb_empty_title));

        // An auto scan is refused while no receiver is found.
        TestHost.onMain(() -> panel.findViewById(R.id.dvb_btn_auto).performClick());
        assertEquals("No receiver card", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.dvb_state_empty).getVisibility());

        // The manual page (its button's own step) takes values and refuses a negative one.
        TestHost.onMain(() -> panel.findViewById(R.id.dvb_btn_manual).performClick());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.dvb_state_manual).getVisibility());
        enter(panel, R.id.dvb_val_f0, "-474");
        assertEquals("474", text(panel, R.id.dvb_val_f0));
        enter(panel, R.id.dvb_val_f0, "482");
        assertEquals("482", text(panel, R.id.dvb_val_f0));
        // The symbol rate goes to its own field, not to the end frequency.
        String end = text(panel, R.id.dvb_val_f1);
        enter(panel, R.id.dvb_val_sr, "6875");
        assertEquals("6875", text(panel, R.id.dvb_val_sr));
        assertEquals(end, text(panel, R.id.dvb_val_f1));
        // A step of 0 is raised to 1.
        enter(panel, R.id.dvb_val_step, "0");
        assertEquals("1", text(panel, R.id.dvb_val_step));
    }
}
