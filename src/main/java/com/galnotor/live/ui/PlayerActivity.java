/*
 * Runs the main player screen: it boots behind a splash, plays the chosen live channel, a pushed
 * link or a catch-up program, and draws the channel list, drawer, info bar, panels and hints over
 * the video. onCreate builds every view and timer task once. Boot goes from privacy consent to the
 * server config, then enterMain and proceedFromSplash close the splash, and then resumeStartup
 * runs the late steps. startChannel is the single way a live play begins; it resets the play
 * state, shows info, asks for the guide, checks access and then hands the channel to the engine.
 * Timers are posted to one main-thread handler and cancelled by the identity of the task fields,
 * and the app.settings task classes read and write the public fields as shared state.
 */
package com.galnotor.live.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnotor.live.App;
import com.galnotor.live.Permissions;
import com.galnotor.live.UiSettings;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.player.ChannelPlayerView;
import com.galnotor.live.player.LivePlayEngine;
import com.galnotor.live.player.MsPlayer;
import com.galnotor.live.player.PcdnSession;
import com.galnotor.live.player.PlayerTrack;
import com.galnotor.live.player.PushMediaKind;
import com.galnotor.live.user.AppHolder;
import com.galnotor.live.user.ControlTarget;
import com.galnotor.live.user.PlaybackTarget;
import com.galnotor.live.user.RemoteControl;
import com.tencent.wemeet.tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.Activation;
import app.core.AppSession;
import app.epg.EpgCache;
import app.epg.LabelEntry;
import app.epg.Program;
import app.plugin.Drawables;
import app.plugin.NetworkWatcher;
import app.plugin.ToastUtil;
import app.settings.BitmapFrameTask;
import app.settings.ItemSelectCallback;
import app.settings.CallbackAdapter;
import app.settings.CatchupPanel;
import app.settings.CategoryRowHolder;
import app.settings.DrawerPageClickListener;
import app.settings.DrawerItemClickListener;
import app.settings.EditorActionHandler;
import app.settings.DrawerListSelectListener;
import app.settings.TextChangeListener;
import app.settings.ChannelListAdapter;
import app.settings.ChannelPostRunnable;
import app.settings.ChannelRowHolder;
import app.settings.ChannelRunnable;
import app.settings.ChannelSwitchTask;
import app.settings.DialogManager;
import app.settings.DismissListener;
import app.settings.DrawerAdapter;
import app.settings.DrawerController;
import app.settings.FocusPageListener;
import app.settings.FocusStyleListener;
import app.settings.ListLongClickListener;
import app.settings.ModalDialog;
import app.settings.PageClickListener;
import app.settings.PlayChannelRunnable;
import app.settings.PlayerCallback;
import app.settings.PlayerEventListener;
import app.settings.PlayerGestureListener;
import app.settings.PlayerHost;
import app.settings.PlayerKeyListener;
import app.settings.PlayerListItemClickListener;
import app.settings.PlayerListSelectListener;
import app.settings.ChannelListTask;
import app.settings.PlayerTask;
import app.settings.TouchListener;
import app.settings.UiTask;
import app.settings.UrlResultHandler;
import app.settings.VoidAction;
import app.tasks.AppState;
import app.tasks.CategoryRules;
import app.tasks.ChannelLoader;
import app.tasks.ChannelCache;
import app.tasks.ChannelFlagCache;
import app.tasks.PlaylistListener;
import app.tasks.PlaylistLoader;
import app.tasks.RequestDispatcher;
import app.tasks.StreamUrls;
import app.util.AppHelper;

import locale.Localizer;

import model.Category;
import model.Channel;

/**
 * The main screen and launcher entry: splash and boot, live playback of the chosen channel,
 * zapping and number entry, the channel list (classic skin) or the drawer (drawer skin), the info
 * bar and the overlays. Most single steps run in the app.settings task classes; this class holds
 * the state they share.
 */
public class PlayerActivity extends Activity implements PlaylistListener, PlaybackTarget, ControlTarget {

    /** Background work of the screen (flag refresh, EPG lookups, group loads, decoder gate). */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /** Next-program lookups run one at a time. */
    public static final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();

    /** Id of the pseudo channel that plays a pushed link or a VOD episode list. */
    public static final long VOD_CHANNEL_ID = -90001L;
    /** Pref key (ms_cfg) of the last watched channel. */
    public static final String PREF_LAST_CHANNEL = "last_channel_id";
    /** Seconds the splash stays up at least. */
    static final int SPLASH_SECONDS = 3;
    /** Items per page of the paged list. */
    static final int PAGE_SIZE = 20;

    /** True while the welcome picture (no channels yet) is on screen. */
    static volatile boolean homeScreenShown;

    /**
     * Every delayed step of the screen is posted here; onDestroy removes all of them in one call.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    // Player and engine
    public MsPlayer player;
    /**
     * The live play engine; it is cancelled before any other kind of play starts and on stop, so
     * two loads are never running for the screen at once.
     */
    public LivePlayEngine engine;
    public NetworkWatcher networkWatcher;
    /**
     * openedAt is set when a play is started and readyAt when it is ready; stalls counts start and
     * stall timeouts.
     */
    public final StateTracker stateTracker = new StateTracker();
    public ChannelPlayerView videoView;

    // Pending work
    public Runnable playerTask;
    /**
     * The PlayChannelRunnable of the latest start; cancelPendingPlayback clears it.
     */
    public Runnable pendingPlay;
    /**
     * A play queued behind the device activation; cancelPendingPlayback removes it from
     * Activation's queue before clearing it.
     */
    public Runnable pendingPlayback;
    public Object pendingDownload;
    public Object pendingTask;

    // Channel and playback state
    public Channel currentChannel;
    public Channel previousChannel;
    public Channel playingChannel;
    public Program program;
    public Program catchupProgram;
    public Program pendingProgram;
    /**
     * Index into resultItems of the episode playing on the pseudo channel; bindChannelInfo uses it
     * to add the episode title.
     */
    public int episodeIndex;
    /**
     * Position of the current channel in ChannelCache's loaded group; it is only valid for that
     * group.
     */
    public int currentIndex;
    /**
     * Line chosen by playChannel with a line list; it is reset to 0 there when out of range and in
     * resetPlayState.
     */
    public int currentLineIndex;
    /**
     * -1 means no group is selected; selectCategory compares against it, so setting -1 forces the
     * next selectCategory to reload.
     */
    public int selectedCategory = -1;
    public int sourceIndex;
    public int catchupSourceIndex;
    public int frontRetryCount;
    public int gestureMode;
    public int listIndex;
    /**
     * Incremented in resetPlayState, when subtitles are turned off and when the bitmap frame is
     * cleared; a BitmapFrameTask carries the value it was posted with.
     */
    public int frameToken;
    /**
     * Incremented by startChannel and playCatchup; UrlResultHandler is given the value current at
     * the time of the request.
     */
    public int playRequestId;
    /**
     * Incremented for every group preview started by Step kind 6; the ChannelPostRunnable carries
     * its ticket.
     */
    public int groupLoadId;
    public int resultsRequestId;
    public int timeshiftRequestId;
    /**
     * When set, lineCount and lineLabel read the lines from here instead of asking the engine;
     * resetPlayState clears it.
     */
    public ArrayList<String> lineSources;
    public final ArrayList<Category> categories = new ArrayList<Category>();
    /**
     * Raw list of String[] {title, url} entries: episode results or the single pushed link.
     */
    public final ArrayList resultItems = new ArrayList();
    /**
     * The copy of resultItems that the paged list draws from, filled by applyResultQuery.
     */
    public final ArrayList listItems = new ArrayList();
    /**
     * currentPlayUrl prefers playingUrl, then this, then the player's own URL.
     */
    public String currentUrl;
    /**
     * Null means nothing is playing: onStop, stopPlayback and the access gate clear it, and
     * onResume, reopenChannel and resumeAfterDialog restart playback when it is null.
     */
    public String playingUrl;
    public String timeshiftUrl;
    public String nowLabel;
    public String nextLabel;
    /** Progress (0-100) of the program on now. */
    public int nowProgress;
    public long timeshiftPositionMs;
    /**
     * A seek waiting to be applied, in ms; -1 means none. seekBy and finishScrub set it, and
     * updateSeekBar shows it in place of the position.
     */
    public long pendingSeekMs = -1L;
    /**
     * Target of a horizontal drag in ms, -1 when no drag is active; finishScrub moves it to
     * pendingSeekMs.
     */
    public long seekTargetMs = -1L;
    /**
     * elapsedRealtime at which the splash countdown ends; proceedFromSplash waits for it.
     */
    public long countdownEndTime;
    public long lastRxBytes;
    public long lastRxTime;
    public float brightness = -1f;
    public float scrollAccum;
    /**
     * The 40 px here is only a default; onCreate replaces it with 24 dp worth of pixels.
     */
    public float volumeStepPx = 40f;
    /**
     * Digits typed on the remote; handleKeyDown starts over once six are held.
     */
    public final StringBuilder numberInput = new StringBuilder();
    public Object cachedTitles;
    public Object cachedLabels;
    public Object cachedHints;
    public Object cachedEpgText;

    public boolean autoHideControls = true;
    public boolean catchupLoading;
    public boolean forceEnter;
    public boolean inCatchup;
    public boolean initWaitSkipped;
    public boolean isLoadingLibrary;
    public boolean keepInFront;
    public boolean keepLoading;
    public boolean loadingShown;
    public boolean openRequested;
    public boolean paused;
    public boolean pendingZap;
    public boolean playReady;
    public boolean playing;
    public boolean restoreFocusOnHide;
    public boolean retryPending;
    public boolean scrubbing;
    public boolean seekable;
    public boolean showListOnStart;
    public boolean showingWelcome;
    public boolean sideBarFaded;
    public boolean sideBarShown;
    public boolean splashShowing;
    public boolean startGuardActive;
    public boolean started;
    public boolean tracksDirty;
    public boolean unsupported;
    public boolean videoReady;

    /** Boot reached the main screen (config loaded, timed out or no server). */
    boolean mainReady;
    boolean countdownActive;
    boolean busy;
    boolean playbackGuardActive;
    boolean centerMenuShown;
    long lastBackTime;
    /**
     * Channel whose access dialog was already shown; a second refused start of the same channel
     * only shows a hint. 0 means none.
     */
    long gateChannelId;
    /**
     * -1 makes the first refreshTracks of a play always count as a change and apply the preferred
     * audio language.
     */
    int lastAudioCount = -1;
    int lastSubtitleCount = -1;

    // Views
    public ListView channelList;
    public ListView groupList;
    public AdapterView groupListView;
    public BaseAdapter channelAdapter;
    public BaseAdapter categoryAdapter;
    public BaseAdapter listAdapter;
    public View channelListView;
    public View channelPanel;
    public View contentView;
    public View controlsView;
    public View dvbBadge;
    public View focusView;
    public View frameView;
    public View gesturePanel;
    public View hintView;
    public View infoBar;
    public View infoPanel;
    public View listFocusView;
    public View listPanel;
    public View numberOverlay;
    /** Dim layer behind the list, the drawer and the quick menu; a tap on it closes them. */
    public View overlay;
    /** Bottom bar holding the info bar and the controls. */
    public View controlsPanel;
    public View renderSurface;
    public View seekPanel;
    public View sideBar;
    public View sidePanel;
    public CatchupPanel sideGuide;
    public View slidePanel;
    public View tipView;
    public View loadingView;
    public View welcomeView;
    public View pagedList;
    public ImageView gestureIcon;
    public ImageView splashImage;
    public ImageView splashView;
    public TextView gestureLabel;
    public TextView gestureValue;
    public TextView countdownText;
    public TextView speedText;
    public TextView statusView;
    public TextView splashMessage;
    public TextView numberText;
    public TextView infoNumber;
    public TextView infoName;
    public TextView infoNow;
    public TextView infoNext;
    public TextView panelName;
    public TextView panelNow;
    public TextView panelNext;
    public TextView panelLater;
    public TextView subtitleText;
    public TextView seekTimeText;
    public TextView timePosText;
    public TextView timeDurText;
    public TextView playStateText;
    public TextView pageText;
    public TextView welcomeText;
    public SeekBar seekBar;
    public ProgressBar gestureProgress;
    public AudioBarsView audioBars;
    /**
     * Rows of the paged episode list, made once in bindViews; entries stay null when the layout
     * has no row container.
     */
    public final TextView[] pageRows = new TextView[PAGE_SIZE];
    public Dialog activeDialog;
    public DrawerController listScreen;
    public PlayerTask epgListener;
    GestureDetector gestureDetector;

    // Tasks, created once in onCreate
    public Runnable initWaitTask;
    public Runnable forcedInitWaitTask;
    public Runnable startGuardTask;
    public Runnable speedUpdater;
    public Runnable sideBarFadeTask;
    public Runnable listUpdateTask;
    public Runnable listRevealTask;
    public Runnable slidePanelShowTask;
    public Runnable slidePanelAnimateTask;
    public Runnable hideBufferingTask;
    public Runnable hideGesturePanelTask;
    public Runnable hideSeekPanelTask;
    public Runnable hideListTask;
    public Runnable hideTask;
    public Runnable stallTimeoutTask;
    Runnable tickerTask;
    Runnable countdownTask;
    Runnable numberTask;
    Runnable controlsHideTask;
    Runnable hintHideTask;
    Runnable listHideTask;
    Runnable infoHideTask;
    Runnable keepFrontTask;
    Runnable switchTask;
    Runnable panelCloseTask;
    Runnable channelDataTask;

    /** Per-play bookkeeping: when the current play was opened and became ready. */
    public static final class StateTracker {
        public long openedAt;
        public long readyAt;
        public int stalls;

        /**
         * Called when a new channel play begins, before openedAt is set again.
         */
        public void reset() {
            openedAt = 0L;
            readyAt = 0L;
            stalls = 0;
        }
    }

