package app.tasks;

import app.util.AppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Index of an unpacked logo pack. entries holds one LogoEntry per logo (quality, path = file path
 * inside dir, name = display name, base = bare name, tags = lookup names); byName maps every tag,
 * and byBase every bare name, to the positions of its entries; aliases maps a raw name to its
 * corrected spelling.
 */
public final class LogoIndex {
    public final File dir;
    public final ArrayList<LogoEntry> entries = new ArrayList<LogoEntry>();
    public final HashMap<String, ArrayList<Integer>> byName = new HashMap<String, ArrayList<Integer>>();
    public final HashMap<String, ArrayList<Integer>> byBase = new HashMap<String, ArrayList<Integer>>();
    public final HashMap<String, String> aliases = new HashMap<String, String>();

    public LogoIndex(File dir) {
        this.dir = dir;
    }

    /** Adds the entry at position under each of its tags and under its bare name. */
    public void indexEntry(int position, LogoEntry entry) {
        for (Iterator it = entry.tags.iterator(); it.hasNext(); ) {
            String tag = (String) it.next();
            if (tag == null || tag.length() == 0) continue;
            addPosition(byName, tag, position);
        }
        if (entry.base != null && entry.base.length() > 0) {
            addPosition(byBase, entry.base, position);
        }
    }

    /**
     * Builds the index from the image files under dir/logo when the pack has no usable
     * match.json; each file's name (without extension) is the channel name. Returns whether any
     * logo was found.
     */
    public boolean loadLogos() {
        entries.clear();
        byName.clear();
        byBase.clear();
        aliases.clear();
        File logoDir = new File(dir, "logo");
        File[] files = logoDir.listFiles();
        if (files == null) return false;
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String fileName = f.getName();
            int dot = fileName.lastIndexOf('.');
            if (!f.isFile() || dot <= 0) continue;
            String ext = fileName.substring(dot + 1).toLowerCase();
            if (!ext.equals("png") && !ext.equals("jpg") && !ext.equals("jpeg") && !ext.equals("webp")) continue;
            String name = fileName.substring(0, dot);
            ChannelNameKey parsed = AppHelper.parseChannelKey(name);
            LogoEntry entry = new LogoEntry(parsed.quality, "logo/" + fileName, name, parsed.base);
            String stripped = AppHelper.stripBrackets(name);
            if (stripped.length() > 0) entry.tags.add(stripped);
            if (parsed.key.length() > 0) entry.tags.add(parsed.key);
            if (parsed.base.length() > 0) entry.tags.add(parsed.base);
            int position = entries.size();
            entries.add(entry);
            indexEntry(position, entry);
        }
        return !entries.isEmpty();
    }

    /**
     * The logo file for a channel name, or null. The name is corrected through aliases, then
     * looked up as it is, by its quality key and by its bare name; among several logos the one of
     * the channel's quality wins, then each lower quality in turn.
     */
    public File find(String channelName) {
        String name = AppHelper.stripBrackets(channelName == null ? "" : channelName);
        if (name.length() == 0) return null;
        String fixed = aliases.get(name);
        if (fixed != null && fixed.length() > 0) name = AppHelper.stripBrackets(fixed);
        ChannelNameKey parsed = AppHelper.parseChannelKey(name);
        ArrayList<Integer> hits = byName.get(name);
        if (hits == null) hits = byName.get(parsed.key);
        if (hits == null) hits = byBase.get(parsed.base);
        if (hits == null || hits.isEmpty()) return null;
        int[] qualities = AppHelper.qualityFallbacks(parsed.quality);
        for (int q = 0; q < qualities.length; q++) {
            for (int i = 0; i < hits.size(); i++) {
                LogoEntry entry = entries.get(hits.get(i));
                if (entry.quality == qualities[q]) return new File(dir, entry.path);
            }
        }
        return new File(dir, entries.get(hits.get(0)).path);
    }

    private static void addPosition(HashMap<String, ArrayList<Integer>> map, String key, int position) {
        ArrayList<Integer> list = map.get(key);
        if (list == null) {
            list = new ArrayList<Integer>();
            map.put(key, list);
        }
        if (!list.contains(position)) list.add(position);
    }
}
