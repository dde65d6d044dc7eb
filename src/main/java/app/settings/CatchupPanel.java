/*
 * Builds a catch-up program browser for one channel in one of two layouts, chosen at construction.
 * The non-compact layout shows a row of seven day pills and reloads the whole list for the chosen
 * day through reloadDay. The compact layout has no day row: it starts with today through
 * loadPastDay(0) and reaches back one day at a time through loadMoreEarlier. Both paths queue
 * their fetch on the shared single-thread EXECUTOR with a fresh loadSeq number, and bind sets the
 * channel and starts the first load. programs and programCards are parallel lists that focus
 * handling, row clicks and playProgram all index together.
 */
package app.settings;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.AppSession;
import app.epg.EpgCache;
import app.epg.Program;
import app.plugin.DimenUtil;
import com.galnotor.live.UiSettings;
import com.galnotor.live.pcdn.Pcdn;
import com.tencent.wemeet.tv.R;
import locale.Localizer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 实时回看：
 * 默认展示最近 1 天，支持切日与按键加载更早节目。
 */
public final class CatchupPanel {

    /**
     * Length of a day in seconds; day and program times here are epoch seconds, multiplied by 1000
     * only when a Date is built.
     */
    private static final long DAY_SEC = 86400L;
    /**
     * Number of day pills. The pill at index DAY_PILLS - 1 is today and index 0 is six days
     * earlier.
     */
    private static final int DAY_PILLS = 7;
    /**
     * Cap for compact back-loading: loadMoreEarlier stops once pastDaysLoaded reaches 6, so the
     * oldest request is six days before today, the same day as pill 0.
     */
    private static final int MAX_PAST_DAYS = 6;
    /**
     * Static and single-threaded, so fetch tasks from every panel run one at a time, in the order
     * they were submitted.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public final Activity activity;
    public final boolean compact;
    public final boolean drawerStyle;
    public final ChoiceListener listener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Start of each pill's day in epoch seconds, filled by bind in the non-compact layout.
     */
    public final long[] dayStarts = new long[DAY_PILLS];
    /**
     * The card at position i in programCards shows programs.get(i); a focus or click index picks
     * the program to play through this pairing.
     */
    public final ArrayList<Program> programs = new ArrayList<Program>();
    public final ArrayList<View> programCards = new ArrayList<View>();

    public final LinearLayout root;
    public final TextView titleView;
    public final TextView loadingView;
    public final TextView[] dayViews;
    public final TextView statusView;
    public final ScrollView scrollView;
    public final LinearLayout programList;

    /**
     * Every load increments this and passes the new value to its task, so the newest load always
     * carries the highest number; volatile makes the latest value visible to reads on other
     * threads.
     */
    public volatile int loadSeq;
    public int dayIndex = DAY_PILLS - 1;
    /**
     * -1 means no card is focused; DOWN then lands on card 0 through the clamping in focusCard and
     * moveFocus.
     */
    public int focusIndex = -1;
    /**
     * True while the D-pad is on the day-pill row rather than the card list; only the non-compact
     * key handling sets it.
     */
    public boolean dayRowFocused;

    public String tvgId;
    public String channelName;
    public String channelKey;
    public String title;
    public int pastDaysLoaded;
    public boolean loading;
    public boolean endReached;
    public boolean exhausted;

