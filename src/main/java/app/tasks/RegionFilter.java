package app.tasks;

import java.util.ArrayList;

/**
 * Holds the region list of the server's custom channel list when that list is not meant for the
 * mainland, so it is not imported here.
 */
public abstract class RegionFilter {
    public static volatile ArrayList<String> regions = new ArrayList<String>();

    public static void apply(ArrayList list) {
        ArrayList<String> copy = new ArrayList<String>();
        for (int i = 0; list != null && i < list.size(); i++) {
            Object region = list.get(i);
            if (region != null && region.toString().trim().length() > 0) copy.add(region.toString().trim());
        }
        regions = copy;
    }
}
