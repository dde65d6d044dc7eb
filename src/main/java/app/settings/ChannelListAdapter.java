/*
 * Supplies list rows for either the player's categories or the cached channels, with mode choosing
 * the source. Counts, items and ids come from activity.categories or ChannelCache, while row setup
 * and binding are delegated to methods on PlayerActivity. A recycled row is reused only when its
 * tag holder matches the row kind and the current drawer style, so a drawer-mode switch forces
 * fresh layouts.
 */
package app.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.core.AppSession;
import app.plugin.DimenUtil;
import app.tasks.ChannelCache;
import com.galnotor.live.ui.PlayerActivity;
import com.tencent.wemeet.tv.R;
import model.Channel;

/**
 * Channel list adapter (channels) / Category list adapter (categories)
 */
public final class ChannelListAdapter extends BaseAdapter {
    // mode 0: categories, otherwise channels
    public int mode = 0;
    public final PlayerActivity activity;

    public ChannelListAdapter(PlayerActivity activity) {
        this.activity = activity;
    }

    public ChannelListAdapter(PlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * The sentinel argument is never read; this constructor always yields mode 1.
     */
    public ChannelListAdapter(PlayerActivity activity, Object sentinel) {
        this.activity = activity;
        this.mode = 1;
    }

    @Override
    public int getCount() {
        switch (mode) {
            case 0:
                return activity.categories.size();
            default:
                return ChannelCache.getListSize();
        }
    }

    @Override
    public Object getItem(int pos) {
        switch (mode) {
            case 0:
                return activity.categories.get(pos);
            default:
                return ChannelCache.getChannel(pos);
        }
    }

    @Override
    public long getItemId(int pos) {
        switch (mode) {
            case 0:
                return pos;
            default:
                Channel ch = ChannelCache.getChannel(pos);
                // Missing channels and ids of zero or below report Long.MIN_VALUE plus the
                // position, a negative id of each row's own.
                if (ch != null && ch.channelId > 0) return ch.channelId;
                return Long.MIN_VALUE + pos;
        }
    }

    @Override
    public boolean hasStableIds() {
        // Only mode 1 reports stable ids, which rest on the channel ids from getItemId. Mode 0 and
        // any other mode defer to BaseAdapter, which reports false.
        switch (mode) {
            case 1:
                return true;
            default:
                return super.hasStableIds();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (mode) {
            case 0: {
                // Categories
                boolean isDrawer = AppSession.isDrawerMode(activity);
                int layoutRes = isDrawer
                        ? R.layout.item_category_drawer
                        : R.layout.item_category;

                // The tag is expected to hold the row's holder. Any other tag, or a holder built
                // for the other drawer style, means the recycled view cannot be reused.
                Object holderTag = convertView != null
                        ? convertView.getTag()
                        : null;
                boolean needNewRow = convertView == null
                        || !(holderTag instanceof CategoryRowHolder)
                        || ((CategoryRowHolder) holderTag).drawerStyle != isDrawer;

                if (needNewRow) {
                    convertView = LayoutInflater.from(activity)
                            .inflate(layoutRes, parent, false);
                    // New rows are scaled to the screen and set up before binding, while reused
                    // rows skip both steps and are only rebound.
                    DimenUtil.scaleView(convertView);
                    activity.setupCategoryRow(convertView, isDrawer);
                }

                activity.bindCategoryRow(position, convertView);
                return convertView;
            }
            default: {
                // Channels
                boolean isDrawer = AppSession.isDrawerMode(activity);
                int layoutRes = isDrawer
                        ? R.layout.item_channel_drawer
                        : R.layout.item_channel;

                Object holderTag = convertView != null
                        ? convertView.getTag()
                        : null;
                boolean needNewRow = convertView == null
                        || !(holderTag instanceof ChannelRowHolder)
                        || ((ChannelRowHolder) holderTag).drawerStyle != isDrawer;

                if (needNewRow) {
                    convertView = LayoutInflater.from(activity)
                            .inflate(layoutRes, parent, false);
                    DimenUtil.scaleView(convertView);
                    activity.setupChannelRow(convertView, isDrawer);
                }

                // A null channel from the cache leaves the row unbound.
                Channel channel = ChannelCache.getChannel(position);
                if (channel != null) {
                    activity.bindChannelRow(convertView, position, channel);
                }
                return convertView;
            }
        }
    }
}