    // ------------------------------------------------------------------ lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared here and set again in onDestroy.
        AppState.stopped = false;
        // Window features have to be requested before any content is set on the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);
        // The task fields must exist before onCreate hands channelDataTask to ChannelLoader and
        // EpgCache below and before any view listener can post them.
        createTasks();
        bindViews();
        setupPlayer();
        // Needs the lists found by bindViews; setupDrawer may then swap in the drawer's lists and
        // run setupLists again.
        setupLists();
        setupDrawer();
        // e.g. a density of 2.0 gives 48 px.
        volumeStepPx = getResources().getDisplayMetrics().density * 24f;
        gestureDetector = new GestureDetector(this, new PlayerGestureListener(this));
        // These static hooks point at this screen until onDestroy, which clears each one only if
        // it still points here.
        PlaylistLoader.listener = this;
        // New channel data, logos or guide: the list and the info follow (PlayerTask 22).
        ChannelLoader.pendingTask = channelDataTask;
        // Now-programme lookups for the rows done: the rows show them.
        EpgCache.idleCallback = channelDataTask;
        AppHolder.playbackTarget = this;
        RemoteControl.controlTarget = this;
        // An intent with show_list set to true asks for the channel list to open at start.
        showListOnStart = getIntent() != null && getIntent().getBooleanExtra("show_list", false);
        // A box that starts the player at boot keeps it in front.
        keepInFront = UiSettings.isAppStarted(this);
        // The splash is up before PlayerTask 19 runs; that task is posted, so it only runs after
        // onCreate has returned.
        startSplash();
        handler.post(new PlayerTask(this, 19));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent == null) return;
        // A reboot intent runs the config load again instead of being treated as a channel or link
        // request.
        if (intent.getBooleanExtra("reboot", false)) {
            // Relaunched after a server change or at boot: the config is fetched again and the
            // lists follow it (runFallback → enterMain).
            if (mainReady && !splashShowing) {
                new PlayerTask(this, 27).run();
                // The default channel is played only when the player is missing or idle, so a
                // playing channel is not interrupted.
                if (player == null || !player.isPlaying()) playDefaultChannel(false);
            } else if (splashShowing && UiSettings.isPrivacyAccepted(this) && !isLoadingLibrary) {
                // Boot stalled on the splash (no config): it goes on with the new address.
                showStatus("");
                new PlayerTask(this, 27).run();
            }
            return;
        }
        // While the splash shows, other intents are not handled here.
        if (!splashShowing) handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        frontRetryCount = 0;
        if (mainReady && !splashShowing) {
            // A user pause is undone on return, except in catch-up, where it stays paused.
            if (paused && player != null && !inCatchup) {
                paused = false;
                player.setPaused(false);
            } else if (currentChannel != null && playingUrl == null && !unsupported) {
                restartPlayback(false);
            }
            // onPause removes the ticker, so it is started again on every resume.
            startTicker();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(tickerTask);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Live playback stops in the background; it resumes in onResume.
        if (!isFinishing() && !keepInFront) {
            if (engine != null) engine.cancel();
            if (player != null) player.stop();
            playingUrl = null;
            setLoadingVisible(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            frontRetryCount = 0;
            // Regaining focus cancels any pending bring-to-front retry and resets its count.
            handler.removeCallbacks(keepFrontTask);
        } else if (keepInFront) {
            handler.removeCallbacks(keepFrontTask);
            // keepFrontTask (PlayerTask 24) runs 250 ms after focus is lost; removing it first
            // keeps a single copy queued.
            handler.postDelayed(keepFrontTask, 250L);
        }
    }

    @Override
    protected void onDestroy() {
        AppState.stopped = true;
        // Each hook is cleared only when it still points here, so a newer instance that already
        // registered keeps its hooks.
        if (PlaylistLoader.listener == this) PlaylistLoader.listener = null;
        if (ChannelLoader.pendingTask == channelDataTask) ChannelLoader.pendingTask = null;
        if (EpgCache.idleCallback == channelDataTask) EpgCache.idleCallback = null;
        if (AppHolder.playbackTarget == this) AppHolder.playbackTarget = null;
        if (RemoteControl.controlTarget == this) RemoteControl.controlTarget = null;
        // Passing null removes every pending callback and message on the handler, including all
        // the timers.
        handler.removeCallbacksAndMessages(null);
        if (networkWatcher != null) networkWatcher.stop();
        if (engine != null) engine.cancel();
        if (player != null) {
            // Errors while stopping or releasing are swallowed so that super.onDestroy still runs.
            try {
                player.stop();
                player.release();
            } catch (Throwable ignored) {
            }
        }
        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both arrays bound the loop, so uneven lengths cannot index past either one.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // Storage read was granted, so the tv.txt import that runDeferredStart held back
                // runs now.
                EXECUTOR.execute(new ChannelListTask(this, 3));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (handleKeyDown(keyCode)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Gestures are fed to the detector only when neither the splash, the drawer nor the
        // channel list covers the video.
        if (gestureDetector != null && !splashShowing && !isDrawerOpen() && !isChannelListVisible()) {
            gestureDetector.onTouchEvent(ev);
            // A horizontal drag ended: its seek target is applied.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && gestureMode == 3 && seekTargetMs >= 0) {
                finishScrub();
                handler.removeCallbacks(hideSeekPanelTask);
                handler.postDelayed(hideSeekPanelTask, 1000L);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the same key dispatch, and the default back handling is not
        // called, so the screen only finishes through the paths in handleKeyDown.
        handleKeyDown(KeyEvent.KEYCODE_BACK);
    }

    // ------------------------------------------------------------------ setup

    final void createTasks() {
        // Each timer is one long-lived object so that removeCallbacks, which matches by identity,
        // can cancel what was posted earlier; a new instance would not match.
        initWaitTask = new PlayerTask(this, 25);
        forcedInitWaitTask = new PlayerTask(this, 26);
        startGuardTask = new PlayerTask(this, 5);
        speedUpdater = new PlayerTask(this, 6);
        sideBarFadeTask = new PlayerTask(this, 8);
        listUpdateTask = new PlayerTask(this, 20);
        listRevealTask = new ChannelListTask(this, 4);
        tickerTask = new PlayerTask(this, 10);
        countdownTask = new PlayerTask(this, 29);
        numberTask = new ChannelListTask(this, 5);
        controlsHideTask = new PlayerTask(this, 2);
        hintHideTask = new PlayerTask(this, 7);
        keepFrontTask = new PlayerTask(this, 24);
        panelCloseTask = new PlayerTask(this, 9);
        channelDataTask = new PlayerTask(this, 22);
        // Same kind as listUpdateTask but a distinct object, so each can be cancelled without the
        // other.
        epgListener = new PlayerTask(this, 20);
        slidePanelShowTask = new Step(this, 0);
        slidePanelAnimateTask = new Step(this, 1);
        hideBufferingTask = new Step(this, 2);
        hideGesturePanelTask = new Step(this, 3);
        hideSeekPanelTask = new Step(this, 4);
        hideListTask = new Step(this, 5);
        hideTask = new Step(this, 6);
        stallTimeoutTask = new Step(this, 7);
        listHideTask = new Step(this, 8);
        infoHideTask = new Step(this, 9);
        playerTask = new Step(this, 10);
    }

    final void bindViews() {
        contentView = findViewById(R.id.player_root);
        // Focus goes back to the root view after lists, panels and dialogs close.
        focusView = contentView;
        frameView = findViewById(R.id.frame_view);
        subtitleText = (TextView) findViewById(R.id.subtitle_text);
        audioBars = (AudioBarsView) findViewById(R.id.audio_bars);
        loadingView = findViewById(R.id.loading_view);
        speedText = (TextView) findViewById(R.id.speed_text);
        overlay = findViewById(R.id.overlay);
        controlsPanel = findViewById(R.id.controls_panel);
        infoBar = findViewById(R.id.info_bar);
        infoNumber = (TextView) findViewById(R.id.info_num);
        infoName = (TextView) findViewById(R.id.info_name);
        infoNow = (TextView) findViewById(R.id.info_now);
        infoNext = (TextView) findViewById(R.id.info_next);
        infoPanel = findViewById(R.id.info_panel);
        panelName = (TextView) findViewById(R.id.panel_name);
        panelNow = (TextView) findViewById(R.id.panel_now);
        panelNext = (TextView) findViewById(R.id.panel_next);
        panelLater = (TextView) findViewById(R.id.panel_later);
        controlsView = findViewById(R.id.controls_view);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        timePosText = (TextView) findViewById(R.id.time_pos);
        timeDurText = (TextView) findViewById(R.id.time_dur);
        playStateText = (TextView) findViewById(R.id.play_state);
        hintView = findViewById(R.id.hint_text);
        sideBar = findViewById(R.id.side_bar);
        tipView = findViewById(R.id.tip_text);
        seekPanel = findViewById(R.id.seek_panel);
        seekTimeText = (TextView) findViewById(R.id.seek_time);
        listPanel = findViewById(R.id.list_panel);
        groupList = (ListView) findViewById(R.id.group_list);
        channelList = (ListView) findViewById(R.id.channel_list);
        // These aliases are what the rest of the class uses; setupDrawer points them at the
        // drawer's lists.
        listFocusView = channelList;
        groupListView = groupList;
        pagedList = findViewById(R.id.paged_list);
        pageText = (TextView) findViewById(R.id.page_text);
        numberOverlay = findViewById(R.id.number_overlay);
        numberText = (TextView) findViewById(R.id.number_text);
        gesturePanel = findViewById(R.id.gesture_panel);
        gestureIcon = (ImageView) findViewById(R.id.gesture_icon);
        gestureLabel = (TextView) findViewById(R.id.gesture_label);
        gestureProgress = (ProgressBar) findViewById(R.id.gesture_progress);
        gestureValue = (TextView) findViewById(R.id.gesture_value);
        splashView = (ImageView) findViewById(R.id.splash_view);
        splashImage = (ImageView) findViewById(R.id.splash_image);
        splashMessage = (TextView) findViewById(R.id.splash_message);
        statusView = (TextView) findViewById(R.id.status_text);
        countdownText = (TextView) findViewById(R.id.countdown_text);
        dvbBadge = findViewById(R.id.dvb_badge);
        welcomeView = findViewById(R.id.welcome_view);
        welcomeText = (TextView) findViewById(R.id.welcome_text);
        // The info panel slides in from the side; the episode list is the side panel.
        slidePanel = infoPanel;
        sidePanel = pagedList;
        ViewGroup rows = (ViewGroup) findViewById(R.id.paged_rows);
        if (rows != null) {
            // All PAGE_SIZE rows are made up front; renderListPage only changes their text and
            // visibility.
            for (int i = 0; i < PAGE_SIZE; i++) {
                TextView row = new TextView(this);
                row.setFocusable(true);
                row.setSingleLine(true);
                row.setPadding(16, 8, 16, 8);
                row.setTextColor(AppSession.getColorCompat(this, R.color.text));
                // Each row knows its index on the page; the page base is added when it is clicked.
                row.setOnClickListener(new PageClickListener(this, i, 0));
                row.setOnFocusChangeListener(new FocusPageListener(this, i));
                rows.addView(row);
                pageRows[i] = row;
            }
        }
        // A tap on the splash asks to skip it (Step kind 11).
        if (splashView != null) splashView.setOnClickListener(new Step(this, 11));
        if (overlay != null) overlay.setOnClickListener(new Step(this, 19));
        // The bar counts in thousandths of the duration; updateSeekBar scales the position to
        // 0-1000.
        if (seekBar != null) seekBar.setMax(1000);
        bindSideBar();
    }

    final void setupPlayer() {
        videoView = (ChannelPlayerView) findViewById(R.id.player_view);
        renderSurface = videoView;
        if (videoView != null) videoView.setOnTouchListener(new TouchListener(this, 1));
        // The player draws into videoView; recreatePlayer later makes a new one on the same view.
        player = new MsPlayer(videoView);
        player.setListener(new PlayerEventListener(this));
        engine = new LivePlayEngine(this, new PlayerHost(this));
        networkWatcher = new NetworkWatcher();
    }

    final void setupLists() {
        // Kind 0 draws group rows and kind 1 channel rows.
        categoryAdapter = new ChannelListAdapter(this, 0);
        channelAdapter = new ChannelListAdapter(this, 1);
        if (groupList != null) {
            groupList.setAdapter(categoryAdapter);
            groupList.setOnItemClickListener(new PlayerListItemClickListener(this, 0));
            groupList.setOnItemSelectedListener(new PlayerListSelectListener(this, 0));
            groupList.setOnKeyListener(new PlayerKeyListener(this));
        }
        if (channelList != null) {
            channelList.setAdapter(channelAdapter);
            channelList.setOnItemClickListener(new PlayerListItemClickListener(this, 1));
            channelList.setOnItemSelectedListener(new PlayerListSelectListener(this, 1));
            channelList.setOnItemLongClickListener(new ListLongClickListener(this));
            channelList.setOnKeyListener(new PlayerKeyListener(this));
        }
        // The generic list adapter starts out as the channel adapter.
        listAdapter = channelAdapter;
    }

    /** In the drawer skin the drawer replaces the classic list: its category and channel lists use the same adapters. */
    final void setupDrawer() {
        View panel = findViewById(R.id.drawer_panel);
        // Only the drawer skin builds a DrawerController; listScreen stays null otherwise, and
        // many methods branch on that.
        if (!"drawer".equals(UiSettings.getUiSkin(this)) || panel == null) {
            if (panel != null) panel.setVisibility(View.GONE);
            return;
        }
        DrawerController d = new DrawerController(this);
        listScreen = d;
        d.drawerPanel = panel;
        d.leftPanel = findViewById(R.id.left_panel);
        d.sidebarCatPanel = findViewById(R.id.drawer_tabs);
        d.contentPanel = findViewById(R.id.content_panel);
        d.navTitle = (TextView) findViewById(R.id.nav_title);
        d.gearIcon = (ImageView) findViewById(R.id.gear_icon);
        d.versionText = (TextView) findViewById(R.id.version_text);
        d.tabLabel = (TextView) findViewById(R.id.tab_label);
        d.tabList = (ListView) findViewById(R.id.drawer_tabs);
        d.settingsList = (ListView) findViewById(R.id.drawer_settings_list);
        d.optionList = (ListView) findViewById(R.id.drawer_option_list);
        d.hiddenList = (ListView) findViewById(R.id.drawer_hidden_list);
        d.loginPanel = findViewById(R.id.drawer_login_panel);
        d.nameLabel = (TextView) findViewById(R.id.drawer_acct_name);
        d.expiryView = (TextView) findViewById(R.id.drawer_acct_expiry);
        d.deviceCodeLabel = (TextView) findViewById(R.id.drawer_device_code_label);
        d.deviceCodeValue = (TextView) findViewById(R.id.drawer_device_code);
        d.qrImage = (ImageView) findViewById(R.id.drawer_login_qr);
        d.qrTitle = (TextView) findViewById(R.id.drawer_login_qr_title);
        d.messageView = (TextView) findViewById(R.id.drawer_login_msg);
        d.accountInput = (EditText) findViewById(R.id.drawer_acct_email);
        d.passwordInput = (EditText) findViewById(R.id.drawer_acct_pwd);
        d.signButton = (TextView) findViewById(R.id.drawer_device_account_btn);
        d.serverPanel = findViewById(R.id.drawer_server_panel);
        d.serverTitle = (TextView) findViewById(R.id.drawer_server_title);
        d.serverHint = (TextView) findViewById(R.id.drawer_server_hint);
        d.domainLabel = (TextView) findViewById(R.id.drawer_server_domain);
        d.serverInput = (EditText) findViewById(R.id.drawer_server_url);
        d.errorView = (TextView) findViewById(R.id.drawer_server_error);
        d.saveButton = (TextView) findViewById(R.id.drawer_server_save_btn);
        d.assistantPanel = findViewById(R.id.drawer_assistant_panel);
        d.assistantTitle = (TextView) findViewById(R.id.drawer_assistant_title);
        d.assistantSteps = (ViewGroup) findViewById(R.id.drawer_assistant_steps);
        d.lanQrImage = (ImageView) findViewById(R.id.drawer_lan_qr);
        d.scanTitle = (TextView) findViewById(R.id.drawer_scan_title);
        d.lanWaitText = (TextView) findViewById(R.id.drawer_lan_wait);
        d.localImportButton = (TextView) findViewById(R.id.drawer_local_import);
        d.urlImportButton = (TextView) findViewById(R.id.drawer_url_import);
        d.aboutPanel = findViewById(R.id.drawer_about_panel);
        d.aboutTitle = (TextView) findViewById(R.id.about_title);
        d.aboutBody = (TextView) findViewById(R.id.about_body);
        d.aboutVersion = (TextView) findViewById(R.id.about_version);
        d.aboutArch = (TextView) findViewById(R.id.about_arch);
        d.aboutDeviceId = (TextView) findViewById(R.id.about_device_id);
        d.aboutIp = (TextView) findViewById(R.id.about_ip);
        d.aboutLocation = (TextView) findViewById(R.id.about_location);
        d.aboutEmail = (TextView) findViewById(R.id.about_email);
        d.aboutWebsite = (TextView) findViewById(R.id.about_website);
        d.aboutTelegram = (TextView) findViewById(R.id.about_telegram);
        d.aboutQq = (TextView) findViewById(R.id.about_qq);
        d.aboutQrImage = (ImageView) findViewById(R.id.about_qr);

        // Kind 0 serves the tabs, 1 the options and 2 the settings.
        d.tabAdapter = new DrawerAdapter(d, 0);
        d.optionAdapter = new DrawerAdapter(d, 1);
        d.settingsAdapter = new DrawerAdapter(d, 2);
        if (d.tabList != null) {
            d.tabList.setAdapter(d.tabAdapter);
            d.tabList.setOnItemClickListener(new DrawerItemClickListener(d, 0));
            d.tabList.setOnFocusChangeListener(new FocusStyleListener(d, 6));
        }
        if (d.settingsList != null) {
            d.settingsList.setAdapter(d.settingsAdapter);
            d.settingsList.setOnItemClickListener(new DrawerItemClickListener(d, 1));
            d.settingsList.setOnFocusChangeListener(new FocusStyleListener(d, 7));
        }
        if (d.optionList != null) {
            d.optionList.setAdapter(d.optionAdapter);
            d.optionList.setOnItemClickListener(new DrawerItemClickListener(d, 2));
        }
        if (d.signButton != null) d.signButton.setOnFocusChangeListener(new FocusStyleListener(d, 0));
        if (d.saveButton != null) d.saveButton.setOnFocusChangeListener(new FocusStyleListener(d, 1));
        if (d.accountInput != null) d.accountInput.setOnFocusChangeListener(new FocusStyleListener(d, 3));
        if (d.passwordInput != null) d.passwordInput.setOnFocusChangeListener(new FocusStyleListener(d, 4));
        if (d.serverInput != null) d.serverInput.setOnFocusChangeListener(new FocusStyleListener(d, 5));
        if (d.localImportButton != null) d.localImportButton.setOnFocusChangeListener(new FocusStyleListener(d, 2));
        if (d.urlImportButton != null) d.urlImportButton.setOnFocusChangeListener(new FocusStyleListener(d, 2));
        if (d.signButton != null) d.signButton.setOnClickListener(new DrawerPageClickListener(d, 0));
        if (d.saveButton != null) d.saveButton.setOnClickListener(new DrawerPageClickListener(d, 1));
        if (d.localImportButton != null) d.localImportButton.setOnClickListener(new DrawerPageClickListener(d, 2));
        if (d.urlImportButton != null) d.urlImportButton.setOnClickListener(new DrawerPageClickListener(d, 3));
        if (d.serverInput != null) d.serverInput.setOnEditorActionListener(new EditorActionHandler(d, 0));
        if (d.accountInput != null) d.accountInput.addTextChangedListener(new TextChangeListener(d, 0));
        if (d.passwordInput != null) d.passwordInput.addTextChangedListener(new TextChangeListener(d, 1));
        if (d.serverInput != null) d.serverInput.addTextChangedListener(new TextChangeListener(d, 2));
        if (d.tabList != null) d.tabList.setOnItemSelectedListener(new DrawerListSelectListener(d, 1));
        if (d.settingsList != null) d.settingsList.setOnItemSelectedListener(new DrawerListSelectListener(d, 2));

        // The drawer's category and channel lists take the place of the classic ones.
        ListView cats = (ListView) findViewById(R.id.drawer_categories);
        ListView chans = (ListView) findViewById(R.id.drawer_channels);
        // In the drawer skin, channelPanel and channelListView point at the drawer's own category
        // and channel lists.
        channelPanel = cats;
        channelListView = chans;
        // The classic list panel stays hidden for good, so isChannelListVisible reads the drawer
        // instead.
        if (listPanel != null) listPanel.setVisibility(View.GONE);
        groupList = cats;
        channelList = chans;
        listFocusView = chans;
        groupListView = cats;
        // Runs again so the drawer's lists get the adapters and listeners instead of the classic
        // ones.
        setupLists();
        if (cats != null) cats.setOnFocusChangeListener(new FocusStyleListener(d, 8));
        if (cats != null) cats.setOnItemSelectedListener(new DrawerListSelectListener(d, 0));
        // The drawer stays hidden until openDrawer shows it.
        panel.setVisibility(View.GONE);
    }

    final void startSplash() {
        splashShowing = true;
        if (splashView != null) {
            splashView.setVisibility(View.VISIBLE);
            // A failing splash image is ignored so the boot still goes on.
            try {
                splashView.setImageResource(Drawables.defaultSplash(this));
            } catch (Throwable ignored) {
            }
        }
        if (splashImage != null) splashImage.setVisibility(View.VISIBLE);
        setSplashMessage(Localizer.getString("splash.starting", "Starting…", "正在启动…"));
        // With SPLASH_SECONDS of 3, the countdown ends 3000 ms after now on the elapsed-time
        // clock.
        countdownEndTime = SystemClock.elapsedRealtime() + SPLASH_SECONDS * 1000L;
        countdownActive = true;
        if (countdownText != null) {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(String.valueOf(SPLASH_SECONDS));
        }
        // The first countdown tick (PlayerTask 29) comes after 200 ms.
        handler.postDelayed(countdownTask, 200L);
    }

    // ------------------------------------------------------------------ boot

    /** Privacy accepted: the decoder library is checked (UiTask 15), then the server config loads (PlayerTask 27). */
    public void onPrivacyAccepted() {
        if (isFinishing()) return;
        setSplashMessage(Localizer.getString("splash.loadLib", "Loading decoder…", "正在加载解码库…"));
        // UiTask 15 runs on a worker thread and is handed PlayerTask 27 to run after the library
        // check.
        EXECUTOR.execute(new UiTask(this, new PlayerTask(this, 27), 15));
    }

    /** Privacy prompt: accepting runs PlayerCallback kind 3 (stores privacy_ver), declining closes the app. */
    public static void requestPrivacyConsent(PlayerActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        // The last two false arguments are passed on to DialogManager as given.
        DialogManager.showConfirmDialog(activity,
                Localizer.getString("privacy.title", "Privacy", "隐私政策"),
                Localizer.getString("privacy.body",
                        "This app stores your settings and channel lists on this device and sends the device id to the configured server to play channels. Accept to continue.",
                        "本应用会在本机保存设置与频道列表，并向所配置的服务器发送设备标识以播放频道。同意后继续。"),
                Localizer.getString("privacy.accept", "Accept", "同意"), new PlayerCallback(activity, 3),
                Localizer.getString("privacy.decline", "Decline", "不同意"), new Step(activity, 12),
                false, false);
    }

    /** Old systems get a plain notice first; after is run once it is closed. */
    public void showPrivacyNotice(Runnable after) {
        if (isFinishing()) return;
        // The OK button gets a Step of kind 13 that just runs after.
        Dialog d = DialogManager.showConfirmDialog(this,
                Localizer.getString("privacy.title", "Privacy", "隐私政策"),
                Localizer.getString("privacy.notice",
                        "Settings and channel lists are stored on this device.",
                        "设置与频道列表保存在本机。"),
                Localizer.getString("common.ok", "OK", "确定"), new Step(after, 13),
                null, null, false, false);
        // When no dialog could be shown, after runs at once so the boot does not stop here.
        if (d == null) after.run();
    }

    /** Splash line while booting. */
    public void setSplashMessage(String text) {
        if (splashMessage == null) return;
        splashMessage.setText(text);
        splashMessage.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** Status line for failures (boot timeout, no config, decoder library). */
    public void showStatus(String text) {
        if (statusView == null) return;
        statusView.setText(text);
        statusView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** Boot finished through the startup gate: enter the main screen. */
    public static void runFallback(PlayerActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        // The boot's busy state ends before the main screen is entered, so the loader can hide
        // once a play is ready.
        setBusy(activity, false);
        activity.enterMain();
    }

    /** Boot timed out but channels are cached: enter the main screen with them. */
    public static void startPlayback(PlayerActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        activity.enterMain();
    }

    /** No server configured: bootstrap finished, continue with bundled or cached channels. */
    public static void handleDeferredStart(PlayerActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        activity.enterMain();
    }

    /** Config check done (PlayerCallback.startAfterCheck): enter the main screen. */
    public void openMain() {
        if (isFinishing()) return;
        enterMain();
    }

    /** Marks boot done, fills the lists and waits for native init before the splash closes. */
    final void enterMain() {
        // A second entry, e.g. after a reboot intent, does not reset the group selection or post
        // the init wait again.
        if (mainReady) {
            // Entered earlier (splash skipped): the lists take the data that arrived since.
            reloadCategories(App.instance);
            if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
            refreshChannelList();
            // The default channel plays only when the splash is gone, nothing is current and there
            // are channels.
            if (!splashShowing && currentChannel == null && !isHomeEmpty()) {
                hideWelcome();
                playDefaultChannel(false);
            }
            if (!splashShowing) {
                // Boot run again without the splash (reboot intent): its lines go as onSplashClosed's would.
                setSplashMessage("");
                showStatus("");
            }
            // Returns right away when the splash is already closed.
            proceedFromSplash();
            return;
        }
        mainReady = true;
        reloadCategories(App.instance);
        // Resetting to -1 first makes selectCategory(0) reload group 0 even when it was already
        // selected.
        selectedCategory = -1;
        selectCategory(0);
        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
        handler.removeCallbacks(initWaitTask);
        // Removing it first leaves exactly one init wait queued.
        handler.post(initWaitTask);
    }

    /**
     * Called by the init wait and the countdown. The splash closes once boot reached the main
     * screen and the countdown ended, or at once when entering is forced.
     */
    public void proceedFromSplash() {
        // All the gates must pass unless entering is forced; e.g. with boot done 1 s into a 3 s
        // countdown, this returns early until the countdown task calls it again after the end
        // time.
        if (isFinishing() || !splashShowing) return;
        if (!mainReady && !forceEnter) return;
        if (!forceEnter && !initReady()) return;
        if (!forceEnter && countdownActive && SystemClock.elapsedRealtime() < countdownEndTime) return;
        // A forced entry before boot finished enters the main screen first so the lists exist.
        if (!mainReady) enterMain();
        countdownActive = false;
        handler.removeCallbacks(countdownTask);
        if (countdownText != null) countdownText.setVisibility(View.GONE);
        // The default channel starts while the splash fades, or the welcome picture shows when
        // there are no channels.
        if (!isHomeEmpty()) playDefaultChannel(false);
        else showWelcome();
        View splash = splashView;
        // With no splash view, the close steps run at once instead of at the end of the fade.
        if (splash == null) {
            splashShowing = false;
            onSplashClosed();
            resumeStartup();
            return;
        }
        splash.animate().cancel();
        // UiTask 16 runs when the 300 ms fade ends, as the close step.
        splash.animate().alpha(0f).setDuration(300L).withEndAction(new UiTask(this, splash, 16)).start();
    }

    /** Native init finished (or the wait was skipped). */
    final boolean initReady() {
        App app = App.instance;
        // A missing App instance counts as ready, so the splash cannot wait on it forever.
        return app == null || app.initLatch.getCount() == 0 || initWaitSkipped;
    }

    public boolean isCountdownActive() {
        return countdownActive && splashShowing;
    }

    /** Each countdown tick keeps the splash line visible above the counter. */
    public void onCountdownUpdated() {
        if (countdownText != null && countdownText.getVisibility() != View.VISIBLE) {
            countdownText.setVisibility(View.VISIBLE);
        }
    }

    /** The splash is gone: status lines are cleared and the screen takes focus. */
    public void onSplashClosed() {
        if (splashMessage != null) splashMessage.setVisibility(View.GONE);
        if (statusView != null) statusView.setVisibility(View.GONE);
        if (dvbBadge != null) dvbBadge.setVisibility(View.GONE);
        if (focusView != null) {
            focusView.setFocusable(true);
            focusView.requestFocus();
        }
        // If the welcome picture is showing and there are no channels, the dialog for adding
        // channels opens.
        if (showingWelcome && isHomeEmpty()) AppHelper.showEmptyHomeDialog(this);
    }

    /** Startup steps that need the main screen: notice, launch intent, flag refresh, deferred imports. */
    public void resumeStartup() {
        if (isFinishing()) return;
        // ChannelListTask 0 and PlayerTask 21 run next, PlayerTask 18 after 1 s, PlayerTask 3
        // after 1.5 s, and the minute check (PlayerTask 23) after 60 s.
        handler.post(new ChannelListTask(this, 0));
        handler.post(new PlayerTask(this, 21));
        handler.postDelayed(new PlayerTask(this, 18), 1000L);
        handler.postDelayed(new PlayerTask(this, 3), 1500L);
        handler.postDelayed(new PlayerTask(this, 23), 60000L);
        startTicker();
    }

    /** Deferred part of startup: imports tv.txt from storage once reading it is allowed. */
    public void runDeferredStart() {
        if (isFinishing()) return;
        // From API 23 on storage reading is a runtime permission; the import then waits for
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23
                && Permissions.playerStoragePermission(this) != PackageManager.PERMISSION_GRANTED) {
            try {
                // The request is made with request code 1; a failure to ask is ignored and the
                // import simply does not run now.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            } catch (Throwable ignored) {
            }
            return;
        }
        EXECUTOR.execute(new ChannelListTask(this, 3));
    }

    /** Once a minute: refreshes the now/next labels of the current channel and reschedules itself. */
    public void runPeriodicCheck() {
        if (isFinishing()) return;
        // The guide is only asked for after the splash is gone.
        if (currentChannel != null && !splashShowing) requestEpg(currentChannel);
        // Each run queues the next, which keeps the one-minute cycle going until the activity is
        // finishing.
        handler.postDelayed(new PlayerTask(this, 23), 60000L);
    }

    /** Reloads the current group keeping the position (PlayerTask 16), then redraws the list and info. */
    public void refreshChannelData() {
        if (isFinishing() || splashShowing) return;
        new PlayerTask(this, 16).run();
        new PlayerTask(this, 20).run();
    }

    /** A launch or new intent: a "channel" extra (id) or "number" extra plays that channel. */
    public boolean handleIntent(Intent intent) {
        if (intent == null) return false;
        long id = intent.getLongExtra("channel", 0L);
        // Ids start at 1, so the default 0 means no id; the channel must be found in ChannelCache.
        if (id > 0 && ChannelCache.seekById(id)) {
            currentIndex = ChannelCache.getPosition();
            playCurrent(true);
            return true;
        }
        long number = intent.getLongExtra("number", -1L);
        // The number extra defaults to -1, so channel number 0 can still be asked for.
        if (number >= 0 && ChannelCache.seekByChannelCode(number)) {
            currentIndex = ChannelCache.getPosition();
            playCurrent(true);
            return true;
        }
        String url = intent.getDataString();
        if (!TextUtils.isEmpty(url)) {
            // Any other data URI is played as a pushed link with "intent" as its source.
            handleRemoteRequest(url, false, intent.getStringExtra("title"), null, "intent");
            return true;
        }
        return false;
    }

    /** Busy state of boot: the loading indicator stays while busy. */
    public static void setBusy(PlayerActivity activity, boolean busy) {
        if (activity == null) return;
        activity.busy = busy;
        // keepLoading follows busy, and setLoadingVisible(false) does nothing while both are set.
        activity.keepLoading = busy;
        // The loader is only hidden here when the play is already ready; otherwise the play's own
        // ready path hides it.
        if (!busy && activity.playReady) activity.setLoadingVisible(false);
    }

    /** After the engine gave up, playback waits for the network; the guard marks that state. */
    public static void setPlaybackGuardActive(PlayerActivity activity, boolean active) {
        if (activity == null) return;
        activity.playbackGuardActive = active;
        // Turning the guard off also stops a network watcher that is still running.
        if (!active && activity.networkWatcher != null && activity.networkWatcher.active) {
            activity.networkWatcher.stop();
        }
        if (active) {
            activity.setLoadingVisible(false);
            activity.showStatus(Localizer.getString("player.waitNetwork", "Playback stopped, waiting for the network…", "播放中断，等待网络恢复…"));
        } else if (activity.statusView != null && !activity.splashShowing) {
            activity.statusView.setVisibility(View.GONE);
        }
    }

    /** On ready the display and layout metrics follow the current configuration. */
    public static void syncDisplay(PlayerActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        DialogManager.syncDisplayMode(activity);
        if (activity.videoView != null) activity.videoView.applyAspectFromCfg();
    }

    // ------------------------------------------------------------------ categories and channel list

    /** Rebuilds the group list: all, favourites, the server's categories, then the user's. Hidden ones are left out. */
    public void reloadCategories(App app) {
        // Id 0 is "All channels" and -1 "Favorites"; they always come first, so the server's
        // groups start at index 2.
        categories.clear();
        Category all = new Category();
        all.categoryId = 0L;
        all.name = Localizer.getString("channelList.all", "All channels", "全部频道");
        all.englishName = all.name;
        categories.add(all);
        Category fav = new Category();
        fav.categoryId = -1L;
        fav.name = Localizer.getString("channelList.favorites", "Favorites", "收藏");
        fav.englishName = fav.name;
        categories.add(fav);
        if (app != null) {
            // The app's category list is read under its own lock, as other code changes it.
            synchronized (app.categories) {
                for (int i = 0; i < app.categories.size(); i++) {
                    Object o = app.categories.get(i);
                    // Non-Category entries and hidden groups are skipped.
                    if (o instanceof Category && !AppHelper.isHiddenCategory(((Category) o).categoryId)) {
                        categories.add((Category) o);
                    }
                }
            }
        }
        ArrayList<Category> user = CategoryRules.getCategories();
        if (user != null) {
            for (int i = 0; i < user.size(); i++) {
                Category c = user.get(i);
                // A user group with the id of a group already added is skipped, so each id appears
                // only once.
                if (c != null && !AppHelper.isHiddenCategory(c.categoryId) && !containsCategory(c.categoryId)) {
                    categories.add(c);
                }
            }
        }
    }

    final boolean containsCategory(long id) {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).categoryId == id) return true;
        }
        return false;
    }

    /** Selects group idx (0 when out of range) and loads its channels into ChannelCache. */
    public void selectCategory(int idx) {
        if (categories.isEmpty()) reloadCategories(App.instance);
        // e.g. idx 7 with 5 groups becomes 0.
        if (idx < 0 || idx >= categories.size()) idx = 0;
        // No reload when this group is selected and ChannelCache already holds its channels.
        if (idx == selectedCategory && ChannelCache.getGroupId() == categories.get(idx).categoryId) return;
        selectedCategory = idx;
        ChannelCache.reload(categories.get(idx).categoryId);
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
        if (groupList != null) groupList.setSelection(idx);
    }

    /** A group row was clicked: its channels show; false when it has none. */
    public boolean selectGroupAt(int pos) {
        if (pos < 0 || pos >= categories.size()) return false;
        selectCategory(pos);
        resetHideTimer();
        // An empty group returns false, which lets the caller keep focus on the group list.
        if (ChannelCache.getListSize() <= 0) return false;
        int sel = 0;
        // The current channel is selected when it belongs to this group, otherwise the first row.
        if (currentChannel != null && ChannelCache.seekById(currentChannel.channelId)) sel = ChannelCache.getPosition();
        if (channelList != null) channelList.setSelection(sel);
        return true;
    }

    /** The group selection moved; hideTask loads that group after a short pause. */
    public void onGroupSelectionChanged() {
        resetHideTimer();
        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
    }

    public void onChannelSelectionCleared() {
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
    }

    /** Channels of a previewed group arrived (ChannelPostRunnable → UiTask 9). */
    public void showGroupChannels(int position, RequestDispatcher result) {
        // A stale or out-of-range position is dropped.
        if (result == null || position < 0 || position >= categories.size()) return;
        selectedCategory = position;
        // The preloaded channels replace ChannelCache's list directly, without a reload.
        ChannelCache.setChannels(result.requestCount, result.requests);
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
        if (channelList != null) channelList.setSelection(0);
    }

    /** Reloads the current group, keeping the playing channel selected. */
    public void refreshChannelList() {
        // An invalid selection falls back to group 0 through a forced select.
        if (selectedCategory < 0 || selectedCategory >= categories.size()) {
            selectedCategory = -1;
            selectCategory(0);
        } else {
            ChannelCache.reload(categories.get(selectedCategory).categoryId);
        }
        if (currentChannel != null && ChannelCache.seekById(currentChannel.channelId)) {
            currentIndex = ChannelCache.getPosition();
            // The selection is not moved while the user has focus in the list.
            if (channelList != null && !channelList.hasFocus()) channelList.setSelection(currentIndex);
        }
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
        if (listScreen != null) listScreen.refreshLists();
    }

    /** Groups and channels are both rebuilt (flags, child lock or language changed). */
    public void rebuildChannelList() {
        // The group is kept by id, not by index, because hidden or new groups can shift indexes;
        // e.g. the favourites id -1 is found again at its new index, and a group that is gone
        // falls back to 0.
        long keep = (selectedCategory >= 0 && selectedCategory < categories.size())
                ? categories.get(selectedCategory).categoryId : 0L;
        reloadCategories(App.instance);
        int idx = 0;
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).categoryId == keep) {
                idx = i;
                break;
            }
        }
        selectedCategory = idx;
        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
        refreshChannelList();
    }

    /** The channel list was imported again: lists rebuild and, from the welcome state, the default channel plays. */
    public void reloadChannels() {
        // Taken before the rebuild, which may change what is current.
        boolean fromWelcome = showingWelcome || currentChannel == null;
        rebuildChannelList();
        if (!isHomeEmpty()) {
            AppHelper.dismissEmptyHomeDialog();
            if (fromWelcome) {
                hideWelcome();
                playDefaultChannel(false);
            }
        }
    }

    /** Server or built-in visibility changed: the config is loaded again and the lists rebuilt. */
    public void reloadSources() {
        rebuildChannelList();
        new PlayerTask(this, 27).run();
    }

    public void setupCategoryRow(View row, boolean drawer) {
        row.setTag(new CategoryRowHolder(row, drawer));
    }

    public void bindCategoryRow(int position, View row) {
        Object tag = row.getTag();
        if (!(tag instanceof CategoryRowHolder) || position < 0 || position >= categories.size()) return;
        CategoryRowHolder h = (CategoryRowHolder) tag;
        Category c = categories.get(position);
        boolean selected = position == selectedCategory;
        // -1 marks the holder of a row that is not selected.
        h.selectedIndex = selected ? position : -1;
        if (h.nameView != null) {
            h.nameView.setText(Localizer.categoryName(c));
            h.nameView.setTextColor(AppSession.getColorCompat(this, selected ? R.color.accent : R.color.text));
        }
        if (h.accent != null) h.accent.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        if (h.dot != null) h.dot.setVisibility(selected ? View.VISIBLE : View.GONE);
        if (h.arrow != null) h.arrow.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        if (h.countView != null) {
            if (selected) {
                // Only the selected group shows a count, the size of the group now loaded.
                h.countView.setText(String.valueOf(ChannelCache.getListSize()));
                h.countView.setVisibility(View.VISIBLE);
            } else {
                h.countView.setVisibility(View.GONE);
            }
        }
    }

    public void setupChannelRow(View row, boolean drawer) {
        row.setTag(new ChannelRowHolder(row, drawer));
    }

    /** Number, name, logo, now-program, level, quality, favourite, catch-up and playing badges of one row. */
    public void bindChannelRow(View row, int position, Channel ch) {
        Object tag = row.getTag();
        if (!(tag instanceof ChannelRowHolder) || ch == null) return;
        ChannelRowHolder h = (ChannelRowHolder) tag;
        // Rows are matched to the playing channel by id, not by object.
        boolean playingRow = playingChannel != null && playingChannel.channelId == ch.channelId;
        boolean focused = channelList != null && channelList.hasFocus()
                && channelList.getSelectedItemPosition() == position;
        h.expanded = focused;
        if (h.numText != null) h.numText.setText(formatChannelNumber(ch.channelCode));
        if (h.nameText != null) h.nameText.setText(Localizer.channelName(ch));
        if (h.logoImage != null) AppHelper.bindChannelLogo(h.logoImage, ch.logo, 40);
        // The playing row uses the labels of requestEpg; other rows ask EpgCache, which starts a
        // lookup and answers from what it has.
        String now = playingRow ? nowLabel : null;
        if (TextUtils.isEmpty(now) && ch.channelId != VOD_CHANNEL_ID) {
            LabelEntry e = EpgCache.requestCurrentProgram(ch.epgId, ch.channelName);
            if (e != null) now = e.primaryText;
        }
        boolean hasNow = !TextUtils.isEmpty(now);
        if (h.nowProgram != null) {
            h.nowProgram.setText(hasNow ? now : "");
            h.nowProgram.setVisibility(hasNow ? View.VISIBLE : View.GONE);
        }
        if (h.nowLabel != null) h.nowLabel.setVisibility(hasNow ? View.VISIBLE : View.GONE);
        if (h.nowRow != null) h.nowRow.setVisibility(hasNow ? View.VISIBLE : View.GONE);
        // -1 marks a row without a now-program line.
        h.nowIndex = hasNow ? position : -1;
        if (h.levelText != null) {
            if (ch.level > 0) {
                // Level 1 shows VIP and level 2 or more SVIP; level 0 shows nothing.
                h.levelText.setText(ch.level >= 2 ? "SVIP" : "VIP");
                h.levelText.setVisibility(View.VISIBLE);
            } else {
                h.levelText.setVisibility(View.GONE);
            }
        }
        if (h.qualityText != null) {
            int q = AppHelper.detectQuality(ch.channelName);
            // e.g. a score of 35 gives "4K"; below 20 no badge shows.
            String label = q >= 40 ? "8K" : q >= 30 ? "4K" : q >= 20 ? "HD" : "";
            h.qualityText.setText(label);
            h.qualityText.setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (h.favText != null) {
            boolean fav;
            // The favourites map is read under its lock, as it is changed from other threads.
            synchronized (ChannelFlagCache.LOCK) {
                fav = ChannelFlagCache.favoriteSort.containsKey(Long.valueOf(ch.channelId));
            }
            h.favText.setVisibility(fav ? View.VISIBLE : View.GONE);
        }
        if (h.catchupText != null) AppHelper.bindCatchupBadge(h.catchupText, !TextUtils.isEmpty(ch.catchupId));
        if (h.playingText != null) AppHelper.bindPlayingBadge(h.playingText, playingRow);
        // The drawer card styles the now-program and playing badge too; the classic row passes
        // null for them.
        if (h.drawerStyle) {
            AppHelper.applyChannelCardStyle(h.card, h.numText, h.nameText, h.nowProgram, h.playingText, focused, playingRow);
        } else {
            AppHelper.applyChannelCardStyle(h.card, h.numText, h.nameText, null, null, focused, playingRow);
        }
    }

    /** Row pos of the channel list; play opens it, otherwise only the selection and the info follow. */
    public void selectChannelAt(int pos, boolean play, boolean fromList) {
        if (pos < 0 || pos >= ChannelCache.getListSize()) return;
        // A row moved in the list itself already has its selection, so it is only set for other
        // callers.
        if (!fromList && channelList != null) channelList.setSelection(pos);
        Channel ch = ChannelCache.getChannel(pos);
        if (ch == null) return;
        // Without play, only the list's hide timer restarts.
        if (play) openChannel(ch.channelId);
        else resetHideTimer();
    }

    /** A long press opens the replay guide of the channel when it has one. */
    public boolean onChannelLongPress(long id) {
        if (id <= 0) return false;
        Channel ch = ChannelCache.findChannel(id);
        if (ch == null) return false;
        // Without either a catch-up id or an EPG id there is no guide to open, so false lets the
        // normal long press go on.
        if (TextUtils.isEmpty(ch.catchupId) && TextUtils.isEmpty(ch.epgId)) return false;
        hideChannelList();
        openCatchup(ch);
        return true;
    }

    public boolean isChannelListVisible() {
        // In the drawer skin the list counts as visible only when the drawer is open on tab 0.
        if (listScreen != null) return isDrawerOpen() && listScreen.activeTab == 0;
        return listPanel != null && listPanel.getVisibility() == View.VISIBLE;
    }

    public boolean hasChannelList() {
        return ChannelCache.getListSize() > 0;
    }

    public float listPanelWidth() {
        if (listPanel == null) return 0f;
        int w = listPanel.getWidth();
        // Before the panel is laid out its width is 0, so half the screen width is used, e.g. 960
        // on a 1920 px screen.
        if (w <= 0) w = getResources().getDisplayMetrics().widthPixels / 2;
        return w;
    }

    /** The list stays out of the way while a dialog or the settings are over the player. */
    public boolean isListSuppressed() {
        return AppHelper.isSettingsShowing() || AppHelper.isEmptyHomeShowing()
                || (activeDialog != null && activeDialog.isShowing());
    }

    /** The list closes 8 s after the last key in it. */
    public void resetHideTimer() {
        handler.removeCallbacks(listHideTask);
        // Any earlier close is dropped, so the 8 s count starts again from this key.
        handler.postDelayed(listHideTask, 8000L);
    }

    /** Opens the classic list (or the drawer on its channel tab) at the current channel. */
    public void showChannelList() {
        if (splashShowing) return;
        // With no channels, the add-channels dialog opens instead.
        if (isHomeEmpty()) {
            AppHelper.showEmptyHomeDialog(this);
            return;
        }
        hideControls();
        if (listScreen != null) {
            openDrawer(0);
            return;
        }
        if (listPanel == null) return;
        // The list opens at the current channel when that channel is in the loaded group.
        if (currentChannel != null && ChannelCache.seekById(currentChannel.channelId)) {
            currentIndex = ChannelCache.getPosition();
        }
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
        if (categoryAdapter != null) categoryAdapter.notifyDataSetChanged();
        if (groupList != null && selectedCategory >= 0) groupList.setSelection(selectedCategory);
        if (channelList != null) channelList.setSelection(currentIndex);
        listPanel.animate().cancel();
        // The panel is made visible while transparent; ChannelListTask 2 posted to it takes over
        // from there.
        listPanel.setAlpha(0f);
        listPanel.setVisibility(View.VISIBLE);
        listPanel.post(new ChannelListTask(this, 2));
        onOverlayChanged();
        resetHideTimer();
    }

    final void hideChannelList() {
        handler.removeCallbacks(listHideTask);
        if (listScreen != null) {
            closeDrawer();
            return;
        }
        if (listPanel != null && listPanel.getVisibility() == View.VISIBLE) {
            listPanel.animate().cancel();
            listPanel.setVisibility(View.GONE);
            onOverlayChanged();
            // Focus goes back to the root so keys reach the player again.
            restoreFocus();
        }
    }

    /** Selection index of the drawer's current list (DrawerSelectTask). */
    public void selectIndex(int index) {
        // On the channel tab the index picks a group; on any other tab it becomes the drawer's
        // selected item.
        if (listScreen != null && listScreen.activeTab == 0) {
            if (groupList != null && index >= 0 && index < categories.size()) {
                selectCategory(index);
            }
        } else if (listScreen != null) {
            listScreen.selectedItem = index;
        }
    }

    public void refreshUi() {
        if (listScreen != null) listScreen.refreshDrawer();
        updateInfoBar();
    }

    /** A field of the drawer's settings page changed: its rows are rebound. */
    public void refreshList() {
        if (listScreen != null) {
            listScreen.bindSettingRows();
            if (listScreen.settingsAdapter != null) listScreen.settingsAdapter.notifyDataSetChanged();
        }
        if (listAdapter != null) listAdapter.notifyDataSetChanged();
    }

    /** Only allowed hosts remain after the flag refresh: the lists are reloaded. */
    public void applyHostFilter() {
        refreshChannelList();
    }

    /** Flags (quality, hidden, timeshift) were refreshed: the rows are redrawn. */
    public void onChannelFlagsRefreshed() {
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
        if (currentChannel != null) bindChannelInfo(currentChannel);
    }

    /** A channel or category was hidden or locked: lists rebuild and a hidden current channel is left. */
    public void applyChildLock() {
        rebuildChannelList();
        // The pseudo channel is never hidden; a hidden real channel is dropped and the default one
        // is forced to play.
        if (currentChannel != null && currentChannel.channelId != VOD_CHANNEL_ID
                && AppHelper.isHiddenChannel(currentChannel.channelId)) {
            currentChannel = null;
            playDefaultChannel(true);
        }
    }

    public void onChildLockPinSet() {
        rebuildChannelList();
    }

    public void onChildLockUnlocked() {
        rebuildChannelList();
    }

    // ------------------------------------------------------------------ home (no channels)

    /** No channel to show at all. */
    public static boolean isHomeEmpty() {
        // True only when the list is empty and ChannelCache reports nothing loaded; an empty group
        // of loaded data is not home-empty.
        return ChannelCache.getListSize() <= 0 && !ChannelCache.isLoaded();
    }

    /** The welcome picture is on screen and nothing plays. */
    public static boolean isHomeScreen() {
        return homeScreenShown;
    }

    final void showWelcome() {
        showingWelcome = true;
        homeScreenShown = true;
        if (welcomeView != null) welcomeView.setVisibility(View.VISIBLE);
        if (welcomeText != null) {
            welcomeText.setText(Localizer.getString("emptyHome.welcome",
                    "No channels yet. Press OK or tap the left side to add a playlist.",
                    "还没有频道。按确定键或点击左侧添加播放列表。"));
        }
        if (infoBar != null) infoBar.setVisibility(View.GONE);
        setLoadingVisible(false);
    }

    public void hideWelcome() {
        showingWelcome = false;
        homeScreenShown = false;
        if (welcomeView != null) welcomeView.setVisibility(View.GONE);
    }

    /** Back to the welcome state (LAN remote): playback stops and the import choices show. */
    public void restartWelcome() {
        if (isFinishing()) return;
        stopPlayback();
        currentChannel = null;
        playingChannel = null;
        showWelcome();
        if (!splashShowing) AppHelper.showEmptyHomeDialog(this);
    }

    // ------------------------------------------------------------------ playing

    /** Plays the last watched channel (ms_cfg last_channel_id), else the first one; force replaces what plays. */
    public void playDefaultChannel(boolean force) {
        if (isFinishing()) return;
        // Without force, a channel that is already playing is left as it is, unless the welcome
        // picture is up.
        if (!force && currentChannel != null && playingUrl != null && !showingWelcome) return;
        // An empty group falls back to "All channels" before giving up.
        if (ChannelCache.getListSize() <= 0) {
            selectedCategory = -1;
            selectCategory(0);
        }
        if (ChannelCache.getListSize() <= 0) {
            showWelcome();
            return;
        }
        // e.g. with Favorites (-1) loaded and last channel 512 not in it, the code switches to All
        // (0) and seeks 512 there; if 512 is gone it plays the first channel; with no saved id the
        // first channel of the current group plays.
        long last = getSharedPreferences("ms_cfg", MODE_PRIVATE).getLong(PREF_LAST_CHANNEL, 0L);
        if (last <= 0 || !ChannelCache.seekById(last)) {
            if (last > 0 && ChannelCache.getGroupId() != 0L) {
                selectedCategory = -1;
                selectCategory(0);
                if (!ChannelCache.seekById(last)) ChannelCache.moveTo(0);
            } else {
                ChannelCache.moveTo(0);
            }
        }
        currentIndex = ChannelCache.getPosition();
        currentChannel = ChannelCache.getCurrentChannel();
        hideWelcome();
        playCurrent(false);
    }

    /** Plays ChannelCache's current channel. */
    public void playCurrent(boolean fromUser) {
        Channel ch = ChannelCache.getCurrentChannel();
        if (ch == null) return;
        // Keeps currentIndex equal to the cache's position at the time of the play.
        currentIndex = ChannelCache.getPosition();
        startChannel(ch, fromUser);
    }

    public void playChannel(Channel ch) {
        startChannel(ch, true);
    }

    /** Plays a program of the channel (catch-up when it has ended, live otherwise). */
    public void playChannel(Channel ch, Program p, boolean local) {
        if (ch == null) return;
        if (p == null) {
            startChannel(ch, true);
            return;
        }
        playProgram(ch, p, local);
    }

    /** Plays the channel on lines (the line picked in currentLineIndex). */
    public void playChannel(Channel ch, ArrayList<String> lines, boolean fromUser) {
        if (ch == null || lines == null || lines.isEmpty()) {
            startChannel(ch, fromUser);
            return;
        }
        // e.g. index 4 with 3 lines becomes 0.
        if (currentLineIndex < 0 || currentLineIndex >= lines.size()) currentLineIndex = 0;
        // For the channel already playing, only the engine's line changes; no new start is made.
        if (playingChannel == null || playingChannel.channelId != ch.channelId) startChannel(ch, fromUser);
        engine.selectSource(currentLineIndex);
        onLineChanged();
    }

    /** Common start of a channel: state reset, info, EPG, access check, then the engine (after activation for mshd channels). */
    final void startChannel(Channel ch, boolean fromUser) {
        if (ch == null || isFinishing()) return;
        // A queued zap is dropped so it cannot override this start.
        handler.removeCallbacks(switchTask);
        pendingZap = false;
        cancelPendingPlayback();
        // A program set before the start is taken once and cleared, so only this start plays it.
        Program wanted = pendingProgram;
        pendingProgram = null;
        // Everything about the previous play is reset before the new channel becomes current.
        resetPlayState();
        currentChannel = ch;
        previousChannel = ch;
        playingChannel = ch;
        // Each start gets a new id, so handlers of earlier requests hold an older one.
        playRequestId++;
        hideWelcome();
        // Only real channels are remembered, not the pseudo channel, whose id is negative.
        if (ch.channelId > 0) {
            getSharedPreferences("ms_cfg", MODE_PRIVATE).edit().putLong(PREF_LAST_CHANNEL, ch.channelId).apply();
        }
        showChannelInfo(ch);
        requestEpg(ch);
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
        // A refused channel stops whatever plays and shows no loader.
        if (!AppSession.isChannelAllowed(ch)) {
            engine.cancel();
            if (player != null) player.stop();
            playingUrl = null;
            setLoadingVisible(false);
            // The gate dialog shows once per channel; dismissing it retries through playerTask.
            if (gateChannelId != ch.channelId) {
                gateChannelId = ch.channelId;
                AppSession.checkChannelAccess(this, ch);
            } else {
                showHint(Localizer.getString("player.noPrivilege", "Insufficient privilege", "权限不足"));
            }
            return;
        }
        // Once allowed, the dialog may show again for a later refusal.
        gateChannelId = 0L;
        // A queued program goes through playProgram instead of the live engine.
        if (wanted != null) {
            playProgram(ch, wanted, false);
            return;
        }
        // Timing starts when the live play is handed off.
        stateTracker.reset();
        stateTracker.openedAt = SystemClock.elapsedRealtime();
        PlayChannelRunnable run = new PlayChannelRunnable(this, ch.channelId, currentIndex, fromUser);
        pendingPlay = run;
        // The BackgroundTask is run right here and is given the play step.
        new app.epg.BackgroundTask(this, ch.channelId, run).run();
    }

    final void resetPlayState() {
        program = null;
        catchupProgram = null;
        inCatchup = false;
        catchupLoading = false;
        seekable = false;
        paused = false;
        unsupported = false;
        scrubbing = false;
        lineSources = null;
        currentLineIndex = 0;
        sourceIndex = 0;
        catchupSourceIndex = 0;
        timeshiftUrl = null;
        timeshiftPositionMs = 0L;
        currentUrl = null;
        pendingSeekMs = -1L;
        seekTargetMs = -1L;
        playReady = false;
        videoReady = false;
        tracksDirty = true;
        lastAudioCount = -1;
        lastSubtitleCount = -1;
        if (subtitleText != null) subtitleText.setVisibility(View.GONE);
        if (frameView != null) frameView.setVisibility(View.GONE);
        // Bitmap subtitle frames still queued from the old play no longer match and are dropped.
        frameToken++;
    }

    /** The id of the channel dir steps away from the current one (the list wraps around). */
    public long channelStep(int dir) {
        // The cache position may have moved while browsing or loading groups, so it is set back to
        // the current channel first.
        if (currentChannel != null) ChannelCache.seekById(currentChannel.channelId);
        if (dir > 0) ChannelCache.moveToNextChannel();
        else if (dir < 0) ChannelCache.moveToPreviousChannel();
        Channel ch = ChannelCache.getCurrentChannel();
        return ch != null ? ch.channelId : 0L;
    }

    /** Zap: the info shows at once, the play starts after a short pause (ChannelSwitchTask), so quick presses skip channels. */
    public void switchChannel(long id) {
        // Ids that are 0 or below, or not in the loaded group, are ignored.
        if (id <= 0 || !ChannelCache.seekById(id)) return;
        Channel ch = ChannelCache.getCurrentChannel();
        if (ch == null) return;
        currentIndex = ChannelCache.getPosition();
        currentChannel = ch;
        hideWelcome();
        showChannelInfo(ch);
        handler.removeCallbacks(switchTask);
        // A new task per zap, after the old one is removed, so only the last pressed channel
        // starts.
        switchTask = new ChannelSwitchTask(this, ch, false, true);
        pendingZap = true;
        // e.g. three down presses each within 350 ms show three channel infos but start only the
        // third channel.
        handler.postDelayed(switchTask, 350L);
    }

    /** The engine asks to move delta channels. */
    public void switchToChannel(int delta) {
        switchChannel(channelStep(delta));
    }

    /** A list row (or the id of one) was picked. */
    public void openChannel(long id) {
        hideChannelList();
        if (id <= 0) return;
        // Picking the live channel that already plays only shows its info.
        if (currentChannel != null && currentChannel.channelId == id && playingUrl != null && !inCatchup) {
            showChannelInfo(currentChannel);
            return;
        }
        // A channel outside the loaded group still plays, found by id, but the cache position and
        // currentIndex stay as they were.
        if (!ChannelCache.seekById(id)) {
            Channel ch = ChannelCache.findChannel(id);
            if (ch != null) startChannel(ch, true);
            return;
        }
        currentIndex = ChannelCache.getPosition();
        playCurrent(true);
    }

    /** Shows the channel's info; a tap (openRequested) also opens the list at it. */
    public void openChannel(Channel ch) {
        if (ch == null) return;
        showChannelInfo(ch);
        if (openRequested) {
            openRequested = false;
            showChannelList();
        }
    }

    /** Plays entry i of the episode list (VOD pseudo channel); false when there is none. */
    public boolean playEpisodeAt(int i) {
        // Entries are String[] {title, url}; other types, or one without a URL, are refused.
        if (i < 0 || i >= resultItems.size()) return false;
        Object item = resultItems.get(i);
        if (!(item instanceof String[])) return false;
        String[] ep = (String[]) item;
        if (ep.length < 2 || TextUtils.isEmpty(ep[1])) return false;
        Channel ch = currentChannel;
        // Only the pseudo channel plays episodes.
        if (ch == null || ch.channelId != VOD_CHANNEL_ID) return false;
        episodeIndex = i;
        listIndex = i;
        // The pseudo channel's lines become just this one episode URL.
        ch.urls.clear();
        ch.urls.add(ep[1]);
        startChannel(ch, true);
        return true;
    }

    /** The pushed or episode link failed or ended: the next line of the pseudo channel, else stop. */
    public void playNextSource() {
        Channel ch = currentChannel;
        // e.g. with 3 URLs and sourceIndex 2 there is no next line, so playback stops.
        if (ch == null || ch.urls == null || sourceIndex + 1 >= ch.urls.size()) {
            stopPlayback();
            return;
        }
        sourceIndex++;
        engine.selectSource(sourceIndex);
    }

    /** Program playback with the current source (sourceIndex); without a program it plays live. */
    public void startPlayback(Channel ch, Program p, boolean local) {
        if (ch == null) return;
        if (p == null) {
            startChannel(ch, true);
            return;
        }
        program = p;
        // The catch-up starts on the line that plays now.
        catchupSourceIndex = sourceIndex;
        catchupLoading = true;
        showLoading();
        resolveCatchup(ch, p, local);
    }

    /** A gated play waits for the device activation: the loading shows meanwhile. */
    public void prepareForPlayback() {
        // The live load is stopped first so nothing plays while activation runs.
        engine.cancel();
        if (player != null) player.stop();
        playingUrl = null;
        showLoading();
        showHint(Localizer.getString("player.waitActivation", "Activating device…", "正在激活设备…"));
    }

    /** A re-selected channel: the queued zap and program are dropped. */
    public void cancelPending() {
        handler.removeCallbacks(switchTask);
        pendingProgram = null;
        catchupLoading = false;
    }

    /** Drops queued plays (activation queue, deferred play) and their loading. */
    public void cancelPendingPlayback() {
        // The queued play is taken out of Activation's queue as well, not just dropped here.
        if (pendingPlayback != null) {
            Activation.removePending(pendingPlayback);
            pendingPlayback = null;
        }
        pendingPlay = null;
        catchupLoading = false;
        // The loader stays up when the play is not yet ready.
        if (playReady) setLoadingVisible(false);
    }

    /** A program lookup replaces the load in flight; the play request id stays, so its result is taken. */
    public void cancelLoading() {
        engine.cancel();
        catchupLoading = false;
    }

    /** Replays what was playing; fromUser is passed to the engine. */
    public void restartPlayback(boolean fromUser) {
        Channel ch = currentChannel;
        if (ch == null || isFinishing()) return;
        setPlaybackGuardActive(this, false);
        // A catch-up plays its program again; otherwise the live channel is started again.
        if (inCatchup && catchupProgram != null) {
            Program p = catchupProgram;
            playCatchup(ch, p, false);
        } else {
            startChannel(ch, fromUser);
        }
    }

    /** Decoder or deinterlace changed: the channel is opened again, which reads them anew. */
    public void restartPlayback() {
        restartPlayback(true);
    }

    /** The player config changed from the LAN page: a new player on the same view, then the channel again. */
    public void recreatePlayer() {
        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (Throwable ignored) {
            }
        }
        // The old player's errors on release are ignored; the new one gets a listener and the
        // current settings before use.
        player = new MsPlayer(videoView);
        player.setListener(new PlayerEventListener(this));
        player.applySettings();
        playingUrl = null;
        // Nothing restarts when no channel is current or the welcome picture is up.
        if (currentChannel != null && !showingWelcome) restartPlayback(false);
    }

    /** Stops the player and the engine; the channel stays current. */
    public void stopPlayback() {
        engine.cancel();
        stopStartGuard();
        if (player != null) player.stop();
        playing = false;
        // Both flags are cleared so that the next play is counted as a new start.
        started = false;
        playReady = false;
        playingUrl = null;
        setLoadingVisible(false);
        setPlayingUi(false);
    }

    /** The settings changed the player: the video is stopped so reopenChannel starts it fresh. */
    public void releaseVideo() {
        stopPlayback();
        // After stopping, the player is moved to its idle state.
        if (player != null) player.idle();
    }

    /** After a settings dialog: the channel plays again when it was stopped or changed. */
    public void reopenChannel(Channel ch) {
        if (ch == null) return;
        // The channel is started when nothing plays or a different channel plays.
        if (playingUrl == null || playingChannel == null || playingChannel.channelId != ch.channelId) {
            startChannel(ch, false);
        }
    }

    /** The channel whose sources play now. */
    public Channel currentSource() {
        return playingChannel != null ? playingChannel : currentChannel;
    }

    public int lineCount() {
        // Lines given explicitly win over the engine's count.
        if (lineSources != null) return lineSources.size();
        return engine != null ? engine.lineCount() : 0;
    }

    /** Label of line i, "Line n" plus the name after '$' when the URL has one. */
    public String lineLabel(int i) {
        String tag;
        if (lineSources != null) {
            tag = (i >= 0 && i < lineSources.size()) ? StreamUrls.getNameAfterDollar(lineSources.get(i)) : "";
        } else {
            tag = engine != null ? engine.lineTag(i) : "";
        }
        String label = Localizer.getFormattedString("player.line", "Line %d", "线路%d", i + 1);
        return TextUtils.isEmpty(tag) ? label : label + " (" + tag + ")";
    }

    /** A line was picked: the hint names it. */
    public void onLineChanged() {
        String label = lineSources != null ? lineLabel(currentLineIndex) : (engine != null ? engine.sourceLabel() : "");
        if (!TextUtils.isEmpty(label)) showHint(label);
        if (listScreen != null) listScreen.bindSettingRows();
    }

    /** The player was given a URL. */
    public void onPlayStarted() {
        started = true;
        playing = true;
        unsupported = false;
        // A play that did not come through startChannel still gets an opening time.
        if (stateTracker.openedAt == 0L) stateTracker.openedAt = SystemClock.elapsedRealtime();
        updateHud();
    }

    // ------------------------------------------------------------------ loading, status and errors

    /** Shows the loading indicator with the network speed (PlayerTask 6 every 500 ms) and arms the start guard. */
    public void showLoading() {
        // If the play is not ready within 15 s, startGuardTask (PlayerTask 5) runs.
        setLoadingVisible(true);
        startGuardActive = true;
        handler.removeCallbacks(startGuardTask);
        handler.postDelayed(startGuardTask, 15000L);
    }

    public void setLoadingVisible(boolean visible) {
        if (visible) {
            // Speed counters are reset and the speed updater started only when the loader turns
            // on, not on every call.
            if (!loadingShown) {
                loadingShown = true;
                lastRxBytes = 0L;
                lastRxTime = 0L;
                if (speedText != null) speedText.setText("");
                handler.removeCallbacks(speedUpdater);
                handler.post(speedUpdater);
            }
            if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
            // A loader after playback was ready is a stall; with a play_timeout of 10 the stall
            // step runs 10000 ms later.
            if (playReady) {
                // A stall during playback: after play_timeout seconds the engine tries again.
                handler.removeCallbacks(stallTimeoutTask);
                handler.postDelayed(stallTimeoutTask, UiSettings.getPlayTimeout(this) * 1000L);
            }
        } else {
            // During a busy boot the loader is not hidden.
            if (keepLoading && busy) return;
            loadingShown = false;
            handler.removeCallbacks(speedUpdater);
            handler.removeCallbacks(hideBufferingTask);
            handler.removeCallbacks(stallTimeoutTask);
            if (loadingView != null) loadingView.setVisibility(View.GONE);
        }
    }

    public void stopStartGuard() {
        startGuardActive = false;
        handler.removeCallbacks(startGuardTask);
    }

    /** The play did not start (atStart) or stalled too long: the engine retries or changes line. */
    public void handleStartStall(boolean atStart) {
        stopStartGuard();
        handler.removeCallbacks(stallTimeoutTask);
        if (isFinishing() || currentChannel == null) return;
        // Each start or stall timeout is counted for this play.
        stateTracker.stalls++;
        // Catch-up, program and pushed-link plays are not handled by the live engine, so they take
        // the player's error path.
        if (program != null || inCatchup || currentChannel.channelId == VOD_CHANNEL_ID) {
            PlayerEventListener l = new PlayerEventListener(this);
            l.onError();
            return;
        }
        // The engine gets -1 for a start timeout and -2 for a stall timeout.
        engine.onPlayError(atStart ? -1 : -2, atStart ? "start timeout" : "stall timeout");
    }

    public void stopBufferingTimeout() {
        stopStartGuard();
        handler.removeCallbacks(hideBufferingTask);
        handler.removeCallbacks(stallTimeoutTask);
        setLoadingVisible(false);
    }

    /** Playback is ready: guards and the loader end. */
    public void resetState() {
        stopStartGuard();
        retryPending = false;
        handler.removeCallbacks(stallTimeoutTask);
        // A boot that is still busy keeps the loader up.
        if (!keepLoading) setLoadingVisible(false);
        // Ready time is only noted once the play or the video is ready.
        if (playReady || videoReady) stateTracker.readyAt = SystemClock.elapsedRealtime();
    }

    /** Info line of the running play: codecs and resolution in the info panel. */
    public void updateHud() {
        if (player == null || !playReady) return;
        // A stream with a length (VOD, episode, file) can be sought.
        if (!seekable && player.durationMs() > 0 && !player.isLive()) seekable = true;
        if (panelLater == null) return;
        StringBuilder sb = new StringBuilder();
        int w = player.videoWidth(), h = player.videoHeight();
        // e.g. "1920×1080", followed by the codec badge after two spaces.
        if (w > 0 && h > 0) sb.append(w).append('×').append(h);
        String badge = player.avCodecBadge();
        if (!TextUtils.isEmpty(badge)) {
            if (sb.length() > 0) sb.append("  ");
            sb.append(badge);
        }
        // The text is kept in the view's tag; updateProgramInfo adds it to the later line.
        panelLater.setTag(sb.toString());
    }

    /** Starts the once-a-second refresh of the controls (PlayerTask 10). */
    public void startTicker() {
        handler.removeCallbacks(tickerTask);
        // Removed and posted again so only one ticker runs.
        handler.post(tickerTask);
    }

    /** Audio-only streams show the audio bars instead of a black picture. */
    public void setPlayingUi(boolean audioOnly) {
        if (audioBars == null) return;
        if (audioOnly) {
            audioBars.setVisibility(View.VISIBLE);
            audioBars.start();
        } else {
            audioBars.stop();
            audioBars.setVisibility(View.GONE);
        }
    }

    public void showUnsupported() {
        setLoadingVisible(false);
        showStatus(Localizer.getString("player.unsupported", "This device cannot play this stream.", "本设备无法播放该节目。"));
    }

    /** After an unsupported stream the app closes a few seconds later. */
    public void finishLater() {
        // Step kind 12 closes the screen after 5 s.
        handler.postDelayed(new Step(this, 12), 5000L);
    }

    /** Re-reads the track lists; true when their count changed since the last read. */
    public boolean refreshTracks() {
        if (player == null) return false;
        int a = player.audioTracks().size();
        int s = player.subtitleTracks().size();
        boolean changed = a != lastAudioCount || s != lastSubtitleCount;
        lastAudioCount = a;
        lastSubtitleCount = s;
        // Preferred tracks are applied only when the counts changed, so a user's own choice is not
        // undone on every refresh.
        if (changed) applyPreferredTracks();
        tracksDirty = false;
        return changed;
    }

    /** The saved audio language (audio_lang) and subtitle choice are applied to new tracks. */
    final void applyPreferredTracks() {
        if (player == null || !player.trackSwitchSupported()) return;
        // The language comes from audio_lang in ms_cfg, stored by selectAudioTrack.
        String lang = getSharedPreferences("ms_cfg", MODE_PRIVATE).getString("audio_lang", "");
        if (!TextUtils.isEmpty(lang)) {
            List<PlayerTrack> tracks = player.audioTracks();
            for (int i = 0; i < tracks.size(); i++) {
                PlayerTrack t = tracks.get(i);
                // The first track whose normalised language matches is used; it is only selected
                // when not already selected.
                if (lang.equals(UiSettings.normalizeTrackLang(t.language))) {
                    if (player.selectedAudioIndex() != t.index) player.selectAudioTrack(t.index);
                    break;
                }
            }
        }
    }

    public void showChannelNotFound() {
        showNumberHint(Localizer.getString("player.channelNotFound", "Channel not found", "没有该频道"));
    }

    public void showNumberHint(String text) {
        if (numberOverlay == null || numberText == null) {
            showHint(text);
            return;
        }
        numberText.setText(text);
        numberOverlay.setVisibility(View.VISIBLE);
        handler.removeCallbacks(infoHideTask);
        // Step kind 14 hides the number overlay after 2 s if no digits are being typed.
        handler.postDelayed(new Step(this, 14), 2000L);
    }

    public void onInvalidNumber() {
        showNumberHint(Localizer.getString("player.badNumber", "Invalid number", "无效的频道号"));
    }

    /** Short text in the hint line, hidden after 3 s (PlayerTask 7). */
    final void showHint(String text) {
        // Nothing shows when the hint view is missing or not a TextView.
        if (!(hintView instanceof TextView)) return;
        ((TextView) hintView).setText(text);
        hintView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hintHideTask);
        handler.postDelayed(hintHideTask, 3000L);
        onOverlayChanged();
    }

    // ------------------------------------------------------------------ info bar and EPG

    /** Shows the info bar with number, name and now/next, hidden again after 5 s. */
    public void showChannelInfo(Channel ch) {
        if (ch == null || splashShowing) return;
        bindChannelInfo(ch);
        if (infoBar != null) infoBar.setVisibility(View.VISIBLE);
        // An open info panel is refreshed with the new channel too.
        if (infoPanel != null && infoPanel.getVisibility() == View.VISIBLE) updateProgramInfo();
        handler.removeCallbacks(infoHideTask);
        // The hide step leaves the info bar up while the controls are showing.
        handler.postDelayed(infoHideTask, 5000L);
        onOverlayChanged();
    }

    public void bindChannelInfo(Channel ch) {
        if (ch == null) return;
        // Now/next are only shown for the current channel; another channel's info shows none.
        boolean same = currentChannel != null && currentChannel.channelId == ch.channelId;
        if (infoNumber != null) {
            // The pseudo channel shows no number.
            infoNumber.setText(ch.channelId == VOD_CHANNEL_ID ? "" : formatChannelNumber(ch.channelCode));
        }
        if (infoName != null) {
            String name = Localizer.channelName(ch);
            // e.g. "Series · Episode 3" for an episode of the pseudo channel.
            if (ch.channelId == VOD_CHANNEL_ID && episodeIndex >= 0 && episodeIndex < resultItems.size()
                    && resultItems.get(episodeIndex) instanceof String[]) {
                name = name + " · " + ((String[]) resultItems.get(episodeIndex))[0];
            }
            infoName.setText(name);
        }
        // When the labels are still empty, EpgCache's cached entry fills them, including the
        // progress.
        if (same && TextUtils.isEmpty(nowLabel) && ch.channelId != VOD_CHANNEL_ID) {
            // The guide may have loaded since the last lookup: its cached now/next is taken.
            LabelEntry e = EpgCache.requestCurrentProgram(ch.epgId, ch.channelName);
            if (e != null) {
                nowLabel = e.primaryText;
                nextLabel = e.secondaryText;
                nowProgress = e.progress;
            }
        }
        String now = same ? nowLabel : null;
        String next = same ? nextLabel : null;
        if (infoNow != null) {
            infoNow.setText(TextUtils.isEmpty(now) ? "" : Localizer.getString("epg.now", "Now: ", "正在播放：") + now);
            infoNow.setVisibility(TextUtils.isEmpty(now) ? View.GONE : View.VISIBLE);
        }
        if (infoNext != null) {
            infoNext.setText(TextUtils.isEmpty(next) ? "" : Localizer.getString("epg.next", "Next: ", "即将播放：") + next);
            infoNext.setVisibility(TextUtils.isEmpty(next) ? View.GONE : View.VISIBLE);
        }
    }

    /** Now/next/later of the current channel in the info panel. */
    public void updateProgramInfo() {
        Channel ch = currentChannel;
        if (ch == null) return;
        if (panelName != null) {
            String num = formatChannelNumber(ch.channelCode);
            panelName.setText(num.isEmpty() ? Localizer.channelName(ch) : num + "  " + Localizer.channelName(ch));
        }
        if (panelNow != null) panelNow.setText(TextUtils.isEmpty(nowLabel) ? "" : nowLabel);
        if (panelNext != null) panelNext.setText(TextUtils.isEmpty(nextLabel) ? "" : nextLabel);
        if (panelLater != null) {
            Object hud = panelLater.getTag();
            // e.g. progress 42 gives "42% played"; the codec and size line stored in the tag is
            // added on the next line.
            String later = nowProgress > 0 && !TextUtils.isEmpty(nowLabel)
                    ? Localizer.getFormattedString("epg.progress", "%d%% played", "已播%d%%", nowProgress) : "";
            if (hud instanceof String && !((String) hud).isEmpty()) later = later.isEmpty() ? (String) hud : later + "\n" + hud;
            panelLater.setText(later);
        }
    }

    public void updateInfoBar() {
        if (currentChannel != null) bindChannelInfo(currentChannel);
        updateProgramInfo();
    }

    /** Looks the now/next labels up off the UI thread (UiTask 18, then 17). */
    final void requestEpg(Channel ch) {
        if (ch == null || ch.channelId == VOD_CHANNEL_ID) return;
        // The labels are cleared first, so the old channel's program is not shown while the lookup
        // runs.
        nowLabel = null;
        nextLabel = null;
        nowProgress = 0;
        EXECUTOR.execute(new UiTask(this, ch, 18));
    }

    /** VOD episodes arrived (UiTask 13): the list shows under the given title. */
    public void applyResultQuery(String title) {
        Channel ch = currentChannel;
        // The result title replaces the pseudo channel's name.
        if (ch != null && ch.channelId == VOD_CHANNEL_ID && !TextUtils.isEmpty(title)) ch.channelName = title;
        listItems.clear();
        listItems.addAll(resultItems);
        // The list opens at the playing episode, or at 0 when there is none.
        listIndex = Math.max(0, episodeIndex);
        renderListPage();
    }

    // ------------------------------------------------------------------ catch-up and timeshift

    /** Plays a chosen program: ended ones as catch-up, the airing one live; future ones only get a hint. */
    public void playProgram(Channel ch, Program p, boolean local) {
        if (ch == null || p == null) return;
        // Program times are seconds; e.g. a program from 1000 to 2000: at 2500 it plays as
        // catch-up, at 1500 live, at 900 only a hint shows.
        long now = Pcdn.nowSec();
        if (p.end <= now) {
            playCatchup(ch, p, local);
        } else if (p.start <= now) {
            // Inside catch-up of the same channel the play returns to live; otherwise the channel
            // starts unless it already plays live.
            if (inCatchup && currentChannel != null && currentChannel.channelId == ch.channelId) returnToLive();
            else if (currentChannel == null || currentChannel.channelId != ch.channelId || playingUrl == null) startChannel(ch, true);
        } else {
            showHint(Localizer.getString("epg.notStarted", "This program has not started yet", "节目尚未开始"));
        }
    }

    /** Catch-up of an ended program; the URL comes from the candidates in turn (resolveCatchup → UiTask 12). */
    public void playCatchup(Channel ch, Program p, boolean local) {
        if (ch == null || p == null) return;
        // Switching channel resets the play state; on the same channel the current state is kept.
        if (currentChannel == null || currentChannel.channelId != ch.channelId) {
            resetPlayState();
            currentChannel = ch;
            previousChannel = ch;
            playingChannel = ch;
        }
        // The live load is stopped before the catch-up URL is resolved.
        engine.cancel();
        program = p;
        catchupProgram = p;
        // Candidates are tried from the first line onward.
        catchupSourceIndex = 0;
        catchupLoading = true;
        playRequestId++;
        showLoading();
        resolveCatchup(currentChannel, p, local);
    }

    public void resolveCatchup(Channel ch, Program p, boolean local) {
        ArrayList<String> candidates = linesOf(ch);
        // Out of candidates: a local request goes back to live, others get a toast and their
        // queued plays dropped.
        if (candidates.isEmpty() || catchupSourceIndex >= candidates.size()) {
            catchupLoading = false;
            if (local) returnToLive();
            else {
                cancelPendingPlayback();
                ToastUtil.show(this, Localizer.getString("player.catchupUnsupported",
                        "Catch-up not available for this program", "本节目暂不支持回看"), Toast.LENGTH_SHORT);
            }
            return;
        }
        String url = candidates.get(catchupSourceIndex);
        // The catch-up id wins; otherwise the channel's key is used, its EPG id or its name.
        String cid = !TextUtils.isEmpty(ch.catchupId) ? ch.catchupId : channelKey(ch);
        // Program times are epoch seconds; the resolver takes milliseconds.
        PcdnSession.prepareCatchup(this, url, cid, String.valueOf(p.start), "", p.start * 1000L, p.end * 1000L,
                new UrlResultHandler(this, playRequestId, ch, candidates, p, local));
    }

    /** Leaves catch-up or timeshift and plays the channel live. */
    public void returnToLive() {
        Channel ch = currentChannel;
        // The catch-up state is cleared before the start so it is not carried into the live play.
        inCatchup = false;
        program = null;
        catchupProgram = null;
        seekable = false;
        timeshiftUrl = null;
        if (ch != null) startChannel(ch, true);
    }

    public void exitTimeshift() {
        timeshiftUrl = null;
        timeshiftPositionMs = 0L;
        catchupLoading = false;
        // Timeshift that was in catch-up goes back to live; otherwise only the loader is hidden.
        if (inCatchup) returnToLive();
        else setLoadingVisible(false);
    }

    /** The timeshift request is answered (played or refused). */
    public void endTimeshiftRequest() {
        catchupLoading = false;
        if (!inCatchup) setLoadingVisible(false);
    }

    public String currentPlayUrl() {
        // The URL being played wins, then the last requested one, then the player's.
        if (playingUrl != null) return playingUrl;
        if (currentUrl != null) return currentUrl;
        return player != null ? player.currentUrl() : null;
    }

    /** Catch-up or timeshift started: the controls show with the seek bar. */
    public void updatePlaybackUi() {
        // Catch-up is always seekable; other streams only with a length and not live.
        seekable = inCatchup || (player != null && player.durationMs() > 0 && !player.isLive());
        showControls();
        updatePlayState();
        updateSeekBar();
        updateTimeLabels();
    }

    public void applyPendingSeek() {
        new PlayerTask(this, 11).run();
    }

    public boolean canSeek() {
        return player != null && player.durationMs() > 0;
    }

    public boolean canTogglePause() {
        // Pause needs a ready play that can be sought, is in catch-up or has a length.
        return player != null && playReady && (seekable || inCatchup || player.durationMs() > 0);
    }

    public void onPauseChanged() {
        updatePlayState();
        // While paused the controls stay up with no hide timer.
        if (paused) {
            handler.removeCallbacks(controlsHideTask);
            showControls();
        } else {
            scheduleControlsHide();
        }
    }

    public void finishScrub() {
        scrubbing = false;
        // The drag target becomes the pending seek, which PlayerTask 11 then applies.
        if (seekTargetMs >= 0) {
            pendingSeekMs = seekTargetMs;
            seekTargetMs = -1L;
        }
        applyPendingSeek();
    }

    public boolean shouldUpdateSeekBar() {
        return seekable && !scrubbing && controlsView != null && controlsView.getVisibility() == View.VISIBLE;
    }

    public void updateSeekBar() {
        if (seekBar == null || player == null) return;
        long dur = player.durationMs();
        long pos = pendingSeekMs >= 0 ? pendingSeekMs : player.positionMs();
        // e.g. 30 min into a 60 min stream gives 500; values are clamped to 0-1000, and a stream
        // without a duration shows 0.
        seekBar.setProgress(dur > 0 ? (int) Math.max(0L, Math.min(1000L, pos * 1000L / dur)) : 0);
    }

    public void updateSeekPanel() {
        if (seekTimeText == null || player == null) return;
        // The drag target is shown while dragging, otherwise the position.
        long target = seekTargetMs >= 0 ? seekTargetMs : player.positionMs();
        seekTimeText.setText(formatTime(target) + " / " + formatTime(player.durationMs()));
    }

    public void updateTimeLabels() {
        if (player == null) return;
        // Non-seekable streams show "LIVE" and no duration.
        if (seekable) {
            if (timePosText != null) timePosText.setText(formatTime(player.positionMs()));
            if (timeDurText != null) timeDurText.setText(formatTime(player.durationMs()));
        } else {
            if (timePosText != null) timePosText.setText(Localizer.getString("player.live", "LIVE", "直播"));
            if (timeDurText != null) timeDurText.setText("");
        }
    }

    /** The info panel follows the labels while it is open. */
    public void updateProgress() {
        if (infoPanel != null && infoPanel.getVisibility() == View.VISIBLE) updateProgramInfo();
    }

    public void updatePlayState() {
        if (player == null) return;
        playing = player.isPlaying();
        if (playStateText != null) playStateText.setText(paused ? "❚❚" : "▶");
    }

    /** Once a second: the position of catch-up and timeshift is kept. */
    public static void tickPosition(PlayerActivity activity) {
        if (activity == null || activity.player == null || !activity.playReady) return;
        // Only catch-up and timeshift positions are kept.
        if (activity.inCatchup || activity.timeshiftUrl != null) {
            activity.timeshiftPositionMs = activity.player.positionMs();
        }
    }

    /**
     * e.g. 3725000 ms gives "1:02:05", 65000 gives "01:05", and a negative value gives "00:00".
     */
    static String formatTime(long ms) {
        if (ms < 0) ms = 0;
        long s = ms / 1000L;
        long h = s / 3600L;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, (s / 60L) % 60L, s % 60L);
        return String.format(Locale.US, "%02d:%02d", s / 60L, s % 60L);
    }

    /** The replay guide (catch-up panel) of a channel in a modal dialog. */
    final void openCatchup(Channel ch) {
        if (ch == null || isFinishing()) return;
        // The modal gets a CallbackAdapter of kind 0 for this channel.
        ModalDialog md = new ModalDialog(this, new CallbackAdapter(this, ch, 0));
        ((CatchupPanel) md.panel).bind(ch.channelName, ch.epgId, ch.channelName, channelKey(ch));
        // A dialog that cannot be shown is ignored.
        try {
            ((Dialog) md.dialog).show();
        } catch (Throwable ignored) {
        }
    }

    /** The compact guide of a channel at the right side, today first; its choices go to PlayerCallback. */
    final void openSideGuide(Channel ch) {
        ViewGroup frame = (ViewGroup) findViewById(R.id.guide_panel);
        if (frame == null) return;
        // The side guide is built once and added to the frame; later calls only bind it again.
        if (sideGuide == null) {
            sideGuide = new CatchupPanel(this, true, new PlayerCallback(this, 0));
            frame.addView(sideGuide.root);
        }
        sideGuide.bind(ch.channelName, ch.epgId, ch.channelName, channelKey(ch));
        frame.setVisibility(View.VISIBLE);
    }

    // ------------------------------------------------------------------ paged list (episodes)

    public void renderListPage() {
        if (pagedList == null) return;
        int size = listItems.size();
        // An empty list hides the paged list.
        if (size == 0) {
            pagedList.setVisibility(View.GONE);
            return;
        }
        // The index is clamped into the list.
        if (listIndex < 0) listIndex = 0;
        if (listIndex >= size) listIndex = size - 1;
        // e.g. index 45 gives base 40; with 50 items that is page 3 of (50 + 19) / 20 = 3.
        int base = listIndex / PAGE_SIZE * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE; i++) {
            TextView row = pageRows[i];
            if (row == null) continue;
            int idx = base + i;
            // Rows past the end of the last page are hidden.
            if (idx < size) {
                Object item = listItems.get(idx);
                row.setText(item instanceof String[] ? ((String[]) item)[0] : String.valueOf(item));
                row.setVisibility(View.VISIBLE);
            } else {
                row.setVisibility(View.GONE);
            }
        }
        if (pageText != null) {
            int pages = (size + PAGE_SIZE - 1) / PAGE_SIZE;
            pageText.setText((base / PAGE_SIZE + 1) + " / " + pages);
        }
        pagedList.setVisibility(View.VISIBLE);
        updateListSelection();
        handler.removeCallbacks(hideListTask);
        // The list hides 10 s after drawing unless it still has focus (Step kind 5 then waits
        // another 10 s).
        handler.postDelayed(hideListTask, 10000L);
    }

    /** Item index was clicked: it plays. */
    public void selectListItem(int index) {
        listIndex = index;
        updateListSelection();
        // The play runs as a posted ChannelRunnable of kind 0, after the selection is drawn.
        handler.post(new ChannelRunnable(this, index, 0));
    }

    public void focusListItem() {
        // e.g. index 45 focuses row 5 of its page.
        int row = listIndex % PAGE_SIZE;
        if (row >= 0 && row < PAGE_SIZE && pageRows[row] != null) pageRows[row].requestFocus();
    }

    public void updateListSelection() {
        int base = Math.max(0, listIndex) / PAGE_SIZE * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE; i++) {
            TextView row = pageRows[i];
            if (row == null) continue;
            boolean sel = base + i == listIndex;
            // The playing episode is marked only when the pseudo channel is current; the selection
            // colour wins over it.
            boolean playingRow = base + i == episodeIndex && currentChannel != null && currentChannel.channelId == VOD_CHANNEL_ID;
            row.setTextColor(AppSession.getColorCompat(this, sel ? R.color.accent : playingRow ? R.color.epg_accent : R.color.text));
        }
        handler.removeCallbacks(hideListTask);
        handler.postDelayed(hideListTask, 10000L);
    }

    // ------------------------------------------------------------------ overlays, panels and drawer

    /** A panel over the video: the info panel (slide panel) or the paged list. */
    public boolean isPanelShowing() {
        // Either the info panel or the paged list counts.
        return (slidePanel != null && slidePanel.getVisibility() == View.VISIBLE)
                || (pagedList != null && pagedList.getVisibility() == View.VISIBLE);
    }

    public void refreshPanel() {
        updateProgramInfo();
        if (pagedList != null && pagedList.getVisibility() == View.VISIBLE) renderListPage();
    }

    public void closePanel() {
        if (slidePanel != null) {
            slidePanel.animate().cancel();
            slidePanel.setVisibility(View.GONE);
        }
        // The paged list and its hide timer go with the panel.
        if (pagedList != null) pagedList.setVisibility(View.GONE);
        handler.removeCallbacks(hideListTask);
        onOverlayChanged();
        restoreFocus();
    }

    /** Opens the info panel with now, next and later of the current channel (PlayerTask 28 slides it in). */
    final void showInfoPanel() {
        if (currentChannel == null) return;
        updateProgramInfo();
        // PlayerTask 28 runs next and PlayerTask 1 a second later.
        handler.post(new PlayerTask(this, 28));
        handler.postDelayed(new PlayerTask(this, 1), 1000L);
        // The panel closes by itself after 10 s (PlayerTask 9).
        handler.removeCallbacks(panelCloseTask);
        handler.postDelayed(panelCloseTask, 10000L);
    }

    public float slidePanelOffset() {
        return slidePanel != null ? slidePanel.getWidth() : 0f;
    }

    public boolean isDrawerOpen() {
        // True only in the drawer skin with its panel visible.
        return listScreen != null && listScreen.drawerPanel != null
                && listScreen.drawerPanel.getVisibility() == View.VISIBLE;
    }

    /** Opens the drawer on tab 0 (channels) or 1 (settings). */
    final void openDrawer(int tab) {
        DrawerController d = listScreen;
        if (d == null || d.drawerPanel == null) return;
        d.drawerPanel.setVisibility(View.VISIBLE);
        // Tab 1 opens settings through the controller; any other value opens the channel tab with
        // focus on the channel list.
        if (tab == 1) {
            d.openSettings();
        } else {
            d.activeTab = 0;
            d.drawerExpanded = false;
            d.focusArea = 1;
            d.refreshDrawer();
            // The channel list is moved to the current channel when it is in the loaded group.
            if (currentChannel != null && ChannelCache.seekById(currentChannel.channelId) && channelList != null) {
                channelList.setSelection(ChannelCache.getPosition());
            }
            if (channelListView != null) channelListView.requestFocus();
        }
        // Shares listHideTask with the classic list's 8 s timer; its step closes whichever of the
        // two is open.
        restartDrawerTimer();
        onOverlayChanged();
    }

    final void closeDrawer() {
        if (listScreen == null || listScreen.drawerPanel == null) return;
        listScreen.drawerPanel.setVisibility(View.GONE);
        onOverlayChanged();
        restoreFocus();
    }

    /** The drawer closes 15 s after the last key in it. */
    public void restartDrawerTimer() {
        handler.removeCallbacks(listHideTask);
        handler.postDelayed(listHideTask, 15000L);
    }

    public void onDrawerUpdated() {
        if (isDrawerOpen()) restartDrawerTimer();
    }

    public void onSettingsOpened() {
        if (listScreen != null && listScreen.drawerPanel != null) listScreen.drawerPanel.setVisibility(View.VISIBLE);
        restartDrawerTimer();
    }

    /** The quick menu (side bar) is open. */
    public boolean isCenterMenuShowing() {
        return sideBarShown;
    }

    public void hideCenterMenu() {
        sideBarShown = false;
        sideBarFaded = false;
        // A pending fade is cancelled along with the menu.
        handler.removeCallbacks(sideBarFadeTask);
        if (sideBar != null) {
            sideBar.animate().cancel();
            sideBar.setVisibility(View.GONE);
        }
        onOverlayChanged();
        restoreFocus();
    }

    /** The quick menu: channel list, guide, settings; it fades after 4 s without focus (PlayerTask 8). */
    public void showMenu() {
        if (sideBar == null) {
            // Without a side bar the settings dialog opens instead.
            AppHelper.showSettingsDialog(this, null);
            return;
        }
        sideBarShown = true;
        sideBarFaded = false;
        sideBar.setAlpha(1f);
        sideBar.setVisibility(View.VISIBLE);
        showAnimated(sideBar);
        raiseOverlays();
        handler.removeCallbacks(sideBarFadeTask);
        // After 4 s, PlayerTask 8 fades the menu; keys restart this count in handleKeyDown.
        handler.postDelayed(sideBarFadeTask, 4000L);
        View first = findViewById(R.id.side_channels);
        // Focus goes to the first entry, the channel list.
        if (first != null) first.requestFocus();
        onOverlayChanged();
    }

    /** Info bar and controls over the video; they hide by themselves after 5 s (PlayerTask 2). */
    public void showControls() {
        if (splashShowing || showingWelcome) return;
        // The seek controls only show for seekable plays and catch-up; the info bar shows for any
        // current channel.
        if (controlsView != null) controlsView.setVisibility(seekable || inCatchup ? View.VISIBLE : View.GONE);
        if (currentChannel != null) {
            bindChannelInfo(currentChannel);
            if (infoBar != null) infoBar.setVisibility(View.VISIBLE);
        }
        // The key tips follow the left/right mode: line switching or replay and info.
        if (tipView instanceof TextView) {
            ((TextView) tipView).setText(UiSettings.isDpadSourceMode(this)
                    ? Localizer.getString("player.keyTipSource", "OK: channel list   MENU: settings   ←/→: line",
                            "确定：频道列表   菜单：设置   ←/→：换源")
                    : Localizer.getString("player.keyTip", "OK: channel list   MENU: settings   ←: replay   →: info",
                            "确定：频道列表   菜单：设置   ←：回看   →：节目信息"));
            tipView.setVisibility(View.VISIBLE);
        }
        updateTimeLabels();
        updatePlayState();
        updateSeekBar();
        scheduleControlsHide();
        onOverlayChanged();
    }

    final void scheduleControlsHide() {
        handler.removeCallbacks(controlsHideTask);
        // No hide is scheduled while paused or when auto-hide is off.
        if (autoHideControls && !paused) handler.postDelayed(controlsHideTask, 5000L);
    }

    public void hideControls() {
        handler.removeCallbacks(controlsHideTask);
        if (controlsView != null) controlsView.setVisibility(View.GONE);
        if (infoBar != null) infoBar.setVisibility(View.GONE);
        if (tipView != null) tipView.setVisibility(View.GONE);
        onOverlayChanged();
    }

    public void refreshControls() {
        updatePlayState();
        updateTimeLabels();
        if (currentChannel != null) bindChannelInfo(currentChannel);
    }

    /** With the controls hidden: a loader left over after playback resumed is removed. */
    public void refreshStatus() {
        // A loader left over while the player is playing and ready is removed, unless a busy boot
        // holds it.
        if (player != null && playReady && player.isPlaying() && loadingShown && !keepLoading) {
            setLoadingVisible(false);
        }
    }

    /** Hides the transient overlays: info bar, hint, gesture and seek panels, number entry. */
    public void hideOverlays() {
        handler.removeCallbacks(infoHideTask);
        if (infoBar != null) infoBar.setVisibility(View.GONE);
        if (hintView != null) hintView.setVisibility(View.GONE);
        if (gesturePanel != null) gesturePanel.setVisibility(View.GONE);
        if (seekPanel != null) seekPanel.setVisibility(View.GONE);
        if (tipView != null) tipView.setVisibility(View.GONE);
        // The number overlay stays while digits are still being typed.
        if (numberOverlay != null && numberInput.length() == 0) numberOverlay.setVisibility(View.GONE);
        onOverlayChanged();
    }

    /** Keeps the floating panels above the video and the lists. */
    public void raiseOverlays() {
        if (gesturePanel != null) gesturePanel.bringToFront();
        if (seekPanel != null) seekPanel.bringToFront();
        if (numberOverlay != null) numberOverlay.bringToFront();
        // The menu is raised only while it is open.
        if (sideBar != null && sideBarShown) sideBar.bringToFront();
    }

    /** The bottom bar shows while the info bar or the controls do; the dim layer while a list, the drawer or the menu is open. */
    public void onOverlayChanged() {
        if (controlsPanel != null) {
            // The bottom bar shows when either of its two parts is visible.
            boolean any = (controlsView != null && controlsView.getVisibility() == View.VISIBLE)
                    || (infoBar != null && infoBar.getVisibility() == View.VISIBLE);
            controlsPanel.setVisibility(any ? View.VISIBLE : View.GONE);
        }
        if (overlay != null) {
            // The dim layer follows the menu, the drawer and the classic list.
            boolean dim = sideBarShown || isDrawerOpen()
                    || (listPanel != null && listPanel.getVisibility() == View.VISIBLE);
            overlay.setVisibility(dim ? View.VISIBLE : View.GONE);
        }
    }

    public void refreshOverlay() {
        updateInfoBar();
        onOverlayChanged();
    }

    /** After a language change. */
    public void refreshOverlays() {
        reloadTexts();
        refreshOverlay();
    }

    /** Settings changed from the LAN page: the screen follows them. */
    public void updateOverlays() {
        refreshOverlays();
        if (videoView != null) videoView.applyAspectFromCfg();
    }

    public boolean isOverlayShowing() {
        // Any of these means something is drawn over the video.
        return (overlay != null && overlay.getVisibility() == View.VISIBLE)
                || isPanelShowing() || isChannelListVisible() || isDrawerOpen() || sideBarShown;
    }

    /** Back in a dialog over the player: what is open over the video closes. */
    public void closeOverlay() {
        hideOverlays();
        hideControls();
        if (isChannelListVisible()) hideChannelList();
        if (isPanelShowing()) closePanel();
        restoreFocus();
    }

    public void restoreFocus() {
        if (focusView != null) {
            focusView.setFocusable(true);
            focusView.requestFocus();
        }
    }

    public void setOverlayVisible(boolean visible) {
        if (overlay != null) overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            if (sideBarShown) hideCenterMenu();
            hideControls();
        }
    }

    /** Nothing is drawn over the video. */
    public boolean isFullscreenMode() {
        return !isOverlayShowing();
    }

    /** Another screen of the app was opened over the player. */
    public boolean isExternalScreenShown() {
        return externalScreen;
    }

    boolean externalScreen;

    @Override
    public void startActivity(Intent intent) {
        // Set only for screens of this app other than this one, and cleared again in onPostResume.
        if (intent != null && intent.getComponent() != null
                && getPackageName().equals(intent.getComponent().getPackageName())
                && !PlayerActivity.class.getName().equals(intent.getComponent().getClassName())) {
            externalScreen = true;
        }
        super.startActivity(intent);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        externalScreen = false;
    }

    /** After a language change the texts made here are set again. */
    public void reloadTexts() {
        cachedTitles = null;
        cachedLabels = null;
        cachedHints = null;
        cachedEpgText = null;
        // The welcome text is set again in the new language.
        if (showingWelcome) showWelcome();
        bindSideBar();
        rebuildChannelList();
        if (listScreen != null) listScreen.refreshDrawer();
    }

    final void bindSideBar() {
        TextView a = (TextView) findViewById(R.id.side_channels);
        TextView b = (TextView) findViewById(R.id.side_guide);
        TextView c = (TextView) findViewById(R.id.side_settings);
        if (a != null) {
            a.setText(Localizer.getString("menu.channels", "Channels", "频道列表"));
            a.setOnClickListener(new Step(this, 15));
        }
        if (b != null) {
            b.setText(Localizer.getString("menu.guide", "Replay", "回看"));
            b.setOnClickListener(new Step(this, 16));
        }
        if (c != null) {
            c.setText(Localizer.getString("menu.settings", "Settings", "设置"));
            c.setOnClickListener(new Step(this, 17));
        }
    }

    // ------------------------------------------------------------------ dialogs over the player

    /** A settings dialog is about to open: lists and overlays close, the player keeps running. */
    public void prepareForDialog() {
        hideChannelList();
        if (isDrawerOpen()) closeDrawer();
        if (sideBarShown) hideCenterMenu();
        hideOverlays();
        hideControls();
        // Off while a dialog is up; resumeAfterDialog reads the setting again.
        keepInFront = false;
    }

    public void onDialogShown() {
        handler.removeCallbacks(controlsHideTask);
        handler.removeCallbacks(listHideTask);
    }

    public void resumeAfterDialog() {
        keepInFront = UiSettings.isAppStarted(this);
        restoreFocus();
        startTicker();
        // A play that stopped while the dialog was up restarts.
        if (currentChannel != null && playingUrl == null && !showingWelcome) restartPlayback(false);
    }

    public void onDialogDismissed() {
        activeDialog = null;
        restoreFocus();
    }

    public void runPlayerTask() {
        // playerTask is Step kind 10, which retries the current channel once it is allowed.
        if (playerTask != null) playerTask.run();
    }

    /** Picker over the player; the choice goes to listener. */
    public void showChoiceDialog(String title, CharSequence[] labels, int checked, ItemSelectCallback listener) {
        Dialog d = DialogManager.showChoiceDialog(this, title, labels, checked, false, listener);
        if (d != null) {
            activeDialog = d;
            // The dismiss listener of kind 1 is attached only when a dialog was actually shown.
            d.setOnDismissListener(new DismissListener(this, 1));
        }
    }

    // ------------------------------------------------------------------ tracks and subtitles

    public int audioTrackCount() {
        return player != null ? player.audioTracks().size() : 0;
    }

    public String audioTrackName(int i) {
        // Without a player the list is empty, so any index gives "".
        List<PlayerTrack> tracks = player != null ? player.audioTracks() : new ArrayList<PlayerTrack>();
        return i >= 0 && i < tracks.size() ? trackLabel(tracks.get(i), i + 1, false) : "";
    }

    /** List position of the selected audio track, -1 when none. */
    public int currentAudioTrack() {
        if (player == null) return -1;
        List<PlayerTrack> tracks = player.audioTracks();
        // Maps the player's track index to a list position; e.g. tracks with indexes [2, 5] and 5
        // selected give 1.
        int sel = player.selectedAudioIndex();
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).index == sel) return i;
        }
        return -1;
    }

    /** Selects audio track i and keeps its language as the preferred one (audio_lang). */
    public void selectAudioTrack(int i) {
        if (player == null) return;
        List<PlayerTrack> tracks = player.audioTracks();
        if (i < 0 || i >= tracks.size()) return;
        PlayerTrack t = tracks.get(i);
        player.selectAudioTrack(t.index);
        // The normalised language is saved so applyPreferredTracks can choose it on later plays.
        getSharedPreferences("ms_cfg", MODE_PRIVATE).edit()
                .putString("audio_lang", UiSettings.normalizeTrackLang(t.language)).apply();
    }

    public int subtitleTrackCount() {
        return player != null ? player.subtitleTracks().size() : 0;
    }

    public String subtitleTrackName(int i) {
        List<PlayerTrack> tracks = player != null ? player.subtitleTracks() : new ArrayList<PlayerTrack>();
        return i >= 0 && i < tracks.size() ? trackLabel(tracks.get(i), i + 1, true) : "";
    }

    public int currentSubtitleTrack() {
        if (player == null) return -1;
        List<PlayerTrack> tracks = player.subtitleTracks();
        int sel = player.selectedSubtitleIndex();
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).index == sel) return i;
        }
        return -1;
    }

    /** Subtitle track i, or -1 for off; the choice is kept as the subtitle pref. */
    public void selectSubtitleTrack(int i) {
        if (player == null) return;
        List<PlayerTrack> tracks = player.subtitleTracks();
        // Any out-of-range index, e.g. -1, means off; the bitmap frame is cleared too and
        // frameToken bumped so queued frames are dropped.
        if (i < 0 || i >= tracks.size()) {
            player.selectSubtitleTrack(-1);
            UiSettings.setSubtitlePref(this, "off");
            if (subtitleText != null) subtitleText.setVisibility(View.GONE);
            if (frameView != null) frameView.setVisibility(View.GONE);
            frameToken++;
            return;
        }
        PlayerTrack t = tracks.get(i);
        player.selectSubtitleTrack(t.index);
        UiSettings.setSubtitlePref(this, UiSettings.normalizeTrackLang(t.language));
    }

    /** On ready the subtitle pref is applied: off, or the first track of that language. */
    public void updateSubtitles() {
        if (player == null || !player.trackSwitchSupported()) return;
        String pref = UiSettings.getSubtitlePref(this);
        // With no saved preference the player's own choice is left alone.
        if (TextUtils.isEmpty(pref)) return;
        if ("off".equals(pref)) {
            // Subtitles are turned off only when one is selected.
            if (player.selectedSubtitleIndex() >= 0) player.selectSubtitleTrack(-1);
            return;
        }
        List<PlayerTrack> tracks = player.subtitleTracks();
        for (int i = 0; i < tracks.size(); i++) {
            PlayerTrack t = tracks.get(i);
            if (pref.equals(UiSettings.normalizeTrackLang(t.language))) {
                if (player.selectedSubtitleIndex() != t.index) player.selectSubtitleTrack(t.index);
                return;
            }
        }
    }

    public void onTextSubtitle(String text) {
        if (subtitleText == null) return;
        if (TextUtils.isEmpty(text)) {
            subtitleText.setVisibility(View.GONE);
            return;
        }
        subtitleText.setText(text);
        subtitleText.setVisibility(View.VISIBLE);
    }

    /** Bitmap subtitles are drawn on the UI thread; frames of an older play are dropped by frameToken. */
    public void onBitmapSubtitle(Bitmap bmp, Rect rect, int width, int height) {
        if (bmp == null) {
            // A null bitmap clears the frame through Step kind 18.
            handler.post(new Step(this, 18));
            return;
        }
        // The token of this moment is captured, so a frame that arrives after a new play starts no
        // longer matches.
        handler.post(new BitmapFrameTask(this, bmp, frameToken, rect, width, height));
    }

    /** Places the subtitle bitmap where rect lies in a width × height picture. */
    public void drawFrame(Bitmap bmp, Rect rect, int width, int height) {
        if (!(frameView instanceof ImageView)) return;
        ImageView iv = (ImageView) frameView;
        iv.setImageBitmap(bmp);
        View parent = contentView != null ? contentView : (View) iv.getParent();
        int pw = parent != null ? parent.getWidth() : 0;
        int ph = parent != null ? parent.getHeight() : 0;
        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        // Positions scale from the picture to the parent; e.g. left 100 in a 720-wide picture on a
        // 1920-wide parent gives 100 × 1920 / 720 = 266.
        if (rect != null && width > 0 && height > 0 && pw > 0 && ph > 0 && lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.leftMargin = rect.left * pw / width;
            mlp.topMargin = rect.top * ph / height;
            // Width and height are at least 1 pixel.
            mlp.width = Math.max(1, rect.width() * pw / width);
            mlp.height = Math.max(1, rect.height() * ph / height);
            iv.setLayoutParams(mlp);
        }
        iv.setVisibility(View.VISIBLE);
    }

    /** Label of a track in the pickers, e.g. "1 · zh · AAC". */
    public static String trackLabel(PlayerTrack t, int n, boolean sub) {
        StringBuilder sb = new StringBuilder();
        sb.append(n);
        // An empty or "und" language is left out.
        if (t != null && !TextUtils.isEmpty(t.language) && !"und".equals(t.language)) sb.append(" · ").append(t.language);
        if (t != null && !TextUtils.isEmpty(t.info)) sb.append(" · ").append(t.info);
        // When nothing was added after the number, the kind is named; e.g. track 2 with no
        // language or info gives "2 · Audio".
        if (sb.length() == String.valueOf(n).length()) {
            sb.append(" · ").append(sub ? Localizer.getString("track.subtitle", "Subtitle", "字幕")
                    : Localizer.getString("track.audio", "Audio", "音轨"));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ gestures

    /** One volume step (STREAM_MUSIC) with the gesture panel showing the level. */
    public void stepVolume(int dir) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        // Flag 0 makes the change without the system volume UI.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                dir > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // e.g. 7 of 15 gives 47 (46.67 rounded).
        int percent = max > 0 ? Math.round(cur * 100f / max) : 0;
        if (gesturePanel == null) return;
        if (gestureIcon != null) gestureIcon.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
        if (gestureLabel != null) gestureLabel.setText(Localizer.getString("player.volume", "VOLUME", "音量"));
        if (gestureProgress != null) gestureProgress.setProgress(percent);
        if (gestureValue != null) gestureValue.setText(String.valueOf(percent));
        gesturePanel.setVisibility(View.VISIBLE);
        showAnimated(gesturePanel);
        raiseOverlays();
        handler.removeCallbacks(hideGesturePanelTask);
        handler.postDelayed(hideGesturePanelTask, 2500L);
    }

    public static void showAnimated(View v) {
        if (v == null) return;
        v.animate().cancel();
        // The view starts transparent and fades in over 150 ms, replacing any running animation.
        v.setAlpha(0f);
        v.animate().alpha(1f).setDuration(150L).start();
    }

    // ------------------------------------------------------------------ keys

    /**
     * Key dispatch, in order: splash, number entry, drawer, open list, open panel, then the
     * channel keys. True when the key was used.
     */
    public boolean handleKeyDown(int keyCode) {
        // During the splash every key is used up: back finishes, OK forces entry once boot reached
        // the main screen, and the rest do nothing.
        if (splashShowing) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
                return true;
            }
            if (isOkKey(keyCode) && mainReady) handler.post(forcedInitWaitTask);
            return true;
        }
        int digit = digitOf(keyCode);
        if (digit >= 0) {
            // Digits are ignored while there are no channels at all.
            if (showingWelcome && isHomeEmpty()) return true;
            // A seventh digit starts a new number.
            if (numberInput.length() >= 6) numberInput.setLength(0);
            numberInput.append(digit);
            if (numberText != null) numberText.setText(numberInput.toString());
            if (numberOverlay != null) {
                numberOverlay.setVisibility(View.VISIBLE);
                raiseOverlays();
            }
            handler.removeCallbacks(numberTask);
            // Four or more digits fire after 300 ms, fewer after 1.5 s; each digit restarts the
            // wait.
            handler.postDelayed(numberTask, numberInput.length() >= 4 ? 300L : 1500L);
            return true;
        }
        if (isDrawerOpen()) {
            restartDrawerTimer();
            // The drawer gets the key first; back closes it, and anything else is left to the
            // system.
            if (listScreen.handleKey(keyCode)) return true;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                closeDrawer();
                return true;
            }
            return false;
        }
        if (isChannelListVisible()) {
            resetHideTimer();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MENU:
                    hideChannelList();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left moves from the channel list to the group list; right loads the focused
                    // group if needed and moves back.
                    if (channelList != null && channelList.hasFocus() && groupList != null) {
                        groupList.requestFocus();
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (groupList != null && groupList.hasFocus() && channelList != null) {
                        int pos = groupList.getSelectedItemPosition();
                        if (pos != selectedCategory) selectGroupAt(pos);
                        channelList.requestFocus();
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
        if (sideBarShown) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                hideCenterMenu();
                return true;
            }
            // Keys other than back keep the menu up for another 4 s and fall through to the
            // system.
            handler.removeCallbacks(sideBarFadeTask);
            handler.postDelayed(sideBarFadeTask, 4000L);
            if (sideBar != null && sideBarFaded) {
                sideBarFaded = false;
                sideBar.setAlpha(1f);
            }
            return false;
        }
        if (sideGuide != null && sideGuide.root.isShown()) {
            // Back or left closes the side guide; other keys go to it.
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                findViewById(R.id.guide_panel).setVisibility(View.GONE);
                return true;
            }
            return sideGuide.onDpadKey(keyCode);
        }
        if (isPanelShowing()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                closePanel();
                return true;
            }
            // With the paged list up, keys go to its rows; with only the info panel up they reach
            // the channel keys.
            if (pagedList != null && pagedList.getVisibility() == View.VISIBLE) return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (showingWelcome) return true;
                int dir = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
                // With zap invert set, up moves forward in the list instead of back.
                if (UiSettings.isZapInvert(this)) dir = -dir;
                switchChannel(channelStep(dir));
                return true;
            }
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
                // Channel up steps +1, opposite to dpad up's default -1.
                if (!showingWelcome) switchChannel(channelStep(1));
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (!showingWelcome) switchChannel(channelStep(-1));
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return onLeftRight(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                showChannelList();
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SETTINGS:
                if (listScreen != null) openDrawer(1);
                else showMenu();
                return true;
            case KeyEvent.KEYCODE_INFO:
                showInfoPanel();
                return true;
            case KeyEvent.KEYCODE_GUIDE:
            case KeyEvent.KEYCODE_TV_INPUT:
                if (currentChannel != null && currentChannel.channelId != VOD_CHANNEL_ID) openCatchup(currentChannel);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
                handler.post(new PlayerTask(this, 14));
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Rewind goes 30 s back, by seeking when seekable or by timeshift when live.
                startTimeshift(-30000L);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (seekable) seekBy(30000L);
                return true;
            case KeyEvent.KEYCODE_BACK:
                return onBack();
            default:
                return false;
        }
    }

    static boolean isOkKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    static int digitOf(int keyCode) {
        // Both the top-row and the numpad digits count; anything else gives -1.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) return keyCode - KeyEvent.KEYCODE_0;
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) return keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        return -1;
    }

    /** Left/right by dpad_lr: "source" changes the line, otherwise seek in catch-up, or the 7-day guide (left) and the side list (right) live. */
    final boolean onLeftRight(boolean right) {
        if (showingWelcome) {
            AppHelper.showEmptyHomeDialog(this);
            return true;
        }
        if (UiSettings.isDpadSourceMode(this)) {
            if (engine != null && currentChannel != null) {
                // Right cycles forward (0), left backward (1); the hint names the new line.
                String label = engine.cycleSource(right ? 0 : 1);
                if (!TextUtils.isEmpty(label)) showHint(label);
            }
            return true;
        }
        // Seekable plays move 10 s per key.
        if (seekable) {
            seekBy(right ? 10000L : -10000L);
            return true;
        }
        if (currentChannel == null || currentChannel.channelId == VOD_CHANNEL_ID) return true;
        if (right) openSideGuide(currentChannel);
        else openCatchup(currentChannel);
        return true;
    }

    /** Seeks by delta ms from the current (or queued) position. */
    final void seekBy(long delta) {
        if (player == null || !canSeek()) return;
        long base = pendingSeekMs >= 0 ? pendingSeekMs : player.positionMs();
        // e.g. duration 60000 and position 55000 plus 10000 gives min(59000, 65000) = 59000; a
        // stream under 1 s long gives a negative value, which the next line raises to 0.
        long target = Math.max(0L, Math.min(player.durationMs() - 1000L, base + delta));
        pendingSeekMs = Math.max(0L, target);
        showControls();
        applyPendingSeek();
    }

    /** Timeshift of the live channel: delta ms back from the current position (PlayerTask 13). */
    final void startTimeshift(long delta) {
        if (currentChannel == null || currentChannel.channelId == VOD_CHANNEL_ID) return;
        if (seekable) {
            seekBy(delta);
            return;
        }
        long now = Pcdn.nowMs();
        // The first rewind starts from now minus 30000 ms; each further press goes 30000 ms back
        // from the last timeshift position.
        timeshiftPositionMs = Math.max(0L, (timeshiftPositionMs > 0 ? timeshiftPositionMs : now) + delta);
        new PlayerTask(this, 13).run();
    }

    /** Back at the top: number entry, overlays and catch-up go first; then two presses within 2 s exit. */
    final boolean onBack() {
        // Back first clears number entry, then closes the controls, then leaves catch-up or
        // timeshift; only then does the exit count.
        if (numberInput.length() > 0) {
            numberInput.setLength(0);
            handler.removeCallbacks(numberTask);
            if (numberOverlay != null) numberOverlay.setVisibility(View.GONE);
            return true;
        }
        if (controlsPanel != null && controlsPanel.getVisibility() == View.VISIBLE) {
            hideControls();
            return true;
        }
        if (inCatchup || timeshiftUrl != null) {
            returnToLive();
            return true;
        }
        long now = SystemClock.elapsedRealtime();
        // A second back within 2 s exits; otherwise the time is kept and a toast asks for another
        // press.
        if (now - lastBackTime < 2000L) {
            exitApp();
            return true;
        }
        lastBackTime = now;
        ToastUtil.show(this, Localizer.getString("player.backAgain", "Press back again to exit", "再按一次返回键退出"), Toast.LENGTH_SHORT);
        return true;
    }

    /** Stops and releases the player off the UI thread and ends the process (UiTask 19). */
    final void exitApp() {
        engine.cancel();
        MsPlayer p = player;
        // The field is cleared before the release so nothing else here uses the player; the
        // release runs on the "ms-exit" thread.
        player = null;
        moveTaskToBack(true);
        new Thread(new UiTask(this, p, 19), "ms-exit").start();
    }

    // ------------------------------------------------------------------ LAN remote

    /**
     * A link pushed from the LAN page (source) plays as the pseudo channel -90001 titled title,
     * through the engine like any channel. video is the sender's hint that it is a video;
     * headerLines holds request headers, one "Name: value" a line, which go to the stream
     * resolver as the link's "|Name=value&..." block.
     */
    public void handleRemoteRequest(String url, boolean video, String title, String headerLines, String source) {
        if (isFinishing() || TextUtils.isEmpty(url)) return;
        AppHelper.dismissEmptyHomeDialog();
        hideChannelList();
        if (isDrawerOpen()) closeDrawer();
        Channel ch = new Channel();
        ch.channelId = VOD_CHANNEL_ID;
        ch.channelName = !TextUtils.isEmpty(title) ? title
                : Localizer.getString("player.pushed", "Pushed video", "推送的视频");
        String headers = headerBlock(headerLines);
        // The header block is appended after a '|' to the URL.
        ch.urls.add(headers.isEmpty() ? url : url + "|" + headers);
        resultItems.clear();
        // A single entry so the paged list and episode title work for the pushed link too.
        resultItems.add(new String[]{ch.channelName, ch.urls.get(0).toString()});
        episodeIndex = 0;
        startChannel(ch, true);
        // Seekability is set after startChannel because its resetPlayState clears it.
        int kind = PushMediaKind.classify(url, false, 0L, video);
        seekable = kind == PushMediaKind.VOD || kind == PushMediaKind.VIDEO
                || kind == PushMediaKind.CATCHUP || kind == PushMediaKind.SHIFT;
    }

    /** "Name: value" lines as the resolver's '&'-joined, URL-encoded key=value block. */
    static String headerBlock(String lines) {
        if (TextUtils.isEmpty(lines)) return "";
        StringBuilder sb = new StringBuilder();
        for (String line : lines.split("\n")) {
            // Lines without a colon, or with nothing before it, are skipped.
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            String name = line.substring(0, colon).trim();
            String v = line.substring(colon + 1).trim();
            if (name.isEmpty() || v.isEmpty()) continue;
            try {
                // e.g. "User-Agent: My Player 1.0" becomes "User-Agent=My+Player+1.0"; UTF-8 is
                // always supported, so the catch does not fire.
                v = java.net.URLEncoder.encode(v, "UTF-8");
            } catch (java.io.UnsupportedEncodingException ignored) {
            }
            if (sb.length() > 0) sb.append('&');
            sb.append(name).append('=').append(v);
        }
        return sb.toString();
    }

    /** Login or activation changed: the current channel is tried again with the new rights. */
    public void onAccountChanged() {
        // The gate dialog may show again under the new rights.
        gateChannelId = 0L;
        if (listScreen != null) listScreen.refreshDrawer();
        // Only a stopped channel, or one not allowed now, is restarted.
        if (currentChannel != null && (playingUrl == null || !AppSession.isChannelAllowed(currentChannel))) {
            restartPlayback(false);
        }
    }

    /** Settings changed from the LAN page: zap, skin and language prefs are read again. */
    public void reloadSettings() {
        UiSettings.loadUserAgent();
        if (listScreen != null) listScreen.rebuildMenu();
        reloadTexts();
    }

    // ------------------------------------------------------------------ helpers

    /** Key of a channel for guide and catch-up lookups: its EPG id, else its name. */
    public static String channelKey(Channel ch) {
        if (ch == null) return "";
        // The EPG id wins; otherwise the channel name is the key.
        return !TextUtils.isEmpty(ch.epgId) ? ch.epgId : ch.channelName;
    }

    /** Channel number as shown, three digits at least. */
    public static String formatChannelNumber(long code) {
        if (code <= 0) return "";
        // e.g. 7 gives "007" and 1234 gives "1234"; 0 or less gives "".
        return String.format(Locale.US, "%03d", code);
    }

    /** The channel's lines (URLs), read from the channel database when not loaded yet. */
    public static ArrayList<String> linesOf(Channel ch) {
        ArrayList<String> out = new ArrayList<String>();
        if (ch == null) return out;
        List urls = ch.urls;
        // An empty list of a real channel is read from the database; the pseudo channel is never
        // looked up.
        if ((urls == null || urls.isEmpty()) && ch.channelId > 0) urls = ChannelCache.loadUrls(ch.channelId);
        if (urls != null) {
            for (int i = 0; i < urls.size(); i++) {
                Object u = urls.get(i);
                // Only non-empty strings are kept.
                if (u instanceof String && !((String) u).isEmpty()) out.add((String) u);
            }
        }
        return out;
    }

    /**
     * The screen's own small steps, chosen by kind: 0 show the slide panel, 1 slide it in, 2 hide
     * the loader, 3 hide the gesture panel, 4 hide the seek panel, 5 hide the paged list, 6 load the
     * previewed group, 7 stall timeout, 8 close the list or drawer, 9 hide the info bar, 10 retry the
     * play after the access dialog, 11 skip the splash, 12 close the app, 13 run a wrapped step, 14
     * hide the number hint, 15-17 quick menu entries, 18 clear the bitmap subtitle, 19 tap on the dim
     * layer.
     */
    static final class Step implements Runnable, VoidAction, View.OnClickListener {
        final Object target;
        final int kind;

        Step(Object target, int kind) {
            this.target = target;
            this.kind = kind;
        }

        @Override
        public void onClick(View v) {
            run();
        }

        @Override
        public void run() {
            // Kind 13 holds a Runnable, not the activity, so it must be handled before the cast
            // below.
            if (kind == 13) {
                if (target != null) ((Runnable) target).run();
                return;
            }
            PlayerActivity a = (PlayerActivity) target;
            switch (kind) {
                case 0:
                    if (a.slidePanel != null) {
                        a.slidePanel.setTranslationX(0f);
                        a.slidePanel.setAlpha(1f);
                        a.slidePanel.setVisibility(View.VISIBLE);
                        a.onOverlayChanged();
                    }
                    break;
                case 1:
                    if (a.slidePanel != null) {
                        a.slidePanel.setTranslationX(a.slidePanelOffset());
                        a.slidePanel.animate().translationX(0f).alpha(1f).setDuration(260L).start();
                    }
                    break;
                case 2:
                    a.setLoadingVisible(false);
                    break;
                case 3:
                    if (a.gesturePanel != null) a.gesturePanel.setVisibility(View.GONE);
                    break;
                case 4:
                    if (a.seekPanel != null) a.seekPanel.setVisibility(View.GONE);
                    a.seekTargetMs = -1L;
                    break;
                case 5:
                    if (a.pagedList != null && !a.pagedList.hasFocus()) a.pagedList.setVisibility(View.GONE);
                    else if (a.pagedList != null) a.handler.postDelayed(this, 10000L);
                    break;
                case 6: {
                    if (a.groupList == null) break;
                    int pos = a.groupList.getSelectedItemPosition();
                    // An invalid position or the group already loaded starts no preview.
                    if (pos < 0 || pos >= a.categories.size() || pos == a.selectedCategory) break;
                    // The ChannelPostRunnable is given this ticket, and groupLoadId moves on for
                    // every later preview.
                    int ticket = ++a.groupLoadId;
                    EXECUTOR.execute(new ChannelPostRunnable(a, a.categories.get(pos).categoryId, pos, ticket));
                    break;
                }
                case 7:
                    // Acts only if the loader is still up and the play had been ready, i.e. a
                    // stall.
                    if (a.loadingShown && a.playReady) a.handleStartStall(false);
                    break;
                case 8:
                    if (a.isFinishing()) break;
                    if (a.isDrawerOpen()) a.closeDrawer();
                    else a.hideChannelList();
                    break;
                case 9:
                    // The info bar stays while the controls are showing.
                    if (a.infoBar != null && (a.controlsView == null || a.controlsView.getVisibility() != View.VISIBLE)) {
                        a.infoBar.setVisibility(View.GONE);
                        a.onOverlayChanged();
                    }
                    break;
                case 10:
                    // The retry starts only once the channel is allowed.
                    if (a.currentChannel != null && AppSession.isChannelAllowed(a.currentChannel)) {
                        a.gateChannelId = 0L;
                        a.startChannel(a.currentChannel, true);
                    }
                    break;
                case 11:
                    // Skipping waits for the privacy consent and a loaded decoder library.
                    if (!a.isLoadingLibrary && UiSettings.isPrivacyAccepted(a)) a.handler.post(a.forcedInitWaitTask);
                    break;
                case 12:
                    a.finish();
                    break;
                case 14:
                    if (a.numberInput.length() == 0 && a.numberOverlay != null) a.numberOverlay.setVisibility(View.GONE);
                    break;
                case 15:
                    a.hideCenterMenu();
                    a.showChannelList();
                    break;
                case 16:
                    a.hideCenterMenu();
                    if (a.currentChannel != null && a.currentChannel.channelId != VOD_CHANNEL_ID) a.openCatchup(a.currentChannel);
                    break;
                case 17:
                    a.hideCenterMenu();
                    AppHelper.showSettingsDialog(a, null);
                    break;
                // The menu, overlays, list, panel and drawer all close.
                case 19:
                    if (a.sideBarShown) a.hideCenterMenu();
                    a.closeOverlay();
                    if (a.isDrawerOpen()) a.closeDrawer();
                    break;
                default:
                    // Kind 18 and any unlisted kind clear the bitmap subtitle and bump frameToken,
                    // so queued frames are dropped.
                    if (a.frameView != null) a.frameView.setVisibility(View.GONE);
                    a.frameToken++;
                    break;
            }
        }
    }
}
