/*
 * Runs the player's remote-driven side drawer: a two-row tab rail (channels or settings), a
 * settings menu, and a right-hand area that shows either an option list or one of the account,
 * server, phone assistant and about pages. The state lives in a few shared fields: activeTab,
 * focusArea, drawerExpanded, selectedItem and lockPage. rebuildMenu derives menuItems from the
 * current playback and server state, and rebuildItems derives listItems for the selected entry.
 * refreshDrawer pushes all of that into the views, calls layoutDrawer when the page or expansion
 * changes, and rebinds the rows on screen. handleKey turns D-pad presses into calls to selectTab,
 * selectMenu and onItemClicked, and the pages start background threads for QR bitmaps, activation
 * and sign-in.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotor.live.App;
import com.galnotor.live.UiSettings;
import com.galnotor.live.PlaybackLauncher;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.player.LivePlayEngine;
import com.galnotor.live.player.MsPlayer;
import com.galnotor.live.ui.PlayerActivity;
import com.tencent.wemeet.tv.R;

import app.core.AppSession;
import app.core.Activation;
import app.epg.EpgManager;
import app.epg.PinInputListener;
import app.plugin.DimenUtil;
import app.plugin.MainHandler;
import app.plugin.PluginInstaller;
import app.plugin.StorageUtil;
import app.plugin.ToastUtil;
import app.tasks.CategoryRules;
import app.tasks.ChannelCache;
import app.tasks.GeoLocator;
import app.tasks.LogoManager;
import app.tasks.UiTask;
import app.util.AppHelper;
import locale.Localizer;
import model.Category;
import model.Channel;
import model.PluginEntry;

import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Drawer UI of the player: tab rail, settings menu, option list and the account, server,
 * assistant and about pages.
 */
public final class DrawerController {

    /**
     * Tab ids stored in tabModes and compared with activeTab; TAB_CATEGORY shows the activity's
     * channel panel and TAB_SETTINGS shows settingsList.
     */
    private static final int TAB_CATEGORY = 0;
    private static final int TAB_SETTINGS = 1;

    /**
     * Focus areas as handleKey uses them: FOCUS_TABS is the tab rail, FOCUS_LIST is the settings
     * menu or channel panel, and FOCUS_OPTION is the option list, an open page, or the activity's
     * channel list.
     */
    private static final int FOCUS_TABS = 0;
    private static final int FOCUS_LIST = 1;
    private static final int FOCUS_OPTION = 2;

    /**
     * Settings menu ids, kept in menuItems and selectedItem and switched on by rebuildItems,
     * onItemClicked and bindSettingRow; the order users see comes from the add calls in
     * rebuildMenu, not from these numbers.
     */
    private static final int M_SOURCE = 0;
    private static final int M_AUDIO = 1;
    private static final int M_SUBTITLE = 2;
    private static final int M_ASPECT = 3;
    private static final int M_ZAP = 4;
    private static final int M_BOOT = 5;
    private static final int M_DECODE = 6;
    private static final int M_DEINTERLACE = 7;
    private static final int M_DNS = 8;
    private static final int M_EPG = 9;
    private static final int M_EPG_TTL = 10;
    private static final int M_LANGUAGE = 11;
    private static final int M_HIDE_PACK = 12;
    private static final int M_SERVER = 13;
    private static final int M_ACCOUNT = 14;
    private static final int M_ABOUT = 15;
    private static final int M_SKIN = 16;
    private static final int M_CHILD_LOCK_APP = 17;
    private static final int M_ASSISTANT = 18;
    private static final int M_UA = 19;
    private static final int M_DPAD_LR = 20;
    private static final int M_CLEAR_DATA_APP = 21;
    private static final int M_PLUGIN_EXT_APP = 22;
    private static final int M_VOD_APP = 23;

    /** Input filters of the activation code field: filtered, upper case, at most 32 characters. */
    public static final InputFilter[] inputFilters = {
            new AlphanumericUpperFilter(),
            new InputFilter.AllCaps(),
            new InputFilter.LengthFilter(32) };

    /**
     * Owning activity; it supplies the channel views, the playback state (lines, tracks, engine,
     * player) and the hooks called after drawer changes.
     */
    public final PlayerActivity activity;
    /**
     * Maps a rail row position to a tab id: row 0 is channels, row 1 is settings. Because each
     * value equals its index, selectTab(activeTab, ...) picks the same tab.
     */
    public final int[] tabModes = { TAB_CATEGORY, TAB_SETTINGS };
    /**
     * When true, the left panel is shown and the content panel gets weight 0 and is hidden (see
     * layoutDrawer); every right-hand page is also hidden by updatePanelVisibility.
     */
    public boolean drawerExpanded;
    /**
     * Starts on FOCUS_LIST; handleKey reads it to decide what LEFT, RIGHT and OK do next.
     */
    public int focusArea = FOCUS_LIST;
    public int activeTab = 0;
    /**
     * Settings menu ids in display order, filled only by rebuildMenu; a settingsList row position
     * indexes straight into it in bindSettingRow and selectMenu.
     */
    public final ArrayList<Integer> menuItems = new ArrayList<Integer>();
    /**
     * Reset to 0 by selectMenu whenever an entry other than the child lock is chosen, and by LEFT
     * or the "cl_back" row while a sub-page is open.
     */
    public int lockPage = 0; // manage page: 0=overview,1=hide channels,2=hide categories
    /**
     * Starts on the aspect entry; rebuildMenu and selectTab replace it with the first menu entry
     * when it is not in menuItems.
     */
    public int selectedItem = M_ASPECT;
    /**
     * Rows of optionList for selectedItem, rebuilt from scratch by rebuildItems; onItemClicked
     * reads the entry at the clicked position, so both must come from the same rebuild.
     */
    public final ArrayList<ListItem> listItems = new ArrayList<ListItem>();
    public ListView tabList, optionList;
    public DrawerAdapter tabAdapter, optionAdapter, settingsAdapter;
    public ListView settingsList;
    public TextView tabLabel;
    public TextView nameLabel;
    public TextView expiryView;
    public TextView deviceCodeLabel, deviceCodeValue;
    public ImageView qrImage;
    public TextView qrTitle;
    public TextView messageView;
    public TextView signButton;
    public View assistantPanel;
    public TextView assistantTitle;
    public ViewGroup assistantSteps;
    public ImageView lanQrImage;
    public TextView scanTitle;
    public TextView lanWaitText;
    public TextView localImportButton;
    public TextView urlImportButton;
    public View leftPanel;
    public View drawerPanel;
    public EditText accountInput;
    public EditText passwordInput;
    public ListView hiddenList;
    public View loginPanel;
    public TextView versionText;
    public View sidebarCatPanel;
    public TextView navTitle;
    public ImageView gearIcon;
    public View contentPanel;
    /**
     * Set to false each time fillAccount starts a new QR render; while false, qrImage is INVISIBLE
     * so its space stays reserved.
     */
    public boolean qrReady;
    public volatile String qrSource;
    /**
     * "url|sizePx" of the last QR render started, so fillAccount renders again only when the
     * address or size changes.
     */
    public String lastQrKey;
    /**
     * Starts at -1, a value the key formula (mode << 1 | expanded) can never produce, so the first
     * refreshDrawer always runs layoutDrawer.
     */
    public int layoutKey = -1;
    /**
     * Bumped by every layoutDrawer; each row's ViewHolder keeps the revision it was sized for and
     * reapplies text sizes, paddings and minimum heights only when the two differ.
     */
    public int layoutRevision;
    /**
     * While true, refreshDrawer leaves the settingsList selection alone; openSettings sets it
     * before moving the selection itself.
     */
    public boolean restoringFocus;
    public View serverPanel;
    public TextView serverTitle;
    public TextView serverHint;
    public TextView domainLabel;
    public EditText serverInput;
    public TextView errorView;
    public TextView saveButton;
    public View aboutPanel;
    public TextView aboutTitle, aboutBody, aboutVersion, aboutArch, aboutDeviceId, aboutIp, aboutLocation, aboutEmail, aboutWebsite, aboutTelegram, aboutQq;
    public ImageView aboutQrImage;

    /**
     * Only stores the activity. The view fields start null and are assigned from outside, and most
     * methods skip a view that is still null.
     */
    public DrawerController(PlayerActivity activity) { this.activity = activity; }

    /**
     * Returns the holder cached in the row's tag. The ids are used only the first time, so a row
     * must always be bound with the same ids. An iconId of 0 (option rows) leaves icon unset, and
     * bindIcon then does nothing.
     */
    public static ViewHolder viewHolder(View row, int iconId, int labelId, int summaryId) {
        if (row.getTag() instanceof ViewHolder) return (ViewHolder) row.getTag();
        final ViewHolder h = new ViewHolder();
        if (iconId != 0) h.icon = (ImageView) row.findViewById(iconId);
        h.title = (TextView) row.findViewById(labelId);
        h.subtitle = (TextView) row.findViewById(summaryId);
        row.setTag(h);
        return h;
    }

    /** Applies the label text size to the visible rows of a list. */
    public static void sizeLabels(ListView lv) {
        // A null list is ignored. Each visible row is checked for the rail, settings and option
        // label ids in that order, so one helper can size all three row layouts to 24sp.
        if (lv == null) return;
        for (int i = 0; i < lv.getChildCount(); i++) {
            final View row = lv.getChildAt(i);
            TextView tv = row != null ? (TextView) row.findViewById(R.id.l1_label) : null;
            if (tv == null && row != null) tv = (TextView) row.findViewById(R.id.set_label);
            if (tv == null && row != null) tv = (TextView) row.findViewById(R.id.opt_label);
            if (tv != null) DimenUtil.setTextSp(tv, 24);
        }
    }

