/*
 * Caches the child views of one channel-list row, so binding code can reach them through fields
 * instead of calling findViewById on every bind. The constructor resolves each child once, by id,
 * from the inflated row. nowIndex and expanded are mutable per-row state that binding code reads
 * and updates. drawerStyle records which layout skin the row came from.
 */
package app.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.wemeet.tv.R;

public final class ChannelRowHolder {
    public final View card;            // 卡片容器
    public final View nowRow;          // 「正在播放」行
    public final View numLogoCol;      // 含号码+Logo 的列
    public final TextView numText;     // 号码文字
    public final TextView nameText;    // 频道名
    public final TextView nowLabel;    // 「正在播放」标签
    public final TextView nowProgram;  // 当前节目名
    public final TextView levelText;   // 频道等级
    public final TextView playingText; // 「当前正在播放」标识
    public final TextView qualityText; // 清晰度标签
    public final TextView favText;     // 收藏标签
    public final TextView catchupText; // 回看标识
    public final ImageView logoImage;  // 频道 Logo
    /**
     * Whether the row was inflated from the drawer-skin layout. Fixed at construction, unlike
     * nowIndex and expanded, which change while binding.
     */
    public final boolean drawerStyle;

    /**
     * -1 means no now-playing index has been set for this row yet; binding code assigns a real
     * value later.
     */
    public int nowIndex = -1;
    public boolean expanded;
    public ChannelRowHolder(View row, boolean drawerStyle) {
        this.drawerStyle = drawerStyle;
        card = row.findViewById(R.id.ch_card);
        nowRow = row.findViewById(R.id.ch_now_row);
        numLogoCol = row.findViewById(R.id.ch_num_logo_col);
        // findViewById returns null when an id is absent from the inflated layout, so any of these
        // fields may be null and the cast still succeeds. A view of another type would throw
        // ClassCastException here instead.
        numText = (TextView) row.findViewById(R.id.ch_num);
        nameText = (TextView) row.findViewById(R.id.ch_name);
        nowLabel = (TextView) row.findViewById(R.id.ch_now_label);
        nowProgram = (TextView) row.findViewById(R.id.ch_now_prog);
        levelText = (TextView) row.findViewById(R.id.ch_level);
        playingText = (TextView) row.findViewById(R.id.ch_playing);
        qualityText = (TextView) row.findViewById(R.id.ch_quality);
        favText = (TextView) row.findViewById(R.id.ch_fav);
        catchupText = (TextView) row.findViewById(R.id.ch_catchup);
        logoImage = (ImageView) row.findViewById(R.id.ch_logo);
    }
}
