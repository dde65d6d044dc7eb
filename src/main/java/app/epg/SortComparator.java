/*
 * Sorts either schedule entries or file lists, with the ordering fixed at construction through
 * type.
 */
package app.epg;

import java.io.File;
import java.util.Comparator;

/**
 * Types 0 and 1 both order Program items by ascending start. Any other type compares File
 * names, ignoring case.
 */
public final class SortComparator implements Comparator {

    public final int type;

    public SortComparator(int type) {
        this.type = type;
    }

    @Override
    public final int compare(Object o2, Object o3) {

        long first = 0L;
        long second = 0L;

        switch (type) {
            case 0: {
                first = ((Program) o2).start;
                second = ((Program) o3).start;
                /* fall-through */
            }
            case 1: {

                // Type 0 already loaded both starts before falling through, so only type 1 loads
                // them here.
                if (type != 0) {
                    first = ((Program) o2).start;
                    second = ((Program) o3).start;
                }

                // Starts are compared rather than subtracted, which avoids long-to-int overflow.
                // For example, starts 100 and 200 give -1.
                return (first < second) ? -1 : (first == second) ? 0 : 1;
            }
            default: {

                return ((File) o2).getName().compareToIgnoreCase(
                        ((File) o3).getName());
            }
        }
    }
}