    /**
     * Rows without an icon view are skipped. The last resource and colour are cached on the
     * holder, so rebinding an unchanged row does not reload the drawable or reset the colour
     * filter.
     */
    public static void bindIcon(ViewHolder h, int res, int color) {
        if (h.icon == null) return;
        if (h.iconRes != res) {
            h.iconRes = res;
            h.icon.setImageResource(res);
        }
        if (h.iconColor != color) {
            h.iconColor = color;
            h.icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the skin and recreates the activity in it. If recreate throws, the player is
     * restarted with a "reboot" extra and SINGLE_TOP | CLEAR_TOP.
     */
    public static void applySkin(Activity activity, String skin) {
        // The skin is saved before recreate, so the new instance reads it during its own setup; in
        // drawer mode a logo refresh is scheduled as well.
        UiSettings.setUiSkin(activity, skin);
        if (AppSession.isDrawerMode(activity)) LogoManager.scheduleRefresh(activity);
        try {
            activity.recreate();
        } catch (Throwable ignored) {
            // The fallback intent targets PlayerActivity with CLEAR_TOP and SINGLE_TOP, so an
            // existing player instance is reused and anything above it is finished.
            Intent i = new Intent(activity, PlayerActivity.class);
            i.putExtra("reboot", true);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(i);
        }
    }

    /**
     * Null views are ignored; TextUtils.equals also treats two nulls as equal, so an unchanged
     * text never calls setText and the view is not relaid out.
     */
    public static void setTextIfChanged(TextView tv, String text) {
        if (tv == null) return;
        if (!TextUtils.equals(tv.getText(), text)) tv.setText(text);
    }

    /**
     * Acts only on children of a LinearLayout; other views are left untouched, even their
     * visibility. A weight of 0 or less hides the view (GONE) instead of giving it zero weight.
     */
    public static void setWeight(View v, float w) {
        if (v == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (!(lp instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
        if (w <= 0f) {
            v.setVisibility(View.GONE);
            return;
        }
        v.setVisibility(View.VISIBLE);
        llp.weight = w;
        // Width 0 with a weight lets the weights alone split the row: with weights 40 and 60 the
        // two panels get 40% and 60% of the width.
        llp.width = 0;
        v.setLayoutParams(llp);
    }

    public static boolean hasValidServer() {
        App app = App.instance;
        if (app == null || app.settings == null) return false;
        String base = app.settings.md5;
        if (base == null) return false;
        base = base.trim();
        if (!base.startsWith("http://") && !base.startsWith("https://")) return false;
        try {
            String h = URI.create(base).getHost();
            return h != null && h.length() > 0;
        } catch (Exception ignored) { return false; }
    }

    /**
     * epochSec is in seconds. A value of 0 or less, or one already in the past, gives the expired
     * text; otherwise the date is followed by the days left.
     */
    public static String formatExpiry(long epochSec) {
        long nowMs = Pcdn.nowMs();
        long ms = epochSec * 1000L;
        if (epochSec <= 0 || ms <= nowMs) return Localizer.getString("account.expiredOrNone", "Expired / not activated", "已过期或未开通");
        DateFormat fmt = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        // Whole days are rounded up: 1 ms left gives (1 + 86399999) / 86400000 = 1, exactly one
        // day gives 1, and 1.5 days gives 2.
        long days = (ms - nowMs + 86399999L) / 86400000L;
        return fmt.format(new Date(ms))
                + Localizer.getFormattedString("account.remainDays", " (%d days left)", "（剩 %d 天）", days);
    }

    public final boolean isSettingsTab() {
        return activeTab == TAB_SETTINGS;
    }

    /**
     * Out-of-range indexes fall back to the channels tab, so a stray rail position never selects
     * settings.
     */
    public final int tabForIndex(int i) {
        return (i >= 0 && i < tabModes.length) ? tabModes[i] : TAB_CATEGORY;
    }

    /**
     * An item missing from menuItems maps to position 0, so callers select the first menu row
     * instead of an invalid position.
     */
    public final int indexOfItem(int item) {
        int idx = menuItems.indexOf(item);
        return idx >= 0 ? idx : 0;
    }

    /**
     * Page mode used in the layout key and in selectMenu: 1 account, 2 server, 3 assistant, 4
     * about, 0 for the plain option list. Because selectedItem holds one value, at most one of the
     * four checks can be true.
     */
    public final int currentMode() {
        if (isAccountPage()) return 1;
        if (isServerPage()) return 2;
        if (isAssistantPage()) return 3;
        if (isAboutPage()) return 4;
        return 0;
    }

    public final boolean isAboutPage() {
        return activeTab == TAB_SETTINGS && selectedItem == M_ABOUT;
    }

    /**
     * Also needs hasValidServer, so a leftover M_ACCOUNT selection with no valid server counts as
     * mode 0 and shows the option list instead of the login panel.
     */
    public final boolean isAccountPage() {
        return activeTab == TAB_SETTINGS && selectedItem == M_ACCOUNT && hasValidServer();
    }

    public final boolean isServerPage() {
        return activeTab == TAB_SETTINGS && selectedItem == M_SERVER;
    }

    public final boolean isAssistantPage() {
        return activeTab == TAB_SETTINGS && selectedItem == M_ASSISTANT;
    }

    /**
     * Any exception from the toast helper is swallowed, so a toast failure never interrupts a
     * drawer action.
     */
    public final void showToast(String text) {
        try { ToastUtil.show(this.activity, text, Toast.LENGTH_SHORT); } catch (Throwable ignored) {}
    }

    public final void addItem(String key, String label, boolean selected) {
        this.listItems.add(new ListItem(key, label, selected));
    }

    /**
     * One full sync of state into views. It returns at once until drawerPanel is assigned, so it
     * is safe to call before the views exist.
     */
    public final void refreshDrawer() {
        if (drawerPanel == null) return;
        if (leftPanel != null) leftPanel.setVisibility(drawerExpanded ? View.VISIBLE : View.GONE);
        if (sidebarCatPanel != null) sidebarCatPanel.setVisibility(drawerExpanded ? View.VISIBLE : View.GONE);
        // Nav title + version
        if (navTitle != null) navTitle.setText(activeTab == TAB_CATEGORY
                ? Localizer.getString("channelList.navTitle", "Channel list", "频道列表")
                : Localizer.getString("drawer.settings", "Settings", "偏好设置"));
        // The version label is shown only on the settings tab.
        if (versionText != null) {
            versionText.setText("v1.0.2");
            versionText.setVisibility(activeTab == TAB_SETTINGS ? View.VISIBLE : View.GONE);
        }
        if (gearIcon != null) {
            gearIcon.setImageResource(activeTab == TAB_SETTINGS ? R.drawable.ic_settings_gear : R.drawable.ic_nav_tv);
            gearIcon.setColorFilter(new PorterDuffColorFilter(
                    AppSession.getColorCompat(activity, R.color.text), PorterDuff.Mode.SRC_IN));
        }

        final PlayerActivity a = activity;
        // The channel panel and channel list are owned by the activity; the drawer only switches
        // their visibility.
        final View epgPanel = a.channelPanel, plc = a.channelListView;
        final boolean isChan = activeTab == TAB_CATEGORY;
        final boolean isSet = activeTab == TAB_SETTINGS;
        final boolean expanded = drawerExpanded;
        if (epgPanel != null) epgPanel.setVisibility(isChan ? View.VISIBLE : View.GONE);
        if (settingsList != null) settingsList.setVisibility(isSet ? View.VISIBLE : View.GONE);
        if (hiddenList != null) hiddenList.setVisibility(View.GONE);
        // The channel list shows only on the channel tab while the rail is collapsed, because the
        // expanded layout gives the content column no width.
        if (plc != null) plc.setVisibility(isChan && !expanded ? View.VISIBLE : View.GONE);
        if (tabAdapter != null) tabAdapter.notifyDataSetChanged();

        // On the settings tab the menu and options are rebuilt on every pass, so entries that
        // depend on line or track counts appear or vanish as playback changes.
        if (isSet) {
            rebuildMenu();
            rebuildItems();
            if (settingsAdapter != null) settingsAdapter.notifyDataSetChanged();
            if (optionAdapter != null) optionAdapter.notifyDataSetChanged();
            if (settingsList != null && !restoringFocus) {
                final int pos = indexOfItem(selectedItem);
                // The selection moves only when it differs, so a pass does not restart a selection
                // change the user already made.
                if (settingsList.getSelectedItemPosition() != pos) settingsList.setSelection(pos);
            }
        }

        // Panel visibility is set before the fill calls, so a page is filled only while it is the
        // one being shown.
        updatePanelVisibility();
        if (isSet && isAccountPage()) fillAccount();
        if (isSet && isServerPage()) fillServer();
        if (isSet && isAssistantPage()) fillAssistant();
        if (isSet && isAboutPage()) fillAbout();

        // The key packs mode and expansion, e.g. about page collapsed is 4 << 1 | 0 = 8 and
        // expanded is 9, so layoutDrawer runs only when one of the two changes.
        final int newKey = currentMode() << 1 | (drawerExpanded ? 1 : 0);
        if (newKey != layoutKey) layoutDrawer();

        // Rebind visible rows only
        bindTabRows();
        // Rows already on screen are rebound directly from the current state, in addition to the
        // adapter notifications above.
        bindSettingRows();
        bindCategoryRows();

        // When the rail is expanded, a UiRefreshTask is posted to the tab rail after this pass.
        if (drawerExpanded && tabList != null) tabList.post(new UiRefreshTask(this, 1));
        activity.onDrawerUpdated();
    }

    /**
     * Sizes the drawer to the screen: at most 70% of its width, at least 480dp (capped at 92%),
     * and splits the panels by weight.
     */
    public final void layoutDrawer() {
        // Returns before any sizing when the drawer views are not assigned.
        if (drawerPanel == null) return;
        int mode = currentMode();
        int key = mode << 1 | (drawerExpanded ? 1 : 0);
        // Storing the key here lets refreshDrawer skip the next layout until the mode or expansion
        // changes.
        layoutKey = key;
        // The new revision makes every row re-apply its sizes the next time it is bound.
        layoutRevision++;

        PlayerActivity a = activity;
        DimenUtil.refreshMetrics(a);
        // Preferred width is 680dp expanded or 760dp collapsed, capped at 70% of the screen. For
        // example, on a 1920px screen maxW is 1344, so a scaled 760dp of 1140px is kept.
        int sw = DimenUtil.screenWidth,
                wDp = drawerExpanded ? 680 : 760,
                maxW = sw * 70 / 100;
        int w = DimenUtil.scaleDp(a, wDp);
        if (w > maxW) w = maxW;
        int minW = DimenUtil.scaleDp(a, 480);
        // When the cap is below the 480dp minimum the minimum wins, up to 92% of the screen: on an
        // 800px screen maxW is 560, and a scaled minimum of 720 gives min(720, 736) = 720.
        if (w < minW) w = Math.min(minW, sw * 92 / 100);
        ViewGroup.LayoutParams rootLp = drawerPanel.getLayoutParams();
        if (rootLp != null) { rootLp.width = w; drawerPanel.setLayoutParams(rootLp); }

        // Expanded: left panel + category rail; collapsed: category rail + content
        float leftW, sideW, contentW;
        // Expanded shows the left panel and category rail at 36:64 and hides the content;
        // collapsed hides the left panel and splits rail and content 40:60.
        if (drawerExpanded) {
            leftW = 36f;   sideW = 64f;   contentW = 0f;
        } else {
            leftW = 0f;    sideW = 40f;   contentW = 60f;
        }
        setWeight(leftPanel, leftW);
        setWeight(drawerPanel.findViewById(R.id.sidebar_cat_panel), sideW);
        setWeight(contentPanel, contentW);

        // Scale paddings and text sizes
        if (leftPanel != null) { DimenUtil.setPaddingDp(leftPanel, 12, 16, 8, 16); }
        // The category rail is looked up by id on each layout because it has no field of its own.
        View sc = drawerPanel.findViewById(R.id.sidebar_cat_panel);
        if (sc != null) DimenUtil.setPaddingDp(sc, 10, 24, 6, 10);
        if (contentPanel != null) DimenUtil.setPaddingDp(contentPanel, 14, 24, 14, 10);
        DimenUtil.setSize(gearIcon, 28, 28);
        if (navTitle != null) DimenUtil.setTextSp(navTitle, 24);
        if (versionText != null) DimenUtil.setTextSp(versionText, 12);
        // QR image size
        DimenUtil.setSize(qrImage, 180, 180);
        // Page specific sizes
        if (isServerPage()) applyServerSizes();
        if (isAssistantPage()) applyAssistantSizes();
        if (isAboutPage()) applyAboutSizes();
        sizeLabels(tabList);
        sizeLabels(settingsList);
        sizeLabels(hiddenList);
        sizeLabels(optionList);
        // The rail is measured last, so its height uses the text sizes and paddings set above.
        measureList();
    }

    /**
     * On the settings tab with the rail collapsed, exactly one of the option list and the four
     * page panels is visible; when expanded or on the channel tab, all five are hidden.
     */
    public final void updatePanelVisibility() {
        final boolean showOpts = isSettingsTab(), showAcct = isAccountPage(),
                showServer = isServerPage(), showAssistant = isAssistantPage(),
                showAbout = isAboutPage(), expanded = drawerExpanded;
        if (optionList != null)
            optionList.setVisibility(
                    showOpts && !expanded && !showAcct && !showServer && !showAssistant && !showAbout
                            ? View.VISIBLE : View.GONE);
        if (loginPanel != null)
            loginPanel.setVisibility(showAcct && !expanded ? View.VISIBLE : View.GONE);
        if (serverPanel != null)
            serverPanel.setVisibility(showServer && !expanded ? View.VISIBLE : View.GONE);
        if (assistantPanel != null)
            assistantPanel.setVisibility(showAssistant && !expanded ? View.VISIBLE : View.GONE);
        if (aboutPanel != null)
            aboutPanel.setVisibility(showAbout && !expanded ? View.VISIBLE : View.GONE);
    }

    /** Sets the tab rail height to the measured height of all its rows. */
    public final void measureList() {
        // Sets the rail's height to the sum of its rows' measured heights plus dividers, so it
        // never scrolls. With no adapter rows there is nothing to measure and the height is left
        // unchanged.
        if (tabList == null || tabAdapter == null) return;
        int n = tabAdapter.getCount();
        if (n <= 0) return;
        int w = tabList.getWidth();
        // Before its first layout the list reports width 0, so the left panel's inner width is
        // used, and then a 160dp fallback.
        if (w <= 0 && leftPanel != null) w = leftPanel.getWidth() - leftPanel.getPaddingLeft() - leftPanel.getPaddingRight();
        if (w <= 0) w = DimenUtil.scaleDp(activity, 160);
        int specW = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
        int specH = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int total = 0;
        for (int i = 0; i < n; i++) {
            // Each row is created fresh by the adapter only to be measured and is never attached
            // to the list.
            View item = tabAdapter.getView(i, null, tabList);
            item.measure(specW, specH);
            total += item.getMeasuredHeight();
        }
        int div = tabList.getDividerHeight();
        // Dividers sit only between rows: 2 rows of 76px with a 2px divider give 76 + 76 + 2 =
        // 154.
        if (n > 1 && div > 0) total += div * (n - 1);
        ViewGroup.LayoutParams lp = tabList.getLayoutParams();
        // Layout params are set only when the height changes, so an unchanged rail does not
        // request another layout.
        if (lp != null && lp.height != total) { lp.height = total; tabList.setLayoutParams(lp); }
    }

    /** Rebinds the visible rows of the tab rail. */
    public final void bindTabRows() {
        // ListView children are only the rows on screen, so the adapter position is the first
        // visible position plus the child index.
        if (tabList == null) return;
        int first = tabList.getFirstVisiblePosition();
        for (int i = 0; i < tabList.getChildCount(); i++)
            bindTabRow(first + i, tabList.getChildAt(i));
    }

    /** Rebinds the visible rows of the option list. */
    public final void bindCategoryRows() {
        // Rebinds the option list, which shows listItems, not the activity's categories.
        if (optionList == null) return;
        int first = optionList.getFirstVisiblePosition();
        for (int i = 0; i < optionList.getChildCount(); i++)
            bindOptionRow(first + i, optionList.getChildAt(i));
    }

    /** Rebinds the visible rows of the settings menu. */
    public final void bindSettingRows() {
        // Same offset mapping as bindTabRows; positions past the end of menuItems are ignored by
        // bindSettingRow.
        if (settingsList == null) return;
        int first = settingsList.getFirstVisiblePosition();
        for (int i = 0; i < settingsList.getChildCount(); i++)
            bindSettingRow(first + i, settingsList.getChildAt(i));
    }

    /**
     * Used by the child-lock flows after lockPage or lock state changes: the options are rebuilt,
     * both adapters are told, and focus returns to the option list.
     */
    public final void refreshLists() {
        rebuildItems();
        if (optionAdapter != null) optionAdapter.notifyDataSetChanged();
        if (settingsAdapter != null) settingsAdapter.notifyDataSetChanged();
        if (optionList != null) optionList.requestFocus();
    }

    /**
     * Channel tab focus goes to the activity's channel panel, settings focus to the menu list.
     */
    public final void focusCurrentList() {
        if (activeTab == TAB_CATEGORY) {
            if (activity.channelPanel != null) activity.channelPanel.requestFocus();
        } else {
            if (settingsList != null) settingsList.requestFocus();
        }
    }

    /** @param focus true = collapse the rail and focus the tab's list */
    public final void selectTab(int index, boolean focus) {
        // The previous tab is kept to tell whether settings is being entered, which is the only
        // case that starts a storage measurement.
        int previousTab = activeTab;
        if ((activeTab = tabForIndex(index)) == TAB_SETTINGS) {
            rebuildMenu();
            // After rebuilding, a selection missing from the menu is moved to its first entry, so
            // the highlighted row always exists.
            if (!menuItems.isEmpty() && !menuItems.contains(selectedItem)) selectedItem = menuItems.get(0);
        }
        // With focus the rail collapses and the tab's list takes focus; without it, only the
        // drawer is redrawn and focus stays where it is.
        if (focus) {
            drawerExpanded = false;
            focusArea = FOCUS_LIST;
            refreshDrawer();
            focusCurrentList();
        } else {
            refreshDrawer();
        }
        final PlayerActivity a = activity;
        if (activeTab == TAB_SETTINGS) {
            a.onSettingsOpened();
            // measureStorage is started with a UiRefreshTask in mode 0 only on entry to settings,
            // not on each reselection of the tab.
            if (previousTab != TAB_SETTINGS) MainHandler.measureStorage(a, false, new UiRefreshTask(this, 0));
        } else if (a.isDrawerOpen()) {
            // On the channel tab, an open drawer gets its timer restarted.
            a.restartDrawerTimer();
        }
    }

    /** Applies the option at the given position for the selected settings item. */
    public final void onItemClicked(int pos) {
        // Positions outside listItems are ignored, which covers -1 from a list with no selection.
        if (pos < 0 || pos >= listItems.size()) return;
        ListItem item = listItems.get(pos);
        switch (selectedItem) {
            case M_SOURCE:
                try {
                    // The key holds the line index. Activities with a lineSources list replay the
                    // channel on the new line after a bounds check; otherwise the index goes to
                    // the engine. A key that does not parse, such as a placeholder, throws and is
                    // swallowed.
                    int line = Integer.parseInt(item.key);
                    if (activity.lineSources != null && activity.currentChannel != null) {
                        if (line >= 0 && line < PlayerActivity.linesOf(activity.currentChannel).size()) {
                            activity.currentLineIndex = line;
                            activity.playChannel(activity.currentChannel, activity.lineSources, false);
                            activity.lineLabel(line);
                        }
                    } else {
                        LivePlayEngine engine = activity.engine;
                        if (engine != null) {
                            engine.selectSource(line);
                            activity.onLineChanged();
                        }
                    }
                } catch (Throwable ignored) {}
                break;
            case M_AUDIO:
                // After switching tracks the options and the menu rows are rebuilt at once, so the
                // check mark and the entry's summary show the new track.
                try { activity.selectAudioTrack(Integer.parseInt(item.key)); } catch (Throwable ignored) {}
                rebuildItems();
                if (optionAdapter != null) optionAdapter.notifyDataSetChanged();
                bindSettingRows();
                break;
            case M_SUBTITLE:
                // "off" maps to track -1, which turns subtitles off; other keys are track indexes.
                if ("off".equals(item.key)) activity.selectSubtitleTrack(-1);
                else try { activity.selectSubtitleTrack(Integer.parseInt(item.key)); } catch (Throwable ignored) {}
                rebuildItems();
                if (optionAdapter != null) optionAdapter.notifyDataSetChanged();
                bindSettingRows();
                break;
            case M_ASPECT: {
                // The ratio is saved first and then applied to a running player; with no player it
                // takes effect on the next playback.
                UiSettings.setAspectRatio(activity, item.key);
                MsPlayer player = activity.player;
                if (player != null) player.applySettings();
                break;
            }
            // Toggle options store true only for the "on" key, so any other key means off.
            case M_ZAP: UiSettings.setZapInvert(activity, "on".equals(item.key)); break;
            case M_BOOT: PlaybackLauncher.rememberAppStart(activity, "on".equals(item.key)); break;
            case M_DECODE:
                // The option keys map to soft modes sys=0, sw=1, and anything else (the "ms"
                // option) to 2, the same numbers rebuildItems and the menu summary read. Playback
                // restarts so the decoder choice applies.
                if ("sys".equals(item.key)) UiSettings.setSoftMode(activity, 0);
                else if ("sw".equals(item.key)) UiSettings.setSoftMode(activity, 1);
                else UiSettings.setSoftMode(activity, 2);
                activity.restartPlayback();
                break;
            case M_DEINTERLACE:
                // Deinterlace keys are the mode numbers themselves; playback restarts even if
                // parsing fails.
                try { UiSettings.setDeintMode(activity, Integer.parseInt(item.key)); } catch (Throwable ignored) {}
                activity.restartPlayback();
                break;
            case M_DNS: UiSettings.setDnsProvider(activity, item.key); break;
            case M_EPG:
                if ("off".equals(item.key)) {
                    // "off" saves an all-false array the size of epgSources, which clears every
                    // external guide source.
                    UiSettings.saveEpgSubSelection(activity, new boolean[UiSettings.epgSources.length]);
                } else {
                    boolean[] sel = UiSettings.getEpgSubSelection(activity);
                    // A stored selection whose length no longer matches epgSources is reset to all
                    // false before the toggle.
                    if (sel.length != UiSettings.epgSources.length) sel = new boolean[UiSettings.epgSources.length];
                    // Only the first source whose id equals the key is flipped: with three sources
                    // and key equal to the second, sel[1] toggles and the rest stay as they were.
                    for (int i = 0; i < UiSettings.epgSources.length; i++)
                        if (UiSettings.epgSources[i].equals(item.key)) { sel[i] = !sel[i]; break; }
                    UiSettings.saveEpgSubSelection(activity, sel);
                }
                // The loaded guide counts as expired, so the new selection is fetched now.
                activity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().remove("epg_sub_at").apply();
                EpgManager.startUpdate(activity, true);
                break;
            case M_EPG_TTL:
                try { UiSettings.setEpgSubTtl(activity, Integer.parseInt(item.key)); } catch (Throwable ignored) {}
                break;
            case M_LANGUAGE:
                // Choosing the language already active does nothing. Otherwise the activity's
                // cached texts are cleared, so the reload and channel rebuild read strings in the
                // new language.
                if (!item.key.equals(Localizer.language)) {
                    UiSettings.setUiLang(activity, item.key);
                    Localizer.init(activity);
                    activity.cachedTitles = null;
                    activity.cachedLabels = null;
                    activity.cachedHints = null;
                    activity.cachedEpgText = null;
                    activity.reloadTexts();
                    activity.rebuildChannelList();
                    activity.refreshOverlays();
                    refreshDrawer();
                }
                break;
            case M_HIDE_PACK:
                // Any key other than "hide" shows the built-in sources; the sources reload so the
                // channel list changes at once.
                UiSettings.setHideBuiltin(activity, "hide".equals(item.key));
                activity.reloadSources();
                break;
            case M_SKIN:
                // The method returns at once, skipping the refresh and toast for the replaced
                // instance.
                if (!item.key.equals(UiSettings.getUiSkin(activity))) {
                    applySkin(activity, item.key);
                    return;
                }
                break;
            case M_CHILD_LOCK_APP:
                // Each child-lock branch below either refreshes the lists or returns early, so
                // none of them reaches the shared toast at the end.
                if (item == null || item.key == null) return;
                if ("cl_back".equals(item.key)) {
                    lockPage = 0;
                } else if (item.key.startsWith("ch:") || item.key.startsWith("cat:")) {
                    try {
                        // Channel keys are "ch:" plus the id and category keys "cat:" plus the id,
                        // so the id starts at offset 3 or 4; a malformed id throws and is
                        // swallowed before applyChildLock.
                        if (item.key.startsWith("ch:")) {
                            long cid = Long.parseLong(item.key.substring(3));
                            CategoryRules.setChannelHidden(cid, !CategoryRules.isChannelHidden(cid));
                        } else {
                            long cat = Long.parseLong(item.key.substring(4));
                            CategoryRules.setCategoryHidden(cat, !CategoryRules.isCategoryLocked(cat));
                        }
                        activity.applyChildLock();
                    } catch (Throwable ignored) {}
                } else if ("set_pin".equals(item.key) || "change_pin".equals(item.key)) {
                    // Setting, changing and unlocking all go through the PIN dialog, and the lists
                    // are refreshed from its listener, not here.
                    promptPin(true);
                    return;
                } else if ("unlock".equals(item.key)) {
                    promptPin(false);
                    return;
                } else if ("hide_chs".equals(item.key)) {
                    lockPage = 1;
                } else if ("hide_cats".equals(item.key)) {
                    lockPage = 2;
                } else if ("lock_now".equals(item.key)) {
                    // Zero makes the unlock window end immediately, then the lock is applied and
                    // the page returns to the overview.
                    AppHelper.lockUntilMillis = 0L;
                    lockPage = 0;
                    activity.applyChildLock();
                    try { ToastUtil.show(activity, Localizer.getString("childLock.locked", "Locked", "已上锁"), Toast.LENGTH_SHORT); } catch (Throwable ignored) {}
                    refreshLists();
                    return;
                } else {
                    if ("clear".equals(item.key)) {
                        // Clearing asks for confirmation first; the OK path runs through
                        // ActionCallback with mode 6.
                        DialogManager.showConfirmDialog(activity,
                                Localizer.getString("childLock.clear", "Clear child lock", "清除童锁"),
                                Localizer.getString("childLock.clearBody", "Clear PIN, hidden channels and locked categories.", "将清除密码、隐藏频道与加密分类。"),
                                Localizer.getString("common.ok", "OK", "确定"),
                                new ActionCallback(this, 6),
                                Localizer.getString("common.cancel", "Cancel", "取消"),
                                null, true, false);
                    }
                    return;
                }
                refreshLists();
                return;
            case M_UA:
                // "custom" opens the user-agent dialog, which gets a UiRefreshTask in mode 2, and
                // returns without the shared refresh; "builtin" stores an empty string, which
                // rebuildItems reads as built-in.
                if ("custom".equals(item.key)) {
                    DialogManager.showUserAgentDialog(activity, new UiRefreshTask(this, 2));
                    return;
                }
                UiSettings.setUserAgent(activity, "");
                break;
            case M_DPAD_LR:
                UiSettings.setDpadMode(activity, item.key);
                break;
            case M_CLEAR_DATA_APP:
                // Clearing data is handled entirely by MainHandler's confirmation, so the list is
                // not rebuilt here.
                MainHandler.confirmClearData(activity);
                return;
            case M_PLUGIN_EXT_APP: {
                // The plugin is found by the id stored as the option key; an id no longer
                // installed opens nothing.
                ArrayList<PluginEntry> ps = PluginInstaller.plugins();
                PluginEntry found = null;
                for (int pi = 0; pi < ps.size(); pi++) {
                    PluginEntry p = ps.get(pi);
                    if (p != null && p.id != null && p.id.equals(item.key)) { found = p; break; }
                }
                if (found != null) PluginInstaller.open(activity, found);
                return;
            }
            case M_VOD_APP:
                AppHelper.showSettingsDialog(activity, "vod");
                return;
            default:
                break;
        }
        // Shared tail for the simple settings: options and menu are rebuilt to show the new state,
        // and the chosen label is toasted as feedback.
        rebuildItems();
        if (optionAdapter != null) optionAdapter.notifyDataSetChanged();
        if (settingsAdapter != null) settingsAdapter.notifyDataSetChanged();
        try { ToastUtil.show(activity, item.label, Toast.LENGTH_SHORT); } catch (Throwable ignored) {}
    }

    /**
     * forSet picks the set or unlock title and is passed to PinInputListener, which handles the
     * entered value; the field takes digits shown as a password.
     */
    public final void promptPin(boolean forSet) {
        String title = forSet ? Localizer.getString("childLock.setPin", "Set PIN", "设置密码") : Localizer.getString("childLock.unlock", "Unlock", "输入密码");
        DialogManager.showInputDialog(activity, title,
                Localizer.getString("childLock.pinHint", "Enter 4 digits", "请输入 4 位数字密码"),
                "****", "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                Localizer.getString("common.ok", "OK", "确定"),
                new PinInputListener(this, forSet),
                Localizer.getString("common.cancel", "Cancel", "取消"));
    }

    /** Rebuilds the settings menu entries. */
    public final void rebuildMenu() {
        // The menu is rebuilt from scratch each time, so its order is the order of the add calls
        // below.
        menuItems.clear();
        // The account entry comes first, and only while a valid server address is stored.
        if (hasValidServer()) menuItems.add(M_ACCOUNT);
        PlayerActivity a = activity;
        // Line switching is offered only with at least two lines to choose from.
        if (a.lineCount() >= 2) menuItems.add(M_SOURCE);
        // Soft mode 0 is the system player; there audio and subtitle entries are left out, and
        // elsewhere each needs at least two tracks.
        boolean embedLive = UiSettings.getEffectiveSoftMode(a) == 0;
        if (!embedLive && a.audioTrackCount() >= 2) menuItems.add(M_AUDIO);
        if (!embedLive && a.subtitleTrackCount() >= 2) menuItems.add(M_SUBTITLE);
        menuItems.add(M_ASPECT);
        menuItems.add(M_ZAP);
        menuItems.add(M_DPAD_LR);
        menuItems.add(M_BOOT);
        // Decoder and deinterlace choices appear only when Pcdn.available() is true.
        if (Pcdn.available()) { menuItems.add(M_DECODE); menuItems.add(M_DEINTERLACE); }
        menuItems.add(M_DNS);
        menuItems.add(M_EPG);
        menuItems.add(M_EPG_TTL);
        menuItems.add(M_HIDE_PACK);
        menuItems.add(M_CHILD_LOCK_APP);
        menuItems.add(M_SERVER);
        menuItems.add(M_LANGUAGE);
        menuItems.add(M_UA);
        menuItems.add(M_SKIN);
        menuItems.add(M_ASSISTANT);
        Handler pluginHandler = PluginInstaller.mainHandler;
        // Both plugin-related entries are added only when at least one plugin is installed.
        if (!PluginInstaller.plugins().isEmpty()) { menuItems.add(M_PLUGIN_EXT_APP); menuItems.add(M_VOD_APP); }
        menuItems.add(M_CLEAR_DATA_APP);
        menuItems.add(M_ABOUT);
        // Keeps selectedItem valid: with no server, one line and the system player, a selection of
        // M_ACCOUNT moves to M_ASPECT, the first entry left.
        if (!menuItems.contains(selectedItem) && !menuItems.isEmpty())
            selectedItem = menuItems.get(0);
    }

    /** Tab rail row; sizes are reapplied when layoutRevision changes. */
    public final void bindTabRow(int position, View row) {
        // Rows past the two tabs are ignored. A row is focused only while the rail has focus and
        // its position is the list's selected one.
        if (row == null || position < 0 || position >= tabModes.length) return;
        ViewHolder h = viewHolder(row, R.id.l1_icon, R.id.l1_label, R.id.l1_chevron);
        int tabMode = tabForIndex(position);
        boolean focused = tabList != null && tabList.hasFocus()
                && tabList.getSelectedItemPosition() == position;
        boolean selected = activeTab == tabMode;
        // Sizes are reapplied only when layoutDrawer has bumped the revision since this row was
        // last sized.
        if (h.layoutRevision != layoutRevision) {
            h.layoutRevision = layoutRevision;
            if (h.title != null) DimenUtil.setTextSp(h.title, 24);
            if (h.subtitle != null) DimenUtil.setTextSp(h.subtitle, 28);
            DimenUtil.setSize(h.icon, 28, 28);
            DimenUtil.setPaddingDp(row, 16, 14, 14, 14);
            row.setMinimumHeight(DimenUtil.scaleDp(activity, 76));
        }
        if (h.title != null) {
            String k = tabMode == TAB_CATEGORY ? "drawer.channels" : "drawer.settings";
            String e = tabMode == TAB_CATEGORY ? "Channels" : "Settings";
            String d = tabMode == TAB_CATEGORY ? "频道列表" : "偏好设置";
            setTextIfChanged(h.title, Localizer.getString(k, e, d));
            h.title.setTextColor(AppSession.getColorCompat(activity, R.color.text));
        }
        // The chevron text is brighter only on the focused row.
        if (h.subtitle != null) h.subtitle.setTextColor(AppSession.getColorCompat(activity, !focused ? R.color.text_muted : R.color.text));
        // The icon takes the accent colour when its row is focused or is the active tab.
        bindIcon(h, tabMode == TAB_SETTINGS ? R.drawable.ic_settings_gear : R.drawable.ic_nav_tv, AppSession.getColorCompat(activity, (focused || selected) ? R.color.epg_accent : R.color.text_muted));
        // Background 0 clears the drawable, so a reused row drops an old highlight.
        row.setBackgroundResource(focused ? R.drawable.bg_ch_card_focused_drawer : (selected ? R.drawable.bg_l1_pill_selected : 0));
    }

    /** Settings menu row; sizes are reapplied when layoutRevision changes. */
    public final void bindSettingRow(int position, View row) {
        // Rows past the end of menuItems are ignored.
        if (row == null || position < 0 || position >= menuItems.size()) return;
        ViewHolder h = viewHolder(row, R.id.set_icon, R.id.set_label, R.id.set_summary);
        int item = menuItems.get(position);
        boolean selected = item == selectedItem;
        // Focus is taken from selectedItem, not the list's selected position, so the highlighted
        // row is always the entry whose options are showing.
        boolean focused = settingsList != null && settingsList.hasFocus() && selected;
        // A selected row in an unfocused menu gets the pill background instead of the focus card.
        boolean highlighted = selected && !focused;
        if (h.layoutRevision != layoutRevision) {
            h.layoutRevision = layoutRevision;
            // Resetting the cached width makes the summary max width be set again below after a
            // relayout.
            h.summaryMaxWidth = 0;
            if (h.title != null) DimenUtil.setTextSp(h.title, 24);
            if (h.subtitle != null) {
                DimenUtil.setTextSp(h.subtitle, 16);
                DimenUtil.setPaddingDp(h.subtitle, 6, 2, 6, 2);
            }
            DimenUtil.setSize(h.icon, 28, 28);
            DimenUtil.setPaddingDp(row, 12, 14, 10, 14);
            row.setMinimumHeight(DimenUtil.scaleDp(activity, 72));
        }
        row.setBackgroundResource(focused ? R.drawable.bg_ch_card_focused_drawer
                : (highlighted ? R.drawable.bg_l1_pill_selected : 0));
        int iconRes, iconColor;
        // Each entry has a fixed drawable and colour int; the default branch covers any id not
        // listed.
        switch (item) {
            case M_SOURCE: iconRes = R.drawable.ic_set_sliders; iconColor = -278748; break;
            case M_AUDIO: iconRes = R.drawable.ic_set_audio; iconColor = -290244; break;
            case M_SUBTITLE: iconRes = R.drawable.ic_set_sub; iconColor = -757066; break;
            case M_ASPECT: iconRes = R.drawable.ic_set_maximize; iconColor = -14494738; break;
            case M_ZAP: iconRes = R.drawable.ic_set_rotate; iconColor = -13315175; break;
            case M_BOOT: iconRes = R.drawable.ic_set_power; iconColor = -495247; break;
            case M_DECODE: iconRes = R.drawable.ic_set_cpu; iconColor = -8286984; break;
            case M_DEINTERLACE: iconRes = R.drawable.ic_set_layers; iconColor = -5796870; break;
            case M_DNS: iconRes = R.drawable.ic_set_globe; iconColor = -13058568; break;
            case M_EPG: iconRes = R.drawable.ic_set_layers; iconColor = -5796870; break;
            case M_EPG_TTL: iconRes = R.drawable.ic_set_compass; iconColor = -4160260; break;
            case M_LANGUAGE: iconRes = R.drawable.ic_set_compass; iconColor = -13773633; break;
            case M_HIDE_PACK: iconRes = R.drawable.ic_set_sliders; iconColor = -6035915; break;
            case M_SERVER: iconRes = R.drawable.ic_set_server; iconColor = -7035976; break;
            case M_ACCOUNT: iconRes = R.drawable.ic_set_user; iconColor = -10443270; break;
            case M_ABOUT: iconRes = R.drawable.ic_info; iconColor = -7035976; break;
            case M_SKIN: iconRes = R.drawable.ic_set_layers; iconColor = -1541639; break;
            case M_CHILD_LOCK_APP: iconRes = R.drawable.ic_set_user; iconColor = -278748; break;
            case M_ASSISTANT: iconRes = R.drawable.ic_set_globe; iconColor = -11870592; break;
            case M_UA: iconRes = R.drawable.ic_set_globe; iconColor = -340971; break;
            case M_DPAD_LR: iconRes = R.drawable.ic_set_sliders; iconColor = -7035976; break;
            case M_CLEAR_DATA_APP: iconRes = R.drawable.ic_set_rotate; iconColor = -495247; break;
            case M_PLUGIN_EXT_APP: iconRes = R.drawable.ic_set_layers; iconColor = -8286984; break;
            case M_VOD_APP: iconRes = R.drawable.ic_set_layers; iconColor = -13058568; break;
            default: iconRes = R.drawable.ic_set_sliders; iconColor = -7035976;
        }
        bindIcon(h, iconRes, iconColor);
        if (h.title != null) {
            String v;
            switch (item) {
                case M_SOURCE: v = Localizer.getString("settings.source", "Source", "播放切源"); break;
                case M_AUDIO: v = Localizer.getString("settings.audioTrack", "Audio", "音轨"); break;
                case M_SUBTITLE: v = Localizer.getString("settings.subtitle", "Subtitle", "字幕"); break;
                case M_ASPECT: v = Localizer.getString("settings.aspect", "Aspect", "画面比例"); break;
                case M_ZAP: v = Localizer.getString("settings.zap", "Zap invert", "换台方向"); break;
                case M_DPAD_LR: v = Localizer.getString("settings.dpadLrTitle", "Left/Right keys", "左右按键"); break;
                case M_BOOT: v = Localizer.getString("settings.boot", "Auto boot", "开机自启"); break;
                case M_DECODE: v = Localizer.getString("settings.decode", "Decoder", "解码引擎"); break;
                case M_DEINTERLACE: v = Localizer.getString("settings.deintTitle", "Deinterlace", "去隔行"); break;
                case M_DNS: v = Localizer.getString("settings.dnsTitle", "DNS", "DNS 解析"); break;
                case M_EPG: v = Localizer.getString("settings.epgTitle", "External EPG", "外部EPG"); break;
                case M_EPG_TTL: v = Localizer.getString("settings.epgTtlTitle", "EPG cache", "EPG有效期"); break;
                case M_HIDE_PACK: v = Localizer.getString("settings.hidePack", "Builtin", "内置源"); break;
                case M_CHILD_LOCK_APP: v = Localizer.getString("childLock.title", "Child lock", "童锁"); break;
                case M_SERVER: v = Localizer.getString("settings.server", "Server", "服务器"); break;
                // The account title has three forms: device mode, signed in, or the sign-in
                // prompt.
                case M_ACCOUNT: v = Activation.isDeviceMode() ? Localizer.getString("drawer.myDevice", "My device", "我的设备") : (AppSession.isLoggedIn() ? Localizer.getString("settings.tabCenter", "Profile", "个人中心") : Localizer.getString("settings.tabLogin", "Account", "账户登录")); break;
                case M_LANGUAGE: v = Localizer.getString("settings.lang", "Language", "界面语言"); break;
                case M_UA: v = Localizer.getString("settings.uaTitle", "User-Agent", "User-Agent"); break;
                case M_SKIN: v = Localizer.getString("settings.skinTitle", "Appearance", "外观皮肤"); break;
                case M_ASSISTANT: v = Localizer.getString("settings.tabCustom", "Phone assistant", "手机助手"); break;
                case M_PLUGIN_EXT_APP: v = Localizer.getString("ext.title", "Plugin extensions", "插件扩展"); break;
                case M_VOD_APP: v = Localizer.getString("vod.myVideos", "My videos", "我的视频"); break;
                case M_CLEAR_DATA_APP: v = Localizer.getString("settings.clearData", "Clear data", "清除数据"); break;
                case M_ABOUT: v = Localizer.getString("settings.about", "About", "关于"); break;
                default: v = ""; break;
            }
            setTextIfChanged(h.title, v);
            h.title.setTextColor(AppSession.getColorCompat(activity, R.color.text));
        }
        if (h.subtitle != null) {
            String s = "";
            switch (item) {
                case M_SOURCE: {
                    int cur;
                    if (activity.lineSources != null) {
                        cur = activity.currentLineIndex;
                    } else {
                        LivePlayEngine engine = activity.engine;
                        cur = engine != null ? engine.currentLine() : 0;
                    }
                    int total = activity.lineCount();
                    if (total > 0) s = activity.lineLabel(cur >= 0 && cur < total ? cur : 0);
                    break;
                }
                case M_AUDIO: {
                    if (activity.audioTrackCount() <= 0) s = Localizer.getString("track.audioNone", "No alternate audio track", "没有其它音轨");
                    else { int cur = activity.currentAudioTrack(); s = cur >= 0 ? activity.audioTrackName(cur) : Localizer.getString("track.choose", "Choose", "选择"); }
                    break;
                }
                case M_SUBTITLE: {
                    if (activity.subtitleTrackCount() <= 0) s = Localizer.getString("track.subNone", "No subtitle track", "没有字幕轨");
                    else { int cur = activity.currentSubtitleTrack(); s = cur >= 0 ? activity.subtitleTrackName(cur) : Localizer.getString("track.subOff", "Off", "关闭字幕"); }
                    break;
                }
                case M_ASPECT: {
                    String key = UiSettings.getAspectRatio(activity);
                    // Any stored ratio other than the four named ones, including "auto", shows as
                    // Auto.
                    s = "16:9".equals(key) ? "16:9" : "4:3".equals(key) ? "4:3"
                            : "orig".equals(key) ? Localizer.getString("settings.aspectOrig", "Original", "原始")
                            : "fill".equals(key) ? Localizer.getString("settings.aspectFill", "Fill", "铺满")
                            : Localizer.getString("settings.aspectAuto", "Auto", "自动");
                    break;
                }
                case M_ZAP:
                    s = UiSettings.isZapInvert(activity) ? Localizer.getString("settings.toggleOn", "ON", "开") : Localizer.getString("settings.toggleOff", "OFF", "关");
                    break;
                case M_DPAD_LR:
                    s = UiSettings.isDpadSourceMode(activity) ? Localizer.getString("settings.dpadLrSource", "Change source", "切频道源") : Localizer.getString("settings.dpadLrSeek", "Timeshift/EPG", "时移/EPG");
                    break;
                case M_BOOT:
                    s = UiSettings.isAppStarted(activity) ? Localizer.getString("settings.toggleOn", "ON", "开") : Localizer.getString("settings.toggleOff", "OFF", "关");
                    break;
                case M_DECODE: {
                    int idx = UiSettings.getSoftMode(activity);
                    // Values other than 0 and 1 show as the built-in decoder, matching
                    // onItemClicked's mapping.
                    s = idx == 0 ? Localizer.getString("settings.decodeSys", "System player", "系统播放器")
                            : idx == 1 ? Localizer.getString("settings.decodeSw", "Software decoder", "软件解码器")
                            : Localizer.getString("settings.decodeMs", "Built-in HW decoder", "内置硬解码");
                    break;
                }
                case M_DEINTERLACE: {
                    int idx = UiSettings.getDeintMode(activity);
                    // Modes other than 1 to 3 show as Off.
                    s = idx == 1 ? Localizer.getString("settings.deintTunnel", "Hardware", "硬件直通")
                            : idx == 2 ? Localizer.getString("settings.deintAuto", "GL Auto", "GL自动")
                            : idx == 3 ? Localizer.getString("settings.deintForce", "GL Force", "GL强制")
                            : Localizer.getString("settings.deintOff", "Off", "关闭");
                    break;
                }
                case M_DNS:
                    s = UiSettings.getDnsLabel(UiSettings.resolveDnsProvider(activity));
                    break;
                case M_EPG: s = UiSettings.getEpgSummary(activity); break;
                case M_EPG_TTL: s = UiSettings.formatTtlLabel(UiSettings.getEpgSubTtl(activity)); break;
                case M_HIDE_PACK:
                    s = UiSettings.isHideBuiltin(activity) ? Localizer.getString("settings.hideHide", "Hide", "隐藏内置") : Localizer.getString("settings.hideShow", "Show", "显示内置");
                    break;
                case M_CHILD_LOCK_APP: {
                    String pin = "";
                    Context ctx = AppHelper.appContext;
                    // With no app context the PIN counts as empty. No PIN shows Off; otherwise an
                    // active child lock shows Unlocked and an inactive one shows On.
                    if (ctx != null) pin = ctx.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getString("child_lock_pin", "");
                    if (TextUtils.isEmpty(pin)) s = Localizer.getString("childLock.off", "Off", "未开启");
                    else s = AppHelper.isChildLockActive()
                            ? Localizer.getString("childLock.unlocked", "Unlocked", "已解锁")
                            : Localizer.getString("childLock.on", "On", "已开启");
                    break;
                }
                case M_SERVER:
                    s = UiSettings.getConfigUrl(activity);
                    // An empty config address shows the "Configure" prompt.
                    if (TextUtils.isEmpty(s)) s = Localizer.getString("settings.serverConfigure", "Configure", "配置");
                    break;
                case M_ACCOUNT: {
                    boolean dev = Activation.isDeviceMode();
                    s = dev ? Localizer.getString("settings.tabActivate", "Activate", "设备激活")
                            : AppSession.isLoggedIn() ? Localizer.getString("account.logout", "Sign out", "退出登录")
                            : Localizer.getString("account.loginBtn", "Sign in", "登录");
                    break;
                }
                case M_LANGUAGE: {
                    int li = Localizer.languageIndex(Localizer.language);
                    // An unknown language index leaves the summary empty, so it is hidden below.
                    if (li >= 0) s = Localizer.languageNames[li];
                    break;
                }
                case M_UA: s = DialogManager.getUserAgentSummary(); break;
                case M_SKIN: s = "drawer".equals(UiSettings.getUiSkin(activity)) ? Localizer.getString("settings.skinDrawer", "Stereo", "立体") : Localizer.getString("settings.skinClassic", "Classic", "经典"); break;
                case M_ASSISTANT: s = Localizer.getString("settings.customBadge", "Custom", "自定义"); break;
                case M_PLUGIN_EXT_APP: {
                    ArrayList<PluginEntry> ps = PluginInstaller.plugins();
                    if (ps.isEmpty()) s = Localizer.getString("ext.empty", "No plugins", "暂无");
                    else {
                        PluginEntry sel = null;
                        for (int pi = 0; pi < ps.size(); pi++) {
                            PluginEntry p = ps.get(pi);
                            if (p != null && PluginInstaller.isEnabled(activity, p.id)) { sel = p; break; }
                        }
                        // The summary names the first enabled plugin, or the first plugin when
                        // none is enabled.
                        PluginEntry sub = sel != null ? sel : ps.get(0);
                        s = PluginInstaller.label(activity, sub);
                    }
                    break;
                }
                case M_VOD_APP: s = Localizer.getString("vod.openPanel", "Browse", "浏览"); break;
                case M_CLEAR_DATA_APP: {
                    long bytes = StorageUtil.cachedSize;
                    // A negative cached size leaves the summary empty, which hides the badge.
                    if (bytes >= 0L) s = MainHandler.formatBytes(bytes);
                    break;
                }
                case M_ABOUT: s = "v1.0.2"; break;
                default: break;
            }
            // Empty summaries are hidden instead of showing an empty badge.
            if (TextUtils.isEmpty(s)) { h.subtitle.setVisibility(View.GONE); }
            else {
                h.subtitle.setVisibility(View.VISIBLE);
                setTextIfChanged(h.subtitle, s);
                h.subtitle.setBackgroundResource(R.drawable.bg_cat_count);
                h.subtitle.setTextColor(AppSession.getColorCompat(activity, R.color.text_muted));
                // The listed entries get a 260dp summary width; all others get 220dp.
                int mw = DimenUtil.scaleDp(activity, (item == M_SERVER || item == M_ABOUT || item == M_HIDE_PACK || item == M_CHILD_LOCK_APP || item == M_DNS || item == M_EPG || item == M_EPG_TTL || item == M_UA || item == M_PLUGIN_EXT_APP) ? 260 : 220);
                // setMaxWidth is called only when the width changes from what the holder last set.
                if (h.summaryMaxWidth != mw) { h.summaryMaxWidth = mw; h.subtitle.setMaxWidth(mw); }
            }
        }
    }

    /**
     * Drawer key handling: LEFT/RIGHT move between tab rail, menu and options; OK/ENTER opens
     * the selected entry or runs the page action.
     */
    public final boolean handleKey(int keyCode) {
        // Returns false while the drawer is closed, so the activity handles the key itself.
        final PlayerActivity a = activity;
        if (!a.isDrawerOpen()) return false;
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            // MENU on the collapsed channel tab is left to the activity; from anywhere else it
            // jumps to settings.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (activeTab == TAB_CATEGORY && !drawerExpanded) return false;
                openSettings();
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    if (drawerExpanded) {
                        // When expanded, LEFT works only from the menu or channel panel and moves
                        // focus onto the rail; from the rail it is swallowed.
                        if (focusArea != FOCUS_LIST) return true;
                        focusArea = FOCUS_TABS;
                        refreshDrawer();
                        if (tabList != null) tabList.requestFocus();
                        return true;
                    }
                    if (focusArea != FOCUS_OPTION) {
                        // Collapsed, LEFT from the list expands the rail and selects the row of
                        // the active tab.
                        if (focusArea == FOCUS_LIST) {
                            drawerExpanded = true;
                            focusArea = FOCUS_TABS;
                            refreshDrawer();
                            if (tabList != null) {
                                int index = 0;
                                for (int i = 0; i < tabModes.length; i++) {
                                    if (tabModes[i] == activeTab) { index = i; break; }
                                }
                                tabList.setSelection(index);
                                tabList.requestFocus();
                            }
                        }
                        return true;
                    }
                    // From the options, LEFT goes back to the list, except on a child-lock
                    // sub-page, where it first returns to the lock overview.
                    if (activeTab != TAB_SETTINGS || selectedItem != M_CHILD_LOCK_APP || lockPage == 0) {
                        focusArea = FOCUS_LIST;
                        refreshDrawer();
                        focusCurrentList();
                        return true;
                    }
                    lockPage = 0;
                    rebuildItems();
                    if (optionAdapter != null) optionAdapter.notifyDataSetChanged();
                    if (optionList != null) optionList.requestFocus();
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    if (drawerExpanded) {
                        // RIGHT on the rail confirms the tab: the rail collapses and that tab's
                        // list gets focus.
                        if (focusArea == FOCUS_TABS) {
                            selectTab(activeTab, true);
                            return true;
                        }
                        if (focusArea != FOCUS_LIST) return true;
                        // On the channel tab, RIGHT moves into the channel list only when the
                        // activity has one; otherwise the key is swallowed.
                        if (activeTab == TAB_CATEGORY) {
                            if (!a.hasChannelList()) return true;
                            drawerExpanded = false;
                            focusArea = FOCUS_OPTION;
                            refreshDrawer();
                            if (a.channelListView != null) a.channelListView.requestFocus();
                            return true;
                        }
                        if (activeTab != TAB_SETTINGS) return true;
                        // About has no options, so RIGHT on it is swallowed.
                        if (selectedItem == M_ABOUT) return true;
                    } else {
                        if (focusArea != FOCUS_LIST) return true;
                        if (activeTab == TAB_CATEGORY) {
                            if (!a.hasChannelList()) return true;
                            focusArea = FOCUS_OPTION;
                            refreshDrawer();
                            if (a.channelListView != null) a.channelListView.requestFocus();
                            return true;
                        }
                        if (activeTab != TAB_SETTINGS) return true;
                        if (selectedItem == M_ABOUT) return true;
                    }
                    // RIGHT on a settings entry opens it: focus moves to its options or page.
                    selectMenu(indexOfItem(selectedItem), true);
                    return true;
                }
                // DPAD_CENTER falls through to the same OK handling as ENTER; any other key
                // returns false.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    break;
                default:
                    return false;
            }
        }
        // OK while expanded: on the rail it confirms the tab, and on the list it opens the entry,
        // as RIGHT does.
        if (drawerExpanded) {
            if (focusArea == FOCUS_TABS) {
                selectTab(activeTab, true);
                return true;
            }
            if (focusArea == FOCUS_LIST) {
                if (activeTab == TAB_SETTINGS) {
                    if (selectedItem != M_ABOUT) selectMenu(indexOfItem(selectedItem), true);
                    return true;
                }
                if (!a.hasChannelList()) return true;
                drawerExpanded = false;
                focusArea = FOCUS_OPTION;
                refreshDrawer();
                if (a.channelListView != null) a.channelListView.requestFocus();
                return true;
            }
        }
        if (focusArea != FOCUS_LIST) {
            // OK inside a settings page runs that page's action: account submit, server save, or a
            // click in the assistant or about panel.
            if (focusArea == FOCUS_OPTION && activeTab == TAB_SETTINGS) {
                if (isAccountPage()) {
                    submitAccount();
                    return true;
                }
                if (isServerPage()) {
                    saveServer();
                    return true;
                }
                View current;
                if (isAssistantPage()) {
                    current = a.getCurrentFocus();
                    // The focused view is clicked only when it is clickable and really inside the
                    // assistant panel (lookup by its id returns the same view); otherwise the
                    // local import button is used.
                    if (current == null || !current.isClickable() || assistantPanel == null
                            || assistantPanel.findViewById(current.getId()) != current) {
                        current = localImportButton;
                        if (current == null) return true;
                    }
                } else {
                    if (!isAboutPage()) {
                        // In the option list, OK applies the selected row; with no selection (-1)
                        // it applies row 0.
                        int selected = optionList != null ? optionList.getSelectedItemPosition() : 0;
                        onItemClicked(selected >= 0 ? selected : 0);
                        return true;
                    }
                    current = a.getCurrentFocus();
                    if (current == null || !current.isClickable()) return true;
                }
                current.performClick();
                return true;
            }
            // OK on the channel list is left to the activity.
            return false;
        }
        // OK on the settings menu opens the entry, except About, which has no options.
        if (activeTab == TAB_SETTINGS) {
            if (selectedItem != M_ABOUT) selectMenu(indexOfItem(selectedItem), true);
            return true;
        }
        // OK on the channel panel moves focus into the channel list when there is one.
        if (!a.hasChannelList()) return true;
        focusArea = FOCUS_OPTION;
        refreshDrawer();
        if (a.channelListView != null) a.channelListView.requestFocus();
        return true;
    }

    /** Option list row. */
    public final void bindOptionRow(int position, View row) {
        // Rows past listItems are ignored. Option rows have no icon, so the icon id is 0 and the
        // check view is the summary slot.
        if (row == null || position < 0 || position >= listItems.size()) return;
        ViewHolder h = viewHolder(row, 0, R.id.opt_label, R.id.opt_check);
        ListItem item = listItems.get(position);
        boolean focused = optionList != null && optionList.hasFocus()
                && optionList.getSelectedItemPosition() == position;
        if (h.layoutRevision != layoutRevision) {
            h.layoutRevision = layoutRevision;
            if (h.title != null) DimenUtil.setTextSp(h.title, 24);
            if (h.subtitle != null) DimenUtil.setTextSp(h.subtitle, 26);
            DimenUtil.setPaddingDp(row, 16, 16, 16, 16);
            row.setMinimumHeight(DimenUtil.scaleDp(activity, 76));
        }
        if (h.title != null) {
            setTextIfChanged(h.title, item.label);
            h.title.setTextColor(AppSession.getColorCompat(activity, R.color.text));
        }
        if (h.subtitle != null) {
            // The check mark shows only on the selected option.
            h.subtitle.setVisibility(item.selected ? View.VISIBLE : View.GONE);
            h.subtitle.setTextColor(AppSession.getColorCompat(activity, R.color.accent));
        }
        // Background 0 clears a reused row's focus card.
        row.setBackgroundResource(focused ? R.drawable.bg_ch_card_focused_drawer : 0);
    }

    /**
     * Opens settings collapsed, with focus on the menu.
     */
    public final void openSettings() {
        activeTab = TAB_SETTINGS;
        drawerExpanded = false;
        focusArea = FOCUS_LIST;
        rebuildMenu();
        // The first entry that has an option list becomes the default, skipping account, about,
        // assistant, clear data and both plugin entries. For a menu starting [ACCOUNT, SOURCE,
        // ...] the default is SOURCE.
        int def = -1;
        for (int p = 0; p < menuItems.size(); p++) {
            int id = menuItems.get(p);
            if (id == M_ACCOUNT || id == M_ABOUT || id == M_ASSISTANT
                    || id == M_CLEAR_DATA_APP || id == M_PLUGIN_EXT_APP || id == M_VOD_APP) continue;
            def = id;
            break;
        }
        // No regular entry: fall back to the first entry, or the aspect item when empty
        if (def < 0) def = menuItems.isEmpty() ? M_ASPECT : menuItems.get(0);
        selectedItem = def;
        rebuildItems();
        refreshDrawer();
        final PlayerActivity ap = activity;
        ap.hideOverlays();
        // The wanted entry is captured after refreshDrawer, which may have changed selectedItem
        // through rebuildMenu.
        final int want = selectedItem;
        if (settingsList != null && (menuItems.contains(want) || menuItems.isEmpty())) {
            selectedItem = want;
            final int pos = indexOfItem(want);
            // restoringFocus stops refreshDrawer from moving the selection while this method sets
            // it; the posted ListRefresher gets the wanted entry and position for after the list's
            // next pass.
            restoringFocus = true;
            settingsList.setSelection(pos);
            settingsList.requestFocus();
            settingsList.post(new ListRefresher(this, want, pos));
        }
        ap.onSettingsOpened();
        // Storage is measured on every open, so the clear-data size is current.
        MainHandler.measureStorage(ap, false, new UiRefreshTask(this, 0));
    }

    /** @param activateOptions true = move focus to options list; false = preview only */
    public final void selectMenu(int position, boolean activateOptions) {
        // Out-of-range positions are ignored. The old page mode is taken before the selection
        // changes so the preview path can tell whether a different page must be filled.
        if (position < 0 || position >= menuItems.size()) return;
        int prevMode = currentMode();
        selectedItem = menuItems.get(position);
        // Leaving the child-lock entry resets its sub-page, so it reopens on the overview.
        if (selectedItem != M_CHILD_LOCK_APP) lockPage = 0;
        rebuildItems();
        if (optionAdapter != null) optionAdapter.notifyDataSetChanged();

        final PlayerActivity a = activity;
        if (activateOptions) {
            // About has no options, so opening it leaves focus on the menu.
            if (isAboutPage()) {
                drawerExpanded = false;
                focusArea = FOCUS_LIST;
                refreshDrawer();
                if (settingsList != null) settingsList.requestFocus();
                if (a.isDrawerOpen()) a.restartDrawerTimer();
                return;
            }
            drawerExpanded = false;
            focusArea = FOCUS_OPTION;
            refreshDrawer();
            // Focus lands on the page's first usable control: the account field if visible, else
            // the sign button; the server field, else save; the local import button, else URL
            // import; otherwise the option list.
            if (isAccountPage()) {
                if (accountInput != null && accountInput.getVisibility() == View.VISIBLE)
                    accountInput.requestFocus();
                else if (signButton != null) signButton.requestFocus();
            } else if (isServerPage()) {
                if (serverInput != null && serverInput.getVisibility() == View.VISIBLE)
                    serverInput.requestFocus();
                else if (saveButton != null) saveButton.requestFocus();
            } else if (isAssistantPage()) {
                if (localImportButton != null) localImportButton.requestFocus();
                else if (urlImportButton != null) urlImportButton.requestFocus();
            } else if (optionList != null) {
                optionList.requestFocus();
            }
            if (a.isDrawerOpen()) a.restartDrawerTimer();
        } else {
            // Preview path (moving along the menu): the old menu is copied so a change in entries
            // can be detected after rebuilding.
            ArrayList<Integer> previous_menuItems = new ArrayList<Integer>(menuItems);
            rebuildMenu();
            // A full refresh is needed when not on settings, when expanded, or when the entries
            // changed, because positions may have shifted; otherwise only panels and rows are
            // updated.
            if (!isSettingsTab() || drawerExpanded || !previous_menuItems.equals(menuItems)) {
                refreshDrawer();
            } else {
                updatePanelVisibility();
                final int mode = currentMode();
                // A page is filled only when the mode changed, so moving between two option-list
                // entries does not refill a page.
                if (mode != prevMode) {
                    if (mode == 1) fillAccount();
                    else if (mode == 2) fillServer();
                    else if (mode == 3) fillAssistant();
                    else if (mode == 4) fillAbout();
                }
                bindSettingRows();
                bindCategoryRows();
            }
            if (a.isDrawerOpen()) a.restartDrawerTimer();
        }
    }

    /** Fills the about page. */
    public final void fillAbout() {
        // Fills the about texts, starts the QR render and applies the about sizes. Lines whose
        // value is empty are hidden by setLink.
        PlayerActivity a = activity;
        if (aboutTitle != null) aboutTitle.setText(Localizer.getString("about.title", "About us", "关于我们"));
        if (aboutBody != null) aboutBody.setText(Localizer.getString("about.body",
                "MS Player is a client for self-hosted msServer platforms.\n\n"
                + "Hotels and regional operators deploy their own infrastructure. We provide the software platform, licensing, and deployment support.",
                "MS 播放器是自建 msServer 平台的客户端。\n\n"
                + "酒店与区域运营商自行部署基础设施。我们提供软件平台、授权与部署支持。"));
        if (aboutVersion != null) aboutVersion.setText(Localizer.getFormattedString("about.versionFmt", "Version %s", "版本 %s", "1.0.2"));
        if (aboutArch != null) aboutArch.setText(Localizer.getFormattedString("about.abiFmt", "Architecture: %s", "系统架构：%s", AppSession.joinNames(AppSession.getSupportedAbis())));
        if (aboutDeviceId != null) aboutDeviceId.setText(AppHelper.describeMemoryAndStorage(a));
        String ipFmt = Localizer.getString("about.ipFmt", "IP: %s", "IP信息：%s");
        // GeoLocator.ensureLoaded is called before each read; a null IP or location becomes "" and
        // that line is hidden.
        GeoLocator.ensureLoaded();
        setLink(aboutIp, ipFmt, GeoLocator.ip == null ? "" : GeoLocator.ip, null);
        String geoFmt = Localizer.getString("about.geoFmt", "Location: %s", "位置：%s");
        GeoLocator.ensureLoaded();
        setLink(aboutLocation, geoFmt, GeoLocator.geo != null ? GeoLocator.geo : "", null);
        final String email = "support@contact.example", website = "https://www.site.example", tgUrl = "https://t.me/example_channel";
        String qq = "10000000";
        // Email gets a mailto target, website and Telegram open their own address, and the QQ line
        // has no click target.
        setLink(aboutEmail, Localizer.getString("about.emailFmt", "Email: %s", "邮箱：%s"), email, TextUtils.isEmpty(email) ? null : "mailto:" + email);
        setLink(aboutWebsite, Localizer.getString("about.webFmt", "Website: %s", "网站：%s"), website, website);
        setLink(aboutTelegram, Localizer.getString("about.telegramFmt", "Telegram: %s", "Telegram：%s"), tgUrl, tgUrl);
        setLink(aboutQq, Localizer.getString("about.qqFmt", "QQ group: %s", "QQ群：%s"), qq, null);
        // QR code
        if (aboutQrImage != null) {
            if (TextUtils.isEmpty(tgUrl)) {
                aboutQrImage.setImageBitmap(null);
                aboutQrImage.setVisibility(View.GONE);
            } else {
                int qrDp = DimenUtil.scaleDp(a, 112);
                int minDp = DimenUtil.scaleDp(a, 96);
                // The QR view is at least 96dp scaled, and the bitmap is rendered at twice that
                // with a 256px minimum: a 168px view gets a 336px bitmap.
                int szDp = Math.max(qrDp, minDp);
                // Apply explicit size
                ViewGroup.LayoutParams lp = aboutQrImage.getLayoutParams();
                if (lp != null) { lp.width = szDp; lp.height = szDp; aboutQrImage.setLayoutParams(lp); }
                int qrPx = Math.max(256, szDp * 2);
                // The QR bitmap is built on a separate thread by HelperTask in mode 0.
                new Thread(new HelperTask(this, tgUrl, qrPx, 0),
                        "drawer-about-qr").start();
            }
        }
        applyAboutSizes();
    }

    /** Fills the account page; the QR code is shown for activation or when not signed in. */
    public final void fillAccount() {
        boolean dev = Activation.isDeviceMode();
        boolean loggedIn = !dev && AppSession.isLoggedIn();
        // Device mode never shows a member profile: a leftover sign-in is dropped here, and the
        // page shows activation.
        if (dev && AppSession.isLoggedIn()) {
            AppSession.logout();
            loggedIn = false;
        }
        if (tabLabel != null)
            tabLabel.setText(dev ? Localizer.getString("settings.tabActivate", "Activate", "设备激活")
                    : (loggedIn ? Localizer.getString("settings.tabCenter", "Profile", "个人中心")
                    : Localizer.getString("settings.tabLogin", "Account", "账户登录")));
        String searchUuid;
        String displayDeviceId = "";
        App _appAc = App.instance;
        // Device id comes from the app when set, else from Pcdn. It is trimmed and upper-cased for
        // display, and "—" is shown when neither has one.
        if (_appAc != null && !TextUtils.isEmpty(_appAc.deviceId))
            searchUuid = App.instance.deviceId;
        else
            searchUuid = Pcdn.deviceUuid();
        if (searchUuid != null && searchUuid.trim().length() != 0)
            displayDeviceId = searchUuid.trim().toUpperCase(Locale.US);
        if (displayDeviceId.length() == 0) displayDeviceId = "—";
        if (dev) {
            if (deviceCodeLabel != null) {
                deviceCodeLabel.setVisibility(View.VISIBLE);
                deviceCodeLabel.setText(Localizer.getString("account.deviceCode", "Device code:", "设备码："));
            }
            if (deviceCodeValue != null) {
                deviceCodeValue.setVisibility(View.VISIBLE);
                deviceCodeValue.setSingleLine(false);
                deviceCodeValue.setMaxLines(2);
                deviceCodeValue.setText(displayDeviceId);
            }
            if (expiryView != null) {
                expiryView.setVisibility(View.VISIBLE);
                int level = Pcdn.devicePlayLevel();
                long vip = Pcdn.deviceVipExpire();
                long svip = Pcdn.deviceSvipExpire();
                // Level 2 or above uses the SVIP expiry, level 1 the VIP expiry, and below that 0,
                // which shows "Not activated".
                long exp = level >= 2 ? svip : (level >= 1 ? vip : 0L);
                long nowMs = Pcdn.nowMs();
                String line = level >= 1 && exp > 0L && exp * 1000L > nowMs
                        ? formatExpiry(exp)
                        : Localizer.getString("account.notActivated", "Not activated", "未激活");
                expiryView.setText(Localizer.getFormattedString("account.expireLine", "Valid until: %1$s", "有效期：%1$s", line));
            }
        } else if (loggedIn) {
            JSONObject prof = AppSession.getMemberInfo();
            String uemail = prof != null ? prof.optString("email", "") : "";
            String nick = prof != null ? prof.optString("nickname", "") : "";
            String who = uemail.isEmpty() ? "—" : uemail;
            if (!nick.isEmpty())
                who = Localizer.getFormattedString("account.acctWithNick", "%1$s · %2$s", "%1$s（%2$s）", who, nick);
            if (deviceCodeLabel != null) {
                deviceCodeLabel.setVisibility(View.VISIBLE);
                deviceCodeLabel.setText(Localizer.getString("account.nameLabel", "Account name", "账号"));
            }
            if (deviceCodeValue != null) {
                deviceCodeValue.setVisibility(View.VISIBLE);
                deviceCodeValue.setText(who);
            }
            String level = prof != null ? prof.optString("level", "normal") : "normal";
            long vipExp = prof != null ? prof.optLong("vip_expire", 0L) : 0L;
            long svipExp = prof != null ? prof.optLong("svip_expire", 0L) : 0L;
            // For svip or vip the matching expiry is used; any other level takes the later of the
            // two, e.g. vip 100 and svip 200 give 200.
            long mainExp = "svip".equalsIgnoreCase(level) ? svipExp
                    : ("vip".equalsIgnoreCase(level) ? vipExp : Math.max(vipExp, svipExp));
            if (expiryView != null) {
                expiryView.setVisibility(View.VISIBLE);
                String levelText = "svip".equalsIgnoreCase(level) ? Localizer.getString("account.levelSvip", "SVIP", "SVIP")
                        : ("vip".equalsIgnoreCase(level) ? Localizer.getString("account.levelVip", "VIP", "VIP")
                        : Localizer.getString("account.levelNormal", "Standard", "普通"));
                // For a signed-in member the device code line is folded into the expiry text.
                expiryView.setText(Localizer.getString("account.deviceCode", "Device code:", "设备码：") + " " + displayDeviceId + "\n"
                        + levelText + " · " + Localizer.getFormattedString("account.expireLine", "Valid until: %1$s", "有效期：%1$s", formatExpiry(mainExp)));
            }
        } else {
            // Not signed in and not in device mode: the profile lines are hidden and only the
            // sign-in form and QR remain.
            if (deviceCodeLabel != null) deviceCodeLabel.setVisibility(View.GONE);
            if (deviceCodeValue != null) deviceCodeValue.setVisibility(View.GONE);
            if (expiryView != null) expiryView.setVisibility(View.GONE);
        }

        // The QR shows for activation and for sign-in, never for a signed-in member.
        boolean showQr = dev || !loggedIn;
        if (qrTitle != null) {
            qrTitle.setVisibility(showQr ? View.VISIBLE : View.GONE);
            if (showQr)
                qrTitle.setText(dev
                        ? Localizer.getString("account.qrActivateTitle", "Scan to activate on phone", "手机扫码快速激活")
                        : Localizer.getString("account.qrTitle", "Scan with WeChat or browser", "微信或浏览器扫码登录"));
        }
        if (qrImage != null) {
            String url = null;
            if (showQr) {
                if (dev) {
                    // An empty url hides the image. The device QR points at the server's web
                    // address, else the md5 setting, with every trailing slash removed before
                    // "/h5/card/" and the device id are appended.
                    url = "";
                    App app = App.instance;
                    if (TextUtils.isEmpty(searchUuid) && app != null) searchUuid = app.deviceId;
                    if (TextUtils.isEmpty(searchUuid)) searchUuid = Pcdn.deviceUuid();
                    if (!TextUtils.isEmpty(searchUuid)) {
                        String svrUrl = "";
                        if (app != null && app.settings != null) {
                            svrUrl = app.settings.webUrl;
                            if (TextUtils.isEmpty(svrUrl)) svrUrl = app.settings.md5;
                        }
                        if (!TextUtils.isEmpty(svrUrl)) {
                            while (svrUrl.endsWith("/")) svrUrl = svrUrl.substring(0, svrUrl.length() - 1);
                            url = svrUrl + "/h5/card/" + searchUuid;
                        }
                    }
                } else {
                    url = Pcdn.qrLogin();
                }
            }
            if (TextUtils.isEmpty(url)) {
                qrImage.setVisibility(View.GONE);
            } else {
                int qrDp = DimenUtil.scaleDp(activity, 168);
                String key = url + "|" + qrDp;
                // A render starts only for a new url or size; the image stays INVISIBLE until
                // qrReady, so the layout does not jump.
                if (!key.equals(lastQrKey)) {
                    lastQrKey = key;
                    qrReady = false;
                    new Thread(new BitmapLoaderTask(this, url, qrDp, key, 1),
                            "drawer-qr").start();
                }
                qrImage.setVisibility(qrReady ? View.VISIBLE : View.INVISIBLE);
            }
        }
        if (nameLabel != null) {
            nameLabel.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
            nameLabel.setText(dev ? Localizer.getString("account.cardLabel", "Activation code:", "激活码：") : Localizer.getString("account.nameLabel", "Account name", "账号"));
        }
        if (accountInput != null) {
            accountInput.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
            accountInput.setHint(dev ? Localizer.getString("account.cardHint", "Enter activation code", "请输入激活码")
                    : Localizer.getString("account.nameHint", "Enter TV service account", "请输入电视服务账号"));
            if (accountInput != null) {
                // Activation codes use a visible, capitalised, suggestion-free ASCII field with
                // inputFilters; account names use an email field with the filters cleared, so
                // switching modes does not leave the code limits active.
                if (dev) {
                    accountInput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    accountInput.setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII
                            | EditorInfo.IME_ACTION_DONE);
                    accountInput.setFilters(inputFilters);
                } else {
                    accountInput.setFilters(new InputFilter[0]);
                    accountInput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    accountInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                }
            }
        }
        if (passwordInput != null) {
            passwordInput.setVisibility(!loggedIn && !dev ? View.VISIBLE : View.GONE);
            passwordInput.setHint(Localizer.getString("account.password", "Password", "密码"));
        }
        if (accountInput != null && signButton != null) {
            // Down and up focus chains: device mode goes from code straight to the button; sign-in
            // goes account, password, button.
            if (!loggedIn && dev) {
                accountInput.setNextFocusDownId(R.id.drawer_device_account_btn);
                signButton.setNextFocusUpId(R.id.drawer_acct_email);
            } else if (!loggedIn && passwordInput != null) {
                accountInput.setNextFocusDownId(R.id.drawer_acct_pwd);
                passwordInput.setNextFocusDownId(R.id.drawer_device_account_btn);
                signButton.setNextFocusUpId(R.id.drawer_acct_pwd);
            }
        }
        // A message already showing is kept; any other state becomes GONE so it takes no space.
        if (messageView != null && messageView.getVisibility() != View.VISIBLE)
            messageView.setVisibility(View.GONE);
        if (signButton != null)
            signButton.setText(loggedIn ? Localizer.getString("account.logout", "Sign out", "退出登录")
                    : (dev ? Localizer.getString("account.activateBtn", "Activate", "激活")
                    : Localizer.getString("account.loginBtn", "Sign in", "登录")));
    }

    /** Fills the phone assistant page and starts loading the LAN QR code. */
    public final void fillAssistant() {
        // Fills the assistant texts and steps, then starts the LAN QR lookup in the background.
        if (assistantTitle != null)
            assistantTitle.setText(Localizer.getString("settings.tabCustom", "Phone assistant", "手机助手"));
        if (assistantSteps != null) {
            // Steps are removed and rebuilt on each fill, so repeated fills do not stack copies.
            assistantSteps.removeAllViews();
            String[] steps = {
                    Localizer.getString("settings.customStep1", "Same Wi-Fi as this TV, then scan to open the helper page", "手机与电视同一 Wi-Fi，扫码打开助手页"),
                    Localizer.getString("settings.customStep2", "Remote: change channel, volume, back", "遥控换台、音量、返回"),
                    Localizer.getString("settings.customStep3", "Push play and upload a channel list (txt / M3U)", "推送播放、上传频道列表（txt / M3U）"),
                    Localizer.getString("settings.customStep4", "Install apps and browse files on the box", "安装应用、浏览本机文件"),
                    Localizer.getString("settings.customStep5", "Sign in; Settings: language, zap, aspect, server, hide built-in sources", "登录电视账号；设置里改语言、换台、画面、服务器、隐藏内置源"),
            };
            for (int i = 0; i < steps.length; i++) {
                String line = steps[i];
                final PlayerActivity a = activity;
                // Rows after the first get an 8dp gap; each row has a fixed 22dp number column,
                // and the step text takes the rest by weight with a 6dp margin.
                int gap = i == 0 ? 0 : DimenUtil.scaleDp(a, 8);
                final int numW = DimenUtil.scaleDp(a, 22);
                LinearLayout row = new LinearLayout(a);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.TOP);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                rowLp.topMargin = gap;
                row.setLayoutParams(rowLp);
                TextView numTv = new TextView(a);
                numTv.setText(String.valueOf(i + 1));
                numTv.setTextColor(AppSession.getColorCompat(a, R.color.epg_accent));
                numTv.setTypeface(Typeface.DEFAULT_BOLD);
                numTv.setGravity(Gravity.CENTER);
                numTv.setMinWidth(numW);
                DimenUtil.setTextSp(numTv, 14);
                TextView stepTv = new TextView(a);
                stepTv.setText(line);
                stepTv.setTextColor(AppSession.getColorCompat(a, R.color.text));
                DimenUtil.setTextSp(stepTv, 12);
                LinearLayout.LayoutParams stepLp = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                stepLp.leftMargin = DimenUtil.scaleDp(a, 6);
                row.addView(numTv, new LinearLayout.LayoutParams(
                        numW, LinearLayout.LayoutParams.WRAP_CONTENT));
                row.addView(stepTv, stepLp);
                assistantSteps.addView(row);
            }
        }
        if (localImportButton != null)
            localImportButton.setText(Localizer.getString("localimport.button",
                    "Import local file (txt / M3U)",
                    "本地文件导入（txt / M3U）"));
        if (urlImportButton != null)
            urlImportButton.setText(Localizer.getString("urlimport.button",
                    "Import from URL (M3U / txt)", "网络连接导入（M3U / txt）"));
        if (scanTitle != null)
            scanTitle.setText(Localizer.getString("settings.customQrTitle",
                    "Scan to connect", "扫码连接电视"));
        if (lanWaitText != null)
            lanWaitText.setText(Localizer.getString("emptyHome.noLan", "Waiting for LAN address…",
                    "等待局域网地址…"));
        applyAssistantSizes();
        // The LAN QR work runs on its own thread through UiRefreshTask in mode 3.
        new Thread(new UiRefreshTask(this, 3), "drawer-lan-qr").start();
    }

