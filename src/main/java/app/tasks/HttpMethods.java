/*
 * Small static helpers: mapping between HTTP method codes 1 to 6 and their names, attaching a
 * settings click listener to a TextView, and helpers that call toString on a non-null collection
 * or throw ClassCastException for a non-null object.
 */
package app.tasks;

import android.widget.TextView;

import app.core.StatusCodes;
import app.settings.SettingsPanel;
import app.settings.SettingsClickListener;

import java.util.ArrayList;
import java.util.Set;

public abstract class HttpMethods {

    /**
     * Compares the name, ignoring case, with methodName of each code from StatusCodes.copyCodes(6)
     * and returns the first match, or 0 when none matches.
     */
    public static int parseHttpMethod(String name) {
        for (int m : StatusCodes.copyCodes(6)) {
            if (methodName(m).equalsIgnoreCase(name)) {
                return m;
            }
        }
        return 0;
    }

    public static void bindClick(SettingsPanel owner, int id, TextView tv) {
        tv.setOnClickListener(new SettingsClickListener(owner, id));
    }

    public static void touchList(ArrayList<?> list) {
        if (list != null) {
            list.toString();
        }
    }

    public static void touchSet(Set<?> set) {
        if (set != null) {
            set.toString();
        }
    }

    public static void throwIfNotNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    /**
     * Codes outside 1 to 6 throw NullPointerException instead of returning a name.
     */
    public static String methodName(int method) {
        switch (method) {
            case 1:
                return "GET";
            case 2:
                return "PUT";
            case 3:
                return "POST";
            case 4:
                return "DELETE";
            case 5:
                return "HEAD";
            case 6:
                return "OPTIONS";
            default:
                throw new NullPointerException();
        }
    }
}