    public CatchupPanel(Activity activity, boolean compact, ChoiceListener listener) {
        this.activity = activity;
        this.compact = compact;
        this.listener = listener;
        // The drawer skin changes font sizes, padding and card backgrounds throughout the panel.
        drawerStyle = "drawer".equals(UiSettings.getUiSkin(activity));

        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int padH = compact ? 8 : 20;
        titleView = makeTextView(drawerStyle ? 20 : 18, R.color.text);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        if (!drawerStyle && !compact) titleView.setBackgroundResource(R.drawable.bg_modal_header);
        DimenUtil.setPaddingDp(titleView,
                padH, compact ? 0 : (drawerStyle ? 16 : 12), padH, 12);
        root.addView(titleView, new LinearLayout.LayoutParams(-1, -2));

        // Compact mode leaves dayViews null, and loadingView is not added to root; bind inserts it
        // into programList instead, and a click on it loads the previous day.
        if (compact) {
            dayViews = null;
            loadingView = makeTextView(13, R.color.text_muted);
            loadingView.setGravity(Gravity.CENTER);
            DimenUtil.setPaddingDp(loadingView, 0, 8, 0, 8);
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { loadMoreEarlier(); }
            });
        } else {
            loadingView = null;
            LinearLayout dayRow = new LinearLayout(activity);
            DimenUtil.setPaddingDp(dayRow, 12, 4, 12, 6);
            root.addView(dayRow, new LinearLayout.LayoutParams(-1, -2));

            dayViews = new TextView[DAY_PILLS];
            for (int i = 0; i < DAY_PILLS; i++) {
                final int idx = i;
                TextView tv = makeTextView(14, R.color.text_dim);
                tv.setGravity(Gravity.CENTER);
                DimenUtil.setPaddingDp(tv, 2, 6, 2, 6);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { selectDay(idx); }
                });
                // Width 0 with weight 1 splits the row equally among the seven pills.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
                lp.leftMargin = lp.rightMargin = DimenUtil.dpToPx(activity, 4);
                dayRow.addView(tv, lp);
                dayViews[i] = tv;
            }
        }

        statusView = makeTextView(15, R.color.text_dim);
        statusView.setGravity(Gravity.CENTER);
        DimenUtil.setPaddingDp(statusView, 0, 40, 0, 0);
        root.addView(statusView, new LinearLayout.LayoutParams(-1, -2));

        scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(false);
        programList = new LinearLayout(activity);
        programList.setOrientation(LinearLayout.VERTICAL);
        DimenUtil.setPaddingDp(programList,
                compact ? 0 : 12, 4, compact ? 0 : 12, 12);
        scrollView.addView(programList, new ViewGroup.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll view all the height left below the title, day
        // row and status line.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1f));

        if (compact) {
            // Returning false leaves every touch to the ScrollView's own handling.
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            // Each scroll refreshes the loading hint's text and visibility.
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override public void onScrollChanged() {
                    updateLoadingHint();
                }
            });
        }
    }

    /**
     * The guide id, name and key are kept here and handed to the task of each load, so a load
     * already in flight keeps the inputs it started with.
     */
    public final void bind(String title, String tvgId, String channelName, String channelKey) {
        this.title = title;
        this.tvgId = tvgId;
        this.channelName = channelName;
        this.channelKey = channelKey;

        if (compact) {
            // 先显示最近 1 天，顶部按钮加载更早
            programs.clear();
            programCards.clear();
            programList.removeAllViews();
            // Re-adding loadingView right after removeAllViews makes it the first row, above any
            // programs added later.
            programList.addView(loadingView, new LinearLayout.LayoutParams(-1, -2));
            pastDaysLoaded = 0;
            endReached = false;
            exhausted = false;
            focusIndex = -1;
            titleView.setText(title);
            setStatus(Localizer.getString("catchup.loading", "Loading…", "加载中…"));
            // A count of 0 days back requests today's schedule.
            loadPastDay(0);
            return;
        }

        // Two-line pill label: month-day on the first line, the short weekday name on the second.
        DateFormat df = new SimpleDateFormat("MM-dd\nEEE", Locale.getDefault());
        for (int i = 0; i < DAY_PILLS; i++) {
            // For i = 0 the offset is 6 * DAY_SEC, so pill 0 starts six days before today; for i =
            // 6 the offset is 0 and the pill is today.
            dayStarts[i] = EpgCache.dayStart(Pcdn.nowSec() - (DAY_PILLS - 1 - i) * DAY_SEC);
            dayViews[i].setText(df.format(new Date(dayStarts[i] * 1000L)));
        }
        // Each bind goes back to today with focus in the list, then reloads.
        dayIndex = DAY_PILLS - 1;
        dayRowFocused = false;
        reloadDay();
    }

    /**
     * Builds a muted "MM-dd EEE" day header; an offset of 0 puts the localized Today label and a
     * middle dot in front of the date.
     */
    public final TextView makeDayLabel(long dayStartSec, int offsetFromToday) {
        TextView tv = makeTextView(13, R.color.text_muted);
        SimpleDateFormat fmt = new SimpleDateFormat("MM-dd EEE", Locale.getDefault());
        String dateStr = fmt.format(new Date(dayStartSec * 1000L));
        String label = offsetFromToday == 0
                ? Localizer.getString("catchup.today", "Today", "今天") + " · " + dateStr
                : dateStr;
        tv.setText(label);
        DimenUtil.setPaddingDp(tv, 8, 10, 8, 4);
        return tv;
    }

    /**
     * Sets loading, which stops loadMoreEarlier from starting another request, and shows the hint
     * before queueing. The day start lies pastDayCount days before now, so 2 gives the day before
     * yesterday. The channel fields are handed to the task as they are at this moment.
     */
    public final void loadPastDay(int pastDayCount) {
        loading = true;
        updateLoadingHint();
        final int seq = ++loadSeq;
        final long dayStart = EpgCache.dayStart(Pcdn.nowSec() - pastDayCount * DAY_SEC);

        EXECUTOR.execute(new PastDayFetch(this, seq, tvgId, channelName, channelKey, dayStart, pastDayCount));
    }

    /**
     * Empties the list and both parallel collections before fetching, so no card from the previous
     * day can be focused while the new day loads. It reads dayStarts[dayIndex] and calls
     * refreshDayPills, so it needs the non-compact layout; dayViews is null in compact mode.
     */
    public final void reloadDay() {
        refreshDayPills();
        programList.removeAllViews();
        programs.clear();
        programCards.clear();
        focusIndex = -1;
        setStatus(Localizer.getString("catchup.loading", "Loading…", "加载中…"));

        final int seq = ++loadSeq;
        final long dayStart = dayStarts[dayIndex];

        EXECUTOR.execute(new FetchRunnable(this, seq, tvgId, channelName, channelKey, dayStart));
    }

    /**
     * Does nothing while a load is pending or after six past days; otherwise it asks for the day
     * one step further back than pastDaysLoaded.
     */
    public final void loadMoreEarlier() {
        if (loading || pastDaysLoaded >= MAX_PAST_DAYS) return;
        loadPastDay(pastDaysLoaded + 1);
    }

    /**
     * Clamps the index into the card list: with 5 cards, 7 becomes 4 and -1 becomes 0. It resets
     * the old card's background and paints the new one focused without checking dayRowFocused; the
     * compact key handling uses it.
     */
    public final void focusCard(int index) {
        if (programCards.isEmpty()) return;
        if (index < 0) index = 0;
        if (index >= programCards.size()) index = programCards.size() - 1;

        if (focusIndex >= 0 && focusIndex < programCards.size()) {
            programCards.get(focusIndex).setBackgroundResource(drawerStyle ? R.drawable.bg_ch_card_drawer : 0);
        }
        focusIndex = index;
        final View card = programCards.get(focusIndex);
        card.setBackgroundResource(drawerStyle ? R.drawable.bg_ch_card_focused_drawer : R.drawable.bg_ch_card_focused);
        scrollView.post(new ScrollRunnable(this, card, 1));
    }

    /**
     * Clamps the index the same way as focusCard, but the new card's look comes from
     * refreshCardFocus, so it stays unhighlighted while dayRowFocused is set. It posts the
     * ScrollRunnable with 0 where focusCard passes 1.
     */
    public final void moveFocus(int index) {
        if (programCards.isEmpty()) return;
        int target = index;
        if (target < 0) target = 0;
        if (target >= programCards.size()) target = programCards.size() - 1;

        if (focusIndex >= 0 && focusIndex < programCards.size()) {
            programCards.get(focusIndex).setBackgroundResource(drawerStyle ? R.drawable.bg_ch_card_drawer : 0);
        }
        focusIndex = target;
        refreshCardFocus();
        final View card = programCards.get(focusIndex);
        scrollView.post(new ScrollRunnable(this, card, 0));
    }

    public final boolean onDpadKey(int keyCode) {
        if (compact) {
            // 上下移动焦点；到顶后再按上加载更早。
            exhausted = false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // On the top card, or with no card focused, UP asks for the previous day
                    // instead of moving focus.
                    if (focusIndex <= 0) loadMoreEarlier();
                    else focusCard(focusIndex - 1);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    focusCard(focusIndex + 1);
                    return true;
                // Consumed with no action.
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    playProgram(focusIndex);
                    return true;
                default:
                    return false;
            }
        }
        switch (keyCode) {
            // LEFT and RIGHT change the day whether focus is on the pill row or the list.
            // selectDay ignores a step past either end: RIGHT on today (index 6) asks for 7, and
            // nothing happens.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                selectDay(dayIndex - 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                selectDay(dayIndex + 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // From the first card, or with none focused, UP moves focus to the pill row and
                // removes the card highlight. On the pill row itself, UP is consumed and does
                // nothing.
                if (!dayRowFocused && focusIndex <= 0) {
                    dayRowFocused = true;
                    refreshDayPills();
                    refreshCardFocus();
                    return true;
                }
                if (!dayRowFocused) moveFocus(focusIndex - 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (dayRowFocused) {
                    dayRowFocused = false;
                    refreshDayPills();
                    refreshCardFocus();
                } else {
                    moveFocus(focusIndex + 1);
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // On the pill row, ENTER only returns focus to the list; LEFT and RIGHT had
                // already loaded the day.
                if (dayRowFocused) {
                    dayRowFocused = false;
                    refreshDayPills();
                    refreshCardFocus();
                } else playProgram(focusIndex);
                return true;
            default:
                return false;
        }
    }

    /**
     * Only the focused card changes: plain background while the pill row has focus, focused
     * background otherwise. Does nothing when focusIndex is -1 or past the end of the list.
     */
    public final void refreshCardFocus() {
        if (focusIndex < 0 || focusIndex >= programCards.size()) return;
        View card = programCards.get(focusIndex);
        if (dayRowFocused) {
            card.setBackgroundResource(drawerStyle ? R.drawable.bg_ch_card_drawer : 0);
        } else {
            card.setBackgroundResource(drawerStyle ? R.drawable.bg_ch_card_focused_drawer : R.drawable.bg_ch_card_focused);
        }
    }

    /**
     * While the pill row has focus, the selected pill gets the focus background; otherwise it gets
     * the selected-pill background. Every other pill gets none. It needs dayViews, so it can run
     * only in the non-compact layout.
     */
    public final void refreshDayPills() {
        for (int i = 0; i < DAY_PILLS; i++) {
            int bg;
            if (i == dayIndex) {
                bg = dayRowFocused ? (drawerStyle ? R.drawable.bg_ch_card_focused_drawer : R.drawable.bg_ch_card_focused)
                        : (drawerStyle ? R.drawable.bg_cat_pill_selected_drawer : R.drawable.bg_cat_pill_selected);
            } else {
                bg = 0;
            }
            dayViews[i].setBackgroundResource(bg);
            dayViews[i].setTextColor(AppSession.getColorCompat(activity, i == dayIndex ? R.color.text : R.color.text_dim));
        }
    }

    /**
     * Hides the hint only when six past days are loaded, nothing is loading and the list is empty.
     * Otherwise the text is, in order of priority, the loading message, the no-earlier-programs
     * message or the previous-day prompt.
     */
    public final void updateLoadingHint() {
        if (loadingView == null) return;
        if (pastDaysLoaded >= MAX_PAST_DAYS && programs.isEmpty() && !loading) {
            loadingView.setVisibility(View.GONE);
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        String hint;
        if (loading) hint = Localizer.getString("catchup.loading", "Loading…", "加载中…");
        else if (pastDaysLoaded >= MAX_PAST_DAYS) hint = Localizer.getString("catchup.oldest", "No earlier programs", "已到最早");
        else hint = Localizer.getString("catchup.prevDay", "▲ Previous day", "▲ 前一天");
        loadingView.setText(hint);
    }

    /**
     * A program is live when start <= now < end. Live programs always play, finished ones play
     * only when endReached is true, and future ones never play. With now 1000, start 900 and end
     * 1000, the program is not live because end is not greater than now; it plays only if
     * endReached is set.
     */
    public final void playProgram(int index) {
        if (index < 0 || index >= programs.size() || listener == null) return;
        Program p = programs.get(index);
        long now = Pcdn.nowSec();
        boolean isLive = p.start <= now && p.end > now;
        if (isLive || (endReached && p.end <= now)) listener.onSelect(p, isLive);
    }

    public final void selectDay(int index) {
        // An out-of-range index, or the current one, returns early, so picking the current day
        // again does not reload it.
        if (index < 0 || index >= DAY_PILLS || index == dayIndex) return;
        dayIndex = index;
        reloadDay();
    }

    /**
     * Each row shows the start time, the title and a badge. Live rows use the accent color. The
     * badge reads Live for a live row, is empty when canCatchUp is false, and reads Catch-up
     * otherwise.
     */
    public final LinearLayout buildProgramRow(Program p, boolean isLive, boolean canCatchUp,
            SimpleDateFormat timeFmt) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(DimenUtil.dpToPx(activity, 44));
        DimenUtil.setPaddingDp(row,
                compact ? 8 : 12, 0, compact ? 8 : 12, 0);
        if (drawerStyle) row.setBackgroundResource(R.drawable.bg_ch_card_drawer);
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // In compact mode rows ignore clicks; the program is picked through onDpadKey.
                if (compact) return;
                // The index comes from finding this row in programCards, so the row must sit at
                // the same index there as its program does in programs.
                int idx = programCards.indexOf(v);
                if (idx >= 0) playProgram(idx);
            }
        });

        TextView time = makeTextView(16, isLive ? R.color.accent : R.color.text_dim);
        time.setText(timeFmt.format(new Date(p.start * 1000L)));
        row.addView(time, new LinearLayout.LayoutParams(DimenUtil.dpToPx(activity, compact ? 60 : 80), -2));

        TextView name = makeTextView(16, isLive ? R.color.accent : R.color.text);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setText(Localizer.toTraditional(p.title));
        row.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));

        TextView badge = makeTextView(14, isLive ? R.color.accent : R.color.text_dim);
        String badgeText;
        if (isLive) badgeText = Localizer.getString("catchup.live", "Live", "直播中");
        else if (!canCatchUp) badgeText = "";
        else badgeText = Localizer.getString("catchup.can", "Catch-up", "可回看");
        badge.setText(badgeText);
        row.addView(badge, new LinearLayout.LayoutParams(-2, -2));
        return row;
    }

    /**
     * null hides the status line; any non-null text is shown.
     */
    public final void setStatus(String text) {
        statusView.setText(text == null ? "" : text);
        statusView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Applies the color through AppSession.getColorCompat and sets the size in sp.
     */
    public final TextView makeTextView(int sp, int colorRes) {
        TextView tv = new TextView(activity);
        tv.setTextColor(AppSession.getColorCompat(activity, colorRes));
        DimenUtil.setTextSp(tv, sp);
        return tv;
    }
}