    /** Fills the server page. */
    public final void fillServer() {
        // Fills the server page texts and field, then applies the server sizes.
        if (serverTitle != null) serverTitle.setText(Localizer.getString("settings.server", "Server", "服务器"));
        if (serverHint != null) serverHint.setText(Localizer.getString("settings.serverHint", "Config URL", "填写配置地址"));
        if (domainLabel != null) domainLabel.setText(Localizer.getString("setup.urlLabel", "Server domain", "服务器域名"));
        if (serverInput != null) {
            String saved = UiSettings.getConfigUrl(activity);
            // The field is rewritten only when it differs from the saved address, so text being
            // edited is not reset; the cursor goes to the end.
            if (!TextUtils.equals(serverInput.getText(), saved)) {
                serverInput.setText(saved);
                if (!TextUtils.isEmpty(saved)) serverInput.setSelection(saved.length());
            }
            serverInput.setHint("api.example.com");
            serverInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            if (saveButton != null) {
                // Down from the field goes to save, and up from save returns to the field.
                serverInput.setNextFocusDownId(R.id.drawer_server_save_btn);
                saveButton.setNextFocusUpId(R.id.drawer_server_url);
            }
        }
        // A message already showing is kept; any other state becomes GONE.
        if (errorView != null && errorView.getVisibility() != View.VISIBLE) errorView.setVisibility(View.GONE);
        if (saveButton != null) saveButton.setText(Localizer.getString("common.save", "Save", "保存"));
        applyServerSizes();
    }

