/*
 * Runs the InputFilter over a whole string typed into an empty field and checks its four outcomes:
 * null when nothing changes, lower case raised, other characters dropped, and an empty result when
 * nothing is left.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The activation-code field's input rule: A-Z and 0-9 kept, lower case raised, the rest dropped. */
@RunWith(RobolectricTestRunner.class)
public class AlphanumericUpperFilterTest {
    private static CharSequence filter(String s) {
        return new AlphanumericUpperFilter().filter(s, 0, s.length(), new SpannedString(""), 0, 0);
    }

    @Test
    public void keepsRaisesAndDrops() {
        assertNull(filter("AB12"));
        assertEquals("AB12", filter("ab12").toString());
        assertEquals("A1B", filter("a-1 b!").toString());
        assertEquals("", filter("-_ ").toString());
    }
}