    /** Text sizes of the about page. */
    public final void applyAboutSizes() {
        if (aboutTitle != null) DimenUtil.setTextSp(aboutTitle, 20);
        if (aboutBody != null) DimenUtil.setTextSp(aboutBody, 15);
        if (aboutVersion != null) DimenUtil.setTextSp(aboutVersion, 15);
        if (aboutArch != null) DimenUtil.setTextSp(aboutArch, 15);
        if (aboutDeviceId != null) DimenUtil.setTextSp(aboutDeviceId, 15);
        if (aboutIp != null) DimenUtil.setTextSp(aboutIp, 15);
        if (aboutLocation != null) DimenUtil.setTextSp(aboutLocation, 15);
        if (aboutEmail != null) DimenUtil.setTextSp(aboutEmail, 16);
        if (aboutWebsite != null) DimenUtil.setTextSp(aboutWebsite, 16);
        if (aboutTelegram != null) DimenUtil.setTextSp(aboutTelegram, 16);
        if (aboutQq != null) DimenUtil.setTextSp(aboutQq, 16);
    }

    /** Assistant pane sizes */
    public final void applyAssistantSizes() {
        // Also sizes the QR frame and both import buttons. The frame is found through drawerPanel.
        if (assistantTitle != null) DimenUtil.setTextSp(assistantTitle, 18);
        if (scanTitle != null) DimenUtil.setTextSp(scanTitle, 13);
        if (lanWaitText != null) DimenUtil.setTextSp(lanWaitText, 11);
        // QR frame
        View qrFrame = drawerPanel.findViewById(R.id.drawer_lan_qr_frame);
        DimenUtil.setSize(qrFrame, 160, 160);
        // Style the button TextViews
        styleButton(localImportButton);
        styleButton(urlImportButton);
    }

    /** Text size, height and horizontal padding of a text button. */
    public final void styleButton(TextView tv) {
        // A null view is ignored. The height is fixed at 44dp with the minimum height cleared, so
        // the view's own minimum cannot make it taller; vertical padding is 0 so the text fits.
        if (tv == null) return;
        DimenUtil.setTextSp(tv, 13);
        ViewGroup.LayoutParams lp = tv.getLayoutParams();
        if (lp != null) { lp.height = DimenUtil.scaleDp(activity, 44); tv.setLayoutParams(lp); }
        tv.setMinHeight(0);
        DimenUtil.setPaddingDp(tv, 12, 0, 12, 0);
    }

    /** Text and field sizes of the server page. */
    public final void applyServerSizes() {
        // The field is fixed at 44dp and save at 48dp, each with its minimum height cleared so the
        // fixed height holds.
        if (serverTitle != null) DimenUtil.setTextSp(serverTitle, 18);
        if (serverHint != null) DimenUtil.setTextSp(serverHint, 13);
        if (domainLabel != null) DimenUtil.setTextSp(domainLabel, 13);
        if (errorView != null) DimenUtil.setTextSp(errorView, 12);
        if (serverInput != null) {
            DimenUtil.setTextSp(serverInput, 14);
            ViewGroup.LayoutParams lp = serverInput.getLayoutParams();
            if (lp != null) { lp.height = DimenUtil.scaleDp(activity, 44); serverInput.setLayoutParams(lp); }
            serverInput.setMinHeight(0);
            DimenUtil.setPaddingDp(serverInput, 14, 0, 14, 0);
        }
        if (saveButton != null) {
            DimenUtil.setTextSp(saveButton, 15);
            ViewGroup.LayoutParams lp = saveButton.getLayoutParams();
            if (lp != null) { lp.height = DimenUtil.scaleDp(activity, 48); saveButton.setLayoutParams(lp); }
            saveButton.setMinHeight(0);
            DimenUtil.setPaddingDp(saveButton, 16, 0, 16, 0);
        }
    }

    /**
     * The address is trimmed; an empty one shows an error and nothing is saved.
     */
    public final void saveServer() {
        if (serverInput == null) return;
        String url = serverInput.getText() != null ? serverInput.getText().toString().trim() : "";
        if (TextUtils.isEmpty(url)) {
            showServerMessage(Localizer.getString("setup.errorEmpty", "Enter your server address.", "请输入服务器地址。"), true);
            return;
        }
        // The address is saved as typed, without checks here. The menu adapter is notified so the
        // server summary updates, and sources reload from the new address.
        UiSettings.saveConfigUrl(activity, url);
        showServerMessage(Localizer.getString("settings.serverSaved", "Saved", "已保存"), false);
        try { ToastUtil.show(activity, Localizer.getString("settings.serverSaved", "Saved", "已保存"), Toast.LENGTH_SHORT); } catch (Throwable ignored) {}
        if (settingsAdapter != null) settingsAdapter.notifyDataSetChanged();
        activity.reloadSources();
    }

    /** Activates, signs out or signs in depending on the account state. */
    public final void submitAccount() {
        // The action depends on the account state: device mode activates, a signed-in member signs
        // out, and otherwise the form signs in.
        PlayerActivity a = activity;
        if (Activation.isDeviceMode()) {
            if (accountInput == null) return;
            // The code loses all whitespace and is upper-cased: " ab 12 cd " becomes "AB12CD".
            // Activation runs on a background thread through ImportTaskRunnable in mode 1.
            String raw = accountInput.getText().toString()
                    .trim().replaceAll("\\s+", "").toUpperCase(Locale.US);
            if (raw.isEmpty()) {
                showLoginMessage(Localizer.getString("account.needCard", "Enter activation code", "请输入激活码"), true);
                return;
            }
            showLoginMessage(Localizer.getString("account.activating", "Activating…", "正在激活…"), false);
            new Thread(new ImportTaskRunnable(this, raw, 1), "drawer-activate").start();
            return;
        }
        if (AppSession.isLoggedIn()) {
            // Signing out reloads sources and refills the page, which then shows the sign-in form.
            AppSession.logout();
            try { ToastUtil.show(a, Localizer.getString("account.logoutOk", "Signed out", "已退出"), Toast.LENGTH_SHORT); } catch (Throwable ignored) {}
            a.reloadSources();
            fillAccount();
            return;
        }
        if (accountInput == null || passwordInput == null) return;
        // The account name is trimmed but the password is passed as typed; both must be non-empty
        // before sign-in starts on a background thread through UiTask in mode 3.
        String em = accountInput.getText().toString().trim();
        String pw = passwordInput.getText().toString();
        if (em.isEmpty() || pw.isEmpty()) {
            showLoginMessage(
                    Localizer.getString("account.loginRequired", "Enter email and password", "请输入账号和密码"), true);
            return;
        }
        showLoginMessage(Localizer.getString("account.loginSaving", "Signing in…", "正在登录…"), false);
        new Thread(new UiTask(this, em, pw, 3),
                "drawer-login").start();
    }

    /**
     * Empty text hides the message; errors use a fixed red colour int and other messages the muted
     * text colour.
     */
    public final void showLoginMessage(String msg, boolean err) {
        if (messageView == null) return;
        if (TextUtils.isEmpty(msg)) { messageView.setVisibility(View.GONE); return; }
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(msg);
        messageView.setTextColor(err ? 0xFFEF4444 : AppSession.getColorCompat(activity, R.color.text_muted));
    }

    /**
     * Same rules as showLoginMessage, applied to the server page's message view.
     */
    public final void showServerMessage(String msg, boolean err) {
        if (errorView == null) return;
        if (TextUtils.isEmpty(msg)) { errorView.setVisibility(View.GONE); return; }
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(msg);
        errorView.setTextColor(err ? 0xFFEF4444 : AppSession.getColorCompat(activity, R.color.text_muted));
    }

    /** Shows a formatted line, hidden when the value is empty; clickable when a url is given. */
    public final void setLink(TextView tv, String labelFmt, String value, final String url) {
        if (tv == null) return;
        if (TextUtils.isEmpty(value)) { tv.setVisibility(View.GONE); return; }
        tv.setVisibility(View.VISIBLE);
        tv.setText(String.format(labelFmt, value));
        tv.setFocusable(false);
        tv.setOnClickListener(TextUtils.isEmpty(url) ? null : new ClickActionListener(this, url, 3));
    }

    /** Rebuilds the option list of the selected settings item. */
    public final void rebuildItems() {
        // Rebuilds listItems for selectedItem; each option key is what onItemClicked reads, and
        // the selected flag comes from the stored setting or the current playback state.
        listItems.clear();
        switch (selectedItem) {
            case M_SOURCE: {
                int count = activity.lineCount();
                int current;
                if (activity.lineSources != null) {
                    current = activity.currentLineIndex;
                } else {
                    LivePlayEngine engine = activity.engine;
                    current = engine != null ? engine.currentLine() : 0;
                }
                // Keys are the line indexes "0" to "count-1"; the current line comes from the
                // activity list or the engine, as in onItemClicked.
                for (int i = 0; i < count; i++) addItem(String.valueOf(i), activity.lineLabel(i), i == current);
                return;
            }
            case M_AUDIO: {
                int count = activity.audioTrackCount();
                int current = activity.currentAudioTrack();
                if (count <= 0) {
                    // With no tracks a single placeholder row with key "-1" is shown; picking it
                    // passes -1 to selectAudioTrack.
                    addItem("-1", Localizer.getString("track.audioNone", "No alternate audio track", "没有其它音轨"), false);
                    return;
                }
                for (int i = 0; i < count; i++) addItem(String.valueOf(i), activity.audioTrackName(i), i == current);
                return;
            }
            case M_SUBTITLE: {
                int count = activity.subtitleTrackCount();
                int current = activity.currentSubtitleTrack();
                // "Off" is always the first row and is checked while no subtitle track is active
                // (current < 0).
                addItem("off", Localizer.getString("track.subOff", "Off", "关闭字幕"), current < 0);
                if (count <= 0) {
                    addItem("-1", Localizer.getString("track.subNone", "No subtitle track", "没有字幕轨"), false);
                    return;
                }
                for (int i = 0; i < count; i++) addItem(String.valueOf(i), activity.subtitleTrackName(i), i == current);
                return;
            }
            case M_ASPECT:
                addItem("auto", Localizer.getString("settings.aspectAuto", "Auto", "自动适应"), "auto".equals(UiSettings.getAspectRatio(activity)));
                addItem("16:9", "16:9", "16:9".equals(UiSettings.getAspectRatio(activity)));
                addItem("4:3", "4:3", "4:3".equals(UiSettings.getAspectRatio(activity)));
                addItem("orig", Localizer.getString("settings.aspectOrig", "Original", "原始比例"), "orig".equals(UiSettings.getAspectRatio(activity)));
                addItem("fill", Localizer.getString("settings.aspectFill", "Fill", "铺满"), "fill".equals(UiSettings.getAspectRatio(activity)));
                return;
            case M_ZAP:
                addItem("off", Localizer.getString("settings.zapNormal", "Normal", "常规默认"), !UiSettings.isZapInvert(activity));
                addItem("on", Localizer.getString("settings.zapInverted", "Inverted", "反转开启"), UiSettings.isZapInvert(activity));
                return;
            case M_BOOT:
                addItem("on", Localizer.getString("settings.toggleOn", "ON", "开启"), UiSettings.isAppStarted(activity));
                addItem("off", Localizer.getString("settings.toggleOff", "OFF", "关闭"), !UiSettings.isAppStarted(activity));
                return;
            case M_DECODE:
                addItem("ms", Localizer.getString("settings.decodeMs", "Built-in HW decoder", "内置硬解码"), UiSettings.getSoftMode(activity) == 2);
                addItem("sys", Localizer.getString("settings.decodeSys", "System player", "系统播放器"), UiSettings.getSoftMode(activity) == 0);
                addItem("sw", Localizer.getString("settings.decodeSw", "Software decoder", "软件解码器"), UiSettings.getSoftMode(activity) == 1);
                return;
            case M_DEINTERLACE: {
                int mode = UiSettings.getDeintMode(activity);
                // Keys are the mode numbers, listed 1, 2, 3 and then 0 (Off) last.
                addItem(String.valueOf(1), Localizer.getString("settings.deintTunnel", "Hardware", "硬件直通"), mode == 1);
                addItem(String.valueOf(2), Localizer.getString("settings.deintAuto", "GL Auto", "GL自动"), mode == 2);
                addItem(String.valueOf(3), Localizer.getString("settings.deintForce", "GL Force", "GL强制"), mode == 3);
                addItem(String.valueOf(0), Localizer.getString("settings.deintOff", "Off", "关闭"), mode == 0);
                return;
            }
            case M_DNS:
                for (int i = 0; i < UiSettings.dnsProviders.length; i++) {
                    String option = UiSettings.dnsProviders[i];
                    addItem(option, UiSettings.getDnsLabel(option), option.equals(UiSettings.resolveDnsProvider(activity)));
                }
                return;
            case M_EPG: {
                boolean[] sel = UiSettings.getEpgSubSelection(activity);
                boolean enabled = UiSettings.hasEpgSelection(activity);
                // The source that loaded successfully is marked "----OK" plus its size text; a
                // stored selection shorter than epgSources leaves the extra sources unchecked.
                String active = UiSettings.getEpgSubOk(activity);
                addItem("off", Localizer.getString("settings.epgOff", "Off", "关闭"), !enabled);
                for (int i = 0; i < UiSettings.epgSources.length; i++) {
                    String id = UiSettings.epgSources[i];
                    String label = UiSettings.getEpgSourceLabel(id);
                    if (id.equals(active)) {
                        label = label + "----OK";
                        String status = UiSettings.formatEpgSubSize(activity);
                        if (status.length() > 0) label = label + " " + status;
                    }
                    addItem(id, label, i < sel.length && sel[i]);
                }
                return;
            }
            case M_EPG_TTL: {
                int ttl = UiSettings.getEpgSubTtl(activity);
                for (int option : UiSettings.epgTtlOptions) {
                    addItem(String.valueOf(option), UiSettings.formatTtlLabel(option), option == ttl);
                }
                return;
            }
            case M_LANGUAGE:
                // The loop reads the first five entries of Localizer.languageCodes and
                // languageNames, so both arrays must hold at least five.
                for (int i = 0; i < 5; i++) {
                    String code = Localizer.languageCodes[i];
                    addItem(code, Localizer.languageNames[i], code.equals(Localizer.language));
                }
                return;
            case M_HIDE_PACK:
                addItem("show", Localizer.getString("settings.hideShow", "Show", "显示内置"), !UiSettings.isHideBuiltin(activity));
                addItem("hide", Localizer.getString("settings.hideHide", "Hide", "隐藏内置"), UiSettings.isHideBuiltin(activity));
                return;
            case M_SKIN:
                addItem("default", Localizer.getString("settings.skinClassic", "Classic", "经典"), "default".equals(UiSettings.getUiSkin(activity)));
                addItem("drawer", Localizer.getString("settings.skinDrawer", "Stereo", "立体"), AppSession.isDrawerMode(activity));
                return;
            case M_CHILD_LOCK_APP: {
                // Sub-page 1 lists every cached channel with an id above 0, checked when hidden,
                // after a back row; the channel number is prefixed when above 0.
                if (lockPage == 1) {
                    addItem("cl_back", Localizer.getString("common.back", "Back", "◀ 返回"), false);
                    ArrayList<Channel> channels = new ArrayList<Channel>(ChannelCache.loadChannels(0L));
                    for (int i = 0; i < channels.size(); i++) {
                        Channel ch = channels.get(i);
                        if (ch != null && ch.channelId > 0L) {
                            String prefix = ch.channelCode > 0L ? ch.channelCode + " " : "";
                            addItem("ch:" + ch.channelId, prefix + Localizer.channelName(ch), CategoryRules.isChannelHidden(ch.channelId));
                        }
                    }
                    return;
                }
                // Sub-page 2 lists extra categories first, then app categories with an id above 0
                // that are not extra ones, so none appears twice.
                if (lockPage == 2) {
                    addItem("cl_back", Localizer.getString("common.back", "Back", "◀ 返回"), false);
                    ArrayList<Category> categories = new ArrayList<Category>();
                    categories.addAll(CategoryRules.extraCategories());
                    App app = App.instance;
                    if (app != null) {
                        ArrayList<Category> appCategories = app.categories;
                        if (appCategories != null) {
                            for (int i = 0; i < appCategories.size(); i++) {
                                Category cat = appCategories.get(i);
                                if (cat != null && cat.categoryId > 0L && !CategoryRules.isExtraCategory(cat.categoryId)) {
                                    categories.add(cat);
                                }
                            }
                        }
                    }
                    for (int i = 0; i < categories.size(); i++) {
                        Category cat = categories.get(i);
                        addItem("cat:" + cat.categoryId, Localizer.categoryName(cat), CategoryRules.isCategoryLocked(cat.categoryId));
                    }
                    return;
                }
                Context ctx = AppHelper.appContext;
                // With no PIN stored (or no app context) the only option is setting one.
                if (TextUtils.isEmpty(ctx != null
                        ? ctx.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getString("child_lock_pin", "") : "")) {
                    addItem("set_pin", Localizer.getString("childLock.setPin", "Set PIN", "设置密码"), false);
                    return;
                }
                if (AppHelper.isChildLockActive()) {
                    int hiddenCount;
                    // The hidden channel count is read under CategoryRules.lock after
                    // ensureLoaded, so it matches the loaded rules.
                    synchronized (CategoryRules.lock) {
                        CategoryRules.ensureLoaded();
                        hiddenCount = CategoryRules.hiddenChannels.size();
                    }
                    addItem("hide_chs", Localizer.getFormattedString("childLock.manageHide", "Hidden channels (%d)", "隐藏频道（%d）", hiddenCount), false);
                    addItem("hide_cats", Localizer.getFormattedString("childLock.manageCat", "Locked categories (%d)", "加密分类（%d）", CategoryRules.lockedCategoryCount()), false);
                    addItem("lock_now", Localizer.getString("childLock.lockNow", "Lock now", "立即上锁"), false);
                    addItem("change_pin", Localizer.getString("childLock.changePin", "Change PIN", "修改密码"), false);
                    addItem("clear", Localizer.getString("childLock.clear", "Clear child lock", "清除童锁"), false);
                    return;
                }
                // A PIN is set but the lock is not open, so only unlock is offered.
                addItem("unlock", Localizer.getString("childLock.unlock", "Unlock", "输入密码解锁"), false);
                return;
            }
            case M_UA: {
                UiSettings.loadUserAgent();
                // An empty user-agent text means the built-in one; otherwise the custom row shows
                // its summary and is checked.
                boolean builtin = UiSettings.userAgentText.isEmpty();
                boolean custom = !builtin;
                addItem("builtin", Localizer.getString("settings.uaBuiltin", "Built-in", "内置"), builtin);
                addItem("custom", custom ? DialogManager.getUserAgentSummary() : Localizer.getString("settings.uaCustom", "Custom…", "自定义…"), custom);
                return;
            }
            case M_DPAD_LR:
                addItem("seek", Localizer.getString("settings.dpadLrSeek", "Timeshift/EPG", "时移/EPG"), !UiSettings.isDpadSourceMode(activity));
                addItem("source", Localizer.getString("settings.dpadLrSource", "Change source", "切频道源"), UiSettings.isDpadSourceMode(activity));
                return;
            case M_CLEAR_DATA_APP:
                addItem("clear", MainHandler.clearDataLabel(), false);
                return;
            case M_PLUGIN_EXT_APP: {
                ArrayList<PluginEntry> ps = PluginInstaller.plugins();
                int active = -1;
                for (int i = 0; i < ps.size(); i++) {
                    PluginEntry p = ps.get(i);
                    // The first enabled plugin is marked; when none is enabled the first row is
                    // marked instead, matching the menu summary.
                    if (p != null && (active < 0 && PluginInstaller.isEnabled(activity, p.id))) active = i;
                }
                if (active < 0) active = 0;
                for (int i = 0; i < ps.size(); i++) {
                    PluginEntry p = ps.get(i);
                    if (p != null) addItem(p.id, PluginInstaller.label(activity, p), i == active);
                }
                return;
            }
            case M_VOD_APP:
                addItem("open", Localizer.getString("vod.openPanel", "Browse platforms", "浏览可用平台"), false);
                return;
            default:
                return;
        }
    }
}
