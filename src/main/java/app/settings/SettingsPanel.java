/*
 * Builds the settings content into the modal host of a root view, binds its controls, and keeps
 * the rows in step with stored settings, the player state and the account state. The constructor
 * inflates, binds and picks the first page; populate (or resume) must follow once the views are
 * attached, since it fills values, starts the LAN QR thread and sets focus. Numbered actions go
 * through HttpMethods.bindClick, while the account button, language cycler, DVB row and skin rows
 * come to onClick here. QR sign-in or activation polling runs on background threads steered by two
 * volatile flags, and stopQrLogin ends it when the panel goes away.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotor.live.App;
import com.galnotor.live.UiSettings;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.player.LivePlayEngine;
import com.galnotor.live.ui.PlayerActivity;
import com.tencent.wemeet.tv.R;

import app.core.Activation;
import app.core.AppSession;
import app.plugin.DimenUtil;
import app.tasks.HttpMethods;
import app.util.AppHelper;
import locale.Localizer;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Settings screen controller: the content of SettingsActivity and of the settings dialog over the
 * player. Page 0 holds the settings rows, page 1 the account (sign-in or device activation).
 */
public final class SettingsPanel implements View.OnClickListener {
    /**
     * Values for page: setPage shows mainPage for 0 and accountPage for 1, and handleKey returns
     * to 0 on BACK.
     */
    public static final int PAGE_MAIN = 0;
    public static final int PAGE_ACCOUNT = 1;

    /**
     * When this is a PlayerActivity the source and audio rows stay visible and several actions
     * reach into the player; otherwise those actions return early.
     */
    public final Activity activity;
    /**
     * Its close() is called before a different skin is applied in onClick.
     */
    public final ActivationCallback host;
    /**
     * Every view is looked up by id under this root; with no dialog it is also the view hide()
     * makes GONE and isShowing() inspects.
     */
    public final View rootView;
    /**
     * Null on the standalone screen, where dismiss finishes the activity instead of closing a
     * dialog.
     */
    public final Dialog dialog;

    /**
     * Set to the account page in the constructor and not changed elsewhere in this class.
     */
    public View contentView;
    public View accountInfoBlock;
    public TextView accountStatusView;
    public EditText accountEmailInput;
    public EditText accountPwdInput;
    /**
     * Opens page 1 from onClick and gets focus on page 0 in populate and handleKey.
     */
    public View accountOpenButton;
    /** Hint under the QR code; hidden once a code or sign-in is submitted. */
    public View qrHint;
    /** Language cycler; the language chosen with it is applied when it loses focus. */
    public View langButton;
    /** Language index picked with the cycle button and not yet applied; -1 when none. */
    public int pickedLangIndex = -1;
    /** True while a QR-login or activation poll thread is running. */
    public volatile boolean accountDismissed;
    /** Set to stop the poll threads and drop their results. */
    public volatile boolean accountRefreshPending;
    /**
     * Shows the sign-in or activation QR; showQr hides it when there is no URL.
     */
    public ImageView qrImage;
    public ImageView lanQr;
    public TextView lanHint;
    /**
     * Shows DialogManager.getUserAgentSummary(); clicks go to UserAgentClickListener.
     */
    public TextView uaValue;

    /**
     * Only written by setPage; read by populate, refreshLayout, handleKey and showMessage.
     */
    public int page = PAGE_MAIN;
    /** "left" or "center": where the panel sits on the screen. */
    public String align = "center";
    /**
     * Set by stopQrLogin and cleared by populate; while set, isAlive is false and setPage does not
     * start QR login.
     */
    public boolean stopped;
    /**
     * URL and pixel size of the QR last requested, such as "url|336", so showQr only regenerates
     * the bitmap when either changes.
     */
    public String lastQrKey;

    public TextView titleView;
    public TextView accountSummary;
    public TextView accountInfoText;
    public TextView sourceValue;
    public View sourceRow;
    public View audioButton;
    public TextView closeButton;
    public TextView submitButton;
    public TextView logoutButton;
    public TextView backButton;
    public View mainPage;
    public View accountPage;
    public View accountForm;
    public View qrBox;

    /**
     * The panel is inserted at index 0 of the modal host, so it is drawn before any children the
     * layout already placed there.
     */
    public SettingsPanel(Activity activity, View rootView, String initialTab, ActivationCallback host, Dialog dialog) {
        this.activity = activity;
        this.rootView = rootView;
        this.host = host;
        this.dialog = dialog;
        View modal = rootView.findViewById(R.id.modal_panel);
        // When modal_panel is missing or is not a ViewGroup the root itself is cast, so in that
        // case rootView must be a ViewGroup.
        ViewGroup parent = modal instanceof ViewGroup ? (ViewGroup) modal : (ViewGroup) rootView;
        View content = LayoutInflater.from(activity).inflate(R.layout.settings_panel, parent, false);
        parent.addView(content, 0);
        DimenUtil.scaleView(content);

        titleView = (TextView) content.findViewById(R.id.sp_title);
        closeButton = (TextView) content.findViewById(R.id.sp_close);
        mainPage = content.findViewById(R.id.sp_page_main);
        accountPage = content.findViewById(R.id.sp_page_account);
        contentView = accountPage;
        accountSummary = (TextView) content.findViewById(R.id.sp_account_summary);
        accountOpenButton = content.findViewById(R.id.sp_account_open);
        sourceRow = content.findViewById(R.id.sp_source_row);
        sourceValue = (TextView) content.findViewById(R.id.sp_source_value);
        audioButton = content.findViewById(R.id.sp_audio);
        langButton = content.findViewById(R.id.sp_lang);
        uaValue = (TextView) content.findViewById(R.id.sp_ua_value);
        lanQr = (ImageView) content.findViewById(R.id.sp_lan_qr);
        lanHint = (TextView) content.findViewById(R.id.sp_lan_hint);
        accountInfoBlock = content.findViewById(R.id.sp_account_info);
        accountInfoText = (TextView) content.findViewById(R.id.sp_account_info_text);
        accountForm = content.findViewById(R.id.sp_account_form);
        accountEmailInput = (EditText) content.findViewById(R.id.sp_account_email);
        accountPwdInput = (EditText) content.findViewById(R.id.sp_account_pwd);
        submitButton = (TextView) content.findViewById(R.id.sp_account_submit);
        logoutButton = (TextView) content.findViewById(R.id.sp_account_logout);
        backButton = (TextView) content.findViewById(R.id.sp_account_back);
        accountStatusView = (TextView) content.findViewById(R.id.sp_account_status);
        qrBox = content.findViewById(R.id.sp_account_qr_box);
        qrImage = (ImageView) content.findViewById(R.id.sp_account_qr);
        qrHint = content.findViewById(R.id.sp_account_qr_hint);

        boolean player = activity instanceof PlayerActivity;
        // Closing from the player also refreshes its overlay; action 9 casts to PlayerActivity.
        HttpMethods.bindClick(this, player ? 9 : 11, closeButton);
        // Each number is the contract with the handler that bindClick installs; renumbering one
        // here without changing that handler sends the click to another action.
        HttpMethods.bindClick(this, 0, (TextView) content.findViewById(R.id.sp_aspect_169));
        HttpMethods.bindClick(this, 1, (TextView) content.findViewById(R.id.sp_aspect_43));
        HttpMethods.bindClick(this, 2, (TextView) content.findViewById(R.id.sp_aspect_orig));
        HttpMethods.bindClick(this, 3, (TextView) content.findViewById(R.id.sp_aspect_fill));
        HttpMethods.bindClick(this, 4, (TextView) content.findViewById(R.id.sp_align_left));
        HttpMethods.bindClick(this, 5, (TextView) content.findViewById(R.id.sp_align_center));
        HttpMethods.bindClick(this, 6, (TextView) content.findViewById(R.id.sp_source_next));
        HttpMethods.bindClick(this, 7, (TextView) content.findViewById(R.id.sp_source_prev));
        HttpMethods.bindClick(this, 8, (TextView) audioButton);
        HttpMethods.bindClick(this, 10, submitButton);
        HttpMethods.bindClick(this, 12, logoutButton);
        HttpMethods.bindClick(this, 13, (TextView) content.findViewById(R.id.sp_import_local));
        HttpMethods.bindClick(this, 14, (TextView) content.findViewById(R.id.sp_import_url));
        HttpMethods.bindClick(this, 15, (TextView) content.findViewById(R.id.sp_setup));
        HttpMethods.bindClick(this, 16, (TextView) content.findViewById(R.id.sp_about));
        // Any action outside 0..16 returns to page 0.
        HttpMethods.bindClick(this, 17, backButton);
        // These five views use this object's onClick, which tells them apart by identity for the
        // account and language buttons and by id for the rest.
        accountOpenButton.setOnClickListener(this);
        langButton.setOnClickListener(this);
        content.findViewById(R.id.sp_dvb).setOnClickListener(this);
        content.findViewById(R.id.sp_skin_classic).setOnClickListener(this);
        content.findViewById(R.id.sp_skin_drawer).setOnClickListener(this);
        // The listener kind separates the three fields: 1 for the language cycler, 0 for the email
        // field, 2 for the password field.
        langButton.setOnFocusChangeListener(new FocusChangeListener(this, 1));
        accountEmailInput.setOnFocusChangeListener(new FocusChangeListener(this, 0));
        accountPwdInput.setOnFocusChangeListener(new FocusChangeListener(this, 2));
        uaValue.setOnClickListener(new UserAgentClickListener(this));
        content.findViewById(R.id.sp_child_lock).setOnClickListener(new ChildLockClickListener(this));
        if (!player) {
            // Source and audio track belong to the player; the standalone screen has neither.
            sourceRow.setVisibility(View.GONE);
            audioButton.setVisibility(View.GONE);
            content.findViewById(R.id.sp_audio_label).setVisibility(View.GONE);
        }
        // On the standalone screen choice dialogs open as overlays inside settings_root; over the
        // player the settings dialog's own root is found through AppHelper.settingsDialog.
        if (dialog == null && rootView instanceof ViewGroup) DialogManager.hostView = (ViewGroup) rootView;
        // Texts are set before setPage so the first page shows localized labels. An initialTab of
        // "account" opens page 1, any other value including null opens page 0; page 1 already
        // starts QR login here, because stopped is still false.
        applyTexts();
        setPage("account".equals(initialTab) ? PAGE_ACCOUNT : PAGE_MAIN);
    }

    /** Fills every value and starts the LAN QR; called once the views are attached. */
    public final void populate() {
        // Cleared first so that isAlive and setPage treat the panel as live again after an earlier
        // stopQrLogin.
        stopped = false;
        refreshContent();
        refreshAccountState();
        refreshDeviceInfo();
        // The LAN QR work runs off the UI thread as DeferredLayoutTask kind 0.
        new Thread(new DeferredLayoutTask(this, 0), "ms-settings-lan-qr").start();
        // This can repeat a start already made by setPage; showQr skips an unchanged key and,
        // while accountDismissed stays set, no second poll thread is started.
        if (page == PAGE_ACCOUNT) startQrLogin();
        layoutModal();
        // Focus goes to the email field on page 1 and to the profile button on page 0, so a remote
        // control has a starting point.
        View first = page == PAGE_ACCOUNT ? (View) accountEmailInput : accountOpenButton;
        first.requestFocus();
    }

    public final void resume() {
        populate();
    }

    /**
     * TextViews keep their old text, so this must run again after a language change, as
     * applyPickedLanguage does.
     */
    public final void applyTexts() {
        titleView.setText(Localizer.getString("settings.title", "Settings", "设置"));
        closeButton.setText(Localizer.getString("common.close", "Close", "关闭"));
        setText(R.id.sp_account_label, Localizer.getString("settings.tabLogin", "Account", "账户登录"));
        ((TextView) accountOpenButton).setText(Localizer.getString("settings.tabCenter", "Profile", "个人中心"));
        setText(R.id.sp_aspect_label, Localizer.getString("settings.aspect", "Aspect ratio", "画面比例"));
        setText(R.id.sp_aspect_169, "16:9");
        setText(R.id.sp_aspect_43, "4:3");
        setText(R.id.sp_aspect_orig, Localizer.getString("player.aspectOrig", "Original", "原始"));
        setText(R.id.sp_aspect_fill, Localizer.getString("player.aspectFill", "Fill", "铺满"));
        setText(R.id.sp_align_label, Localizer.getString("settings.align", "Panel position", "面板位置"));
        setText(R.id.sp_align_left, Localizer.getString("settings.alignLeft", "Left", "靠左"));
        setText(R.id.sp_align_center, Localizer.getString("settings.alignCenter", "Center", "居中"));
        setText(R.id.sp_source_label, Localizer.getString("settings.source", "Source", "线路"));
        setText(R.id.sp_source_prev, "◀");
        setText(R.id.sp_source_next, "▶");
        setText(R.id.sp_audio_label, Localizer.getString("settings.audioTrack", "Audio track", "音轨"));
        ((TextView) audioButton).setText(Localizer.getString("track.audioTitle", "Audio track", "音轨选择"));
        setText(R.id.sp_lang_label, Localizer.getString("settings.lang", "Language", "语言"));
        setText(R.id.sp_ua_label, Localizer.getString("settings.uaTitle", "User-Agent", "User-Agent"));
        setText(R.id.sp_skin_label, Localizer.getString("settings.skinTitle", "Appearance", "外观皮肤"));
        setText(R.id.sp_skin_classic, Localizer.getString("settings.skinClassic", "Classic", "经典"));
        setText(R.id.sp_skin_drawer, Localizer.getString("settings.skinDrawer", "Stereo", "立体"));
        setText(R.id.sp_lock_label, Localizer.getString("childLock.title", "Child lock", "儿童锁"));
        setText(R.id.sp_child_lock, Localizer.getString("childLock.title", "Child lock", "儿童锁"));
        setText(R.id.sp_import_label, Localizer.getString("settings.tabCustom", "Import channels", "导入频道"));
        setText(R.id.sp_import_local, Localizer.getString("localimport.button", "Import local file (txt / M3U)", "本地文件导入（txt / M3U）"));
        setText(R.id.sp_import_url, Localizer.getString("urlimport.button", "Import from URL (M3U / txt)", "网络连接导入（M3U / txt）"));
        setText(R.id.sp_lan_title, Localizer.getString("settings.customQrTitle", "Phone assistant", "手机助手"));
        setText(R.id.sp_more_label, Localizer.getString("settings.more", "More", "更多"));
        setText(R.id.sp_setup, Localizer.getString("emptyHome.setHost", "Set API HOST", "设置服务器 API HOST"));
        setText(R.id.sp_dvb, Localizer.getString("dvb.title", "DVB channel scan", "DVB 频道搜索"));
        setText(R.id.sp_about, Localizer.getString("settings.about", "About", "关于"));
        // Device mode turns the submit button into activation and changes the QR hint; the account
        // edition shows sign-in wording.
        submitButton.setText(Activation.isDeviceMode()
                ? Localizer.getString("account.activate", "Activate", "激活")
                : Localizer.getString("account.login", "Sign in", "登录"));
        logoutButton.setText(Localizer.getString("account.logout", "Sign out", "退出登录"));
        backButton.setText(Localizer.getString("common.back", "Back", "返回"));
        ((TextView) qrHint).setText(Activation.isDeviceMode()
                ? Localizer.getString("account.qrActivateTitle", "Scan to activate on phone", "手机扫码快速激活")
                : Localizer.getString("account.qrTitle", "Scan with WeChat or browser", "微信或浏览器扫码登录"));
    }

    private void setText(int id, String text) {
        // Ids that are missing or not TextViews are skipped silently, so a row absent from the
        // layout causes no crash.
        View v = rootView.findViewById(id);
        if (v instanceof TextView) ((TextView) v).setText(text);
    }

    /** Re-reads every stored value into its row. */
    public final void refreshContent() {
        String aspect = UiSettings.getAspectRatio(activity);
        // The stored ratio is compared with each row's key, so at most one aspect row is checked
        // and an unknown stored value checks none.
        setOptionChecked(rootView.findViewById(R.id.sp_aspect_169), "16:9".equals(aspect));
        setOptionChecked(rootView.findViewById(R.id.sp_aspect_43), "4:3".equals(aspect));
        setOptionChecked(rootView.findViewById(R.id.sp_aspect_orig), "orig".equals(aspect));
        setOptionChecked(rootView.findViewById(R.id.sp_aspect_fill), "fill".equals(aspect));
        // Alignment comes from this instance's field, not from stored settings.
        setOptionChecked(rootView.findViewById(R.id.sp_align_left), "left".equals(align));
        setOptionChecked(rootView.findViewById(R.id.sp_align_center), "center".equals(align));
        boolean drawer = AppSession.isDrawerMode(activity);
        setOptionChecked(rootView.findViewById(R.id.sp_skin_classic), !drawer);
        setOptionChecked(rootView.findViewById(R.id.sp_skin_drawer), drawer);
        // A pending pick wins over the active language; e.g. pickedLangIndex 2 shows
        // languageNames[2], and an active language with index -1 shows entry 0.
        int lang = pickedLangIndex >= 0 ? pickedLangIndex : Localizer.languageIndex(Localizer.language);
        if (lang < 0) lang = 0;
        ((TextView) langButton).setText(Localizer.languageNames[lang]);
        uaValue.setText(DialogManager.getUserAgentSummary());
        refreshTrackRows();
    }

    /** Source and audio rows of the player; hidden when there is nothing to switch. */
    public final void refreshTrackRows() {
        if (!(activity instanceof PlayerActivity)) return;
        PlayerActivity p = (PlayerActivity) activity;
        // Two or more lines show the source row; e.g. a lineCount of 1 hides it. The index shown
        // comes from the engine only when there is no lineSources list, the same rule
        // cycleSourceAt uses.
        int lines = p.lineCount();
        sourceRow.setVisibility(lines >= 2 ? View.VISIBLE : View.GONE);
        if (lines >= 2) sourceValue.setText(p.lineLabel(p.lineSources == null && p.engine != null ? p.engine.currentLine() : p.currentLineIndex));
    }

    public final void setPage(int page) {
        this.page = page;
        mainPage.setVisibility(page == PAGE_MAIN ? View.VISIBLE : View.GONE);
        accountPage.setVisibility(page == PAGE_ACCOUNT ? View.VISIBLE : View.GONE);
        if (page == PAGE_ACCOUNT) {
            refreshAccountState();
            refreshDeviceInfo();
            // A stopped panel starts no new QR login or poll when the account page is shown again.
            if (!stopped) startQrLogin();
            accountEmailInput.requestFocus();
        } else {
            // Leaving the account page raises the stop flag so running polls drop their results.
            stopQrPoll();
        }
        refreshLayout();
    }

    /** Sizes the panel to the screen and places it left or centered. */
    public final void layoutModal() {
        View modal = rootView.findViewById(R.id.modal_panel);
        // Without a modal_panel there is nothing to size and the layout is left alone.
        if (modal == null) return;
        DimenUtil.updateScreenSize(activity);
        int margin = DimenUtil.scaleDp(activity, 24);
        // Width is the screen minus both margins, capped at 760 scaled dp; e.g. if scaleDp gives
        // 24 and 760 on a 1280-pixel screen, min(1232, 760) = 760. A result of 0 or less makes the
        // panel fill its parent instead.
        int width = Math.min(DimenUtil.screenWidth - 2 * margin, DimenUtil.scaleDp(activity, 760));
        ViewGroup.LayoutParams lp = modal.getLayoutParams();
        // Only FrameLayout parameters are changed; under any other parent type the modal keeps its
        // existing layout.
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            flp.width = width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT;
            flp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // "left" puts the panel at the start edge, vertically centered; any other value
            // centers it.
            flp.gravity = "left".equals(align) ? (Gravity.START | Gravity.CENTER_VERTICAL) : Gravity.CENTER;
            flp.setMargins(margin, margin, margin, margin);
            modal.setLayoutParams(flp);
        }
    }

    public final void refreshLayout() {
        // Metrics are refreshed first so layoutModal uses the current screen size.
        DimenUtil.refreshMetrics(activity);
        layoutModal();
        // Only the device-mode account page gets the extra layout pass, posted so it runs after
        // accountPage has been measured, with 8 scaled dp as the side value.
        if (page == PAGE_ACCOUNT && Activation.isDeviceMode()) {
            int side = DimenUtil.scaleDp(activity, 8);
            accountPage.post(new LayoutRunnable(this, accountPage, accountForm, qrBox, backButton, side));
        }
    }

    public final boolean handleKey(int keyCode) {
        // BACK on page 1 returns to page 0 and consumes the key; on page 0, or for any other key,
        // false leaves the key to the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK && page != PAGE_MAIN) {
            setPage(PAGE_MAIN);
            accountOpenButton.requestFocus();
            return true;
        }
        return false;
    }

    public final boolean isAlive() {
        return !stopped && !activity.isFinishing();
    }

    public final boolean isShowing() {
        // With a dialog its showing state decides; without one the root must be visible and
        // attached to a window, shown by a non-null window token.
        if (dialog != null) return dialog.isShowing();
        return rootView.getVisibility() == View.VISIBLE && rootView.getWindowToken() != null;
    }

    public final boolean isActive() {
        // SettingsImportTask checks this before writing text, so input arriving after the panel
        // was hidden, stopped or the activity began finishing is dropped.
        return isAlive() && isShowing();
    }

    /**
     * Polling stops but stopped stays false, so populate can show the same panel again; dismiss
     * differs by also marking the panel stopped and releasing DialogManager.hostView.
     */
    public final void hide() {
        stopQrPoll();
        if (dialog != null) dialog.hide();
        else rootView.setVisibility(View.GONE);
    }

    public final void dismiss() {
        stopQrLogin();
        // Without a dialog the panel is the activity's content, so dismissing finishes the
        // activity.
        if (dialog != null) dialog.dismiss();
        else activity.finish();
    }

    /** Called when settings changed elsewhere: every row and the account state are re-read. */
    public final void refresh() {
        refreshContent();
        refreshAccountState();
        refreshDeviceInfo();
    }

    @Override
    public void onClick(View v) {
        if (v == accountOpenButton) {
            setPage(PAGE_ACCOUNT);
        } else if (v == langButton) {
            // Moves to the next index modulo the language count without applying it; e.g. with 3
            // languages and current index 2 the pick becomes 0. The pick is applied later through
            // applyPickedLanguage.
            int n = Localizer.languageCodes.length;
            int cur = pickedLangIndex >= 0 ? pickedLangIndex : Localizer.languageIndex(Localizer.language);
            pickedLangIndex = ((cur < 0 ? 0 : cur) + 1) % n;
            ((TextView) langButton).setText(Localizer.languageNames[pickedLangIndex]);
        } else if (v.getId() == R.id.sp_dvb) {
            openDvbScan();
        } else if (v.getId() == R.id.sp_skin_classic || v.getId() == R.id.sp_skin_drawer) {
            // Only a change of skin closes the host and applies it; picking the skin already in
            // use does nothing.
            String skin = v.getId() == R.id.sp_skin_drawer ? "drawer" : "default";
            if (!skin.equals(UiSettings.getUiSkin(activity))) {
                host.close();
                DrawerController.applySkin(activity, skin);
            }
        }
    }

    /** Opens the DVB scan panel in its own dialog over this panel. */
    public final void openDvbScan() {
        // The dialog fills the window, and its DvbScanPresenter lets the DVB panel close it and
        // post back to this panel.
        Dialog dlg = new Dialog(activity, R.style.ModalTheme);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View dvbRoot = LayoutInflater.from(activity).inflate(R.layout.panel_dvb_scan, null);
        dlg.setContentView(dvbRoot);
        Window win = dlg.getWindow();
        if (win != null) win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        DvbScanPanel p = new DvbScanPanel(activity, dvbRoot, new DvbScanPresenter(this, dlg));
        p.applyTextScale();
        p.buildOptions();
        // Opens at step 1 when a receiver is present, otherwise at step 0.
        p.showStep(p.streamFlags.receiverPresent ? 1 : 0);
        dlg.show();
    }

    /** Applies the language picked with the cycle button. */
    public final void applyPickedLanguage() {
        int idx = pickedLangIndex;
        // Cleared before the checks so the same pick is not applied twice; an index outside
        // languageCodes is dropped.
        pickedLangIndex = -1;
        if (idx < 0 || idx >= Localizer.languageCodes.length) return;
        String code = Localizer.languageCodes[idx];
        // Picking the language already in use changes nothing and skips the reloads.
        if (!code.equals(Localizer.language)) {
            UiSettings.setUiLang(activity, code);
            Localizer.init(activity);
            if (activity instanceof PlayerActivity) {
                PlayerActivity p = (PlayerActivity) activity;
                // The player's cached strings are cleared so reloadTexts and rebuildChannelList
                // build them in the new language.
                p.cachedTitles = null;
                p.cachedLabels = null;
                p.cachedHints = null;
                p.cachedEpgText = null;
                p.reloadTexts();
                p.rebuildChannelList();
                p.refreshOverlays();
            }
            applyTexts();
            refresh();
        }
    }

    public static void setAspect(SettingsPanel panel, String ratio) {
        // Stores the ratio, reapplies player settings when a player exists, then re-marks the rows
        // so the checked option follows.
        UiSettings.setAspectRatio(panel.activity, ratio);
        if (panel.activity instanceof PlayerActivity && ((PlayerActivity) panel.activity).player != null) {
            ((PlayerActivity) panel.activity).player.applySettings();
        }
        panel.refreshContent();
    }

    public static void setAlign(SettingsPanel panel, String align) {
        // Kept only in this instance, not stored, so a new panel starts centered again.
        panel.align = align;
        panel.layoutModal();
        panel.refreshContent();
    }

    /** Plays the next (dir 1) or previous (dir 0) line of the current channel. */
    public final void cycleSourceAt(int dir) {
        if (!(activity instanceof PlayerActivity)) return;
        PlayerActivity p = (PlayerActivity) activity;
        int n = p.lineCount();
        if (n < 2) return;
        int cur = p.lineSources == null && p.engine != null ? p.engine.currentLine() : p.currentLineIndex;
        // Wraps in both directions; e.g. with n 3 and cur 0, next gives 1 and previous gives (0 -
        // 1 + 3) % 3 = 2.
        int line = dir == 1 ? (cur + 1) % n : (cur - 1 + n) % n;
        // With a line list the current channel is replayed at the new index; otherwise the engine
        // switches source, and with no engine the method returns before the label changes.
        if (p.lineSources != null && p.currentChannel != null) {
            p.currentLineIndex = line;
            p.playChannel(p.currentChannel, p.lineSources, false);
        } else {
            LivePlayEngine engine = p.engine;
            if (engine == null) return;
            engine.selectSource(line);
            p.onLineChanged();
        }
        sourceValue.setText(p.lineLabel(line));
    }

    /** Text handed over from a worker: it goes into the focused field of the panel. */
    public static void handleInput(SettingsPanel panel, String text) {
        View focused = panel.rootView.findFocus();
        // Without a focused EditText the text goes to the email field; null becomes empty text and
        // the cursor moves to the end.
        EditText field = focused instanceof EditText ? (EditText) focused : panel.accountEmailInput;
        field.setText(text == null ? "" : text);
        field.setSelection(field.getText().length());
    }

    // ---- account ----

    /** Shows the inputs and buttons that fit the edition and the sign-in state. */
    public final void refreshAccountState() {
        boolean dev = Activation.isDeviceMode();
        // The activation-code edition never keeps an account session.
        if (dev && AppSession.isLoggedIn()) AppSession.logout();
        // In device mode this is always false, so the sign-in-only views and the logout button
        // follow the device layout.
        boolean loggedIn = !dev && AppSession.isLoggedIn();
        accountSummary.setText(dev ? Localizer.getString("drawer.myDevice", "My device", "我的设备")
                : (loggedIn ? accountName() : Localizer.getString("account.notLoggedIn", "Not signed in", "未登录")));
        accountEmailInput.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        // The password field is hidden in device mode because only a code is entered there.
        accountPwdInput.setVisibility(dev || loggedIn ? View.GONE : View.VISIBLE);
        submitButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        logoutButton.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        qrBox.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        if (dev) {
            accountEmailInput.setHint(Localizer.getString("account.cardHint", "Enter activation code", "请输入激活码"));
            accountEmailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Device mode swaps in the code filters; the account branch clears them again so they
            // do not linger after a change of edition.
            accountEmailInput.setFilters(DrawerController.inputFilters);
        } else {
            accountEmailInput.setHint(Localizer.getString("account.emailHint", "Email", "邮箱"));
            accountEmailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            accountEmailInput.setFilters(new InputFilter[0]);
            accountPwdInput.setHint(Localizer.getString("account.pwdHint", "Password", "密码"));
        }
    }

    private String accountName() {
        JSONObject prof = AppSession.getMemberInfo();
        String email = prof != null ? prof.optString("email", "") : "";
        // A missing profile or an empty email both show a dash.
        return email.isEmpty() ? "—" : email;
    }

    /** Device code and expiry (device edition) or profile and level (account edition). */
    public final void refreshDeviceInfo() {
        String uuid = deviceUuid();
        // The code is trimmed and upper-cased with Locale.US so the letters do not change with the
        // device language; an empty id shows a dash.
        String code = TextUtils.isEmpty(uuid) ? "—" : uuid.trim().toUpperCase(Locale.US);
        if (Activation.isDeviceMode()) {
            int level = Pcdn.devicePlayLevel();
            // Level 2 or more uses the SVIP expiry, level 1 the VIP expiry, and below that 0,
            // which shows as not activated.
            long exp = level >= 2 ? Pcdn.deviceSvipExpire() : (level >= 1 ? Pcdn.deviceVipExpire() : 0L);
            // The expiry is in seconds and is multiplied by 1000 before comparing with nowMs; e.g.
            // an exp of 2 is compared as 2000 ms.
            String line = level >= 1 && exp > 0L && exp * 1000L > Pcdn.nowMs()
                    ? DrawerController.formatExpiry(exp)
                    : Localizer.getString("account.notActivated", "Not activated", "未激活");
            accountInfoText.setText(Localizer.getString("account.deviceCode", "Device code:", "设备码：") + " " + code + "\n"
                    + Localizer.getFormattedString("account.expireLine", "Valid until: %1$s", "有效期：%1$s", line));
            accountInfoBlock.setVisibility(View.VISIBLE);
        } else if (AppSession.isLoggedIn()) {
            JSONObject prof = AppSession.getMemberInfo();
            String level = prof != null ? prof.optString("level", "normal") : "normal";
            long vipExp = prof != null ? prof.optLong("vip_expire", 0L) : 0L;
            long svipExp = prof != null ? prof.optLong("svip_expire", 0L) : 0L;
            // An "svip" level uses svip_expire, a "vip" level vip_expire, and any other level the
            // later of the two.
            long mainExp = "svip".equalsIgnoreCase(level) ? svipExp
                    : ("vip".equalsIgnoreCase(level) ? vipExp : Math.max(vipExp, svipExp));
            String levelText = "svip".equalsIgnoreCase(level) ? "SVIP"
                    : ("vip".equalsIgnoreCase(level) ? "VIP" : Localizer.getString("account.levelNormal", "Standard", "普通"));
            accountInfoText.setText(accountName() + "\n" + levelText + " · "
                    + Localizer.getFormattedString("account.expireLine", "Valid until: %1$s", "有效期：%1$s",
                    DrawerController.formatExpiry(mainExp)));
            accountInfoBlock.setVisibility(View.VISIBLE);
        } else {
            accountInfoBlock.setVisibility(View.GONE);
        }
    }

    private static String deviceUuid() {
        App app = App.instance;
        // A non-empty App.deviceId is preferred; otherwise the id comes from Pcdn.
        if (app != null && !TextUtils.isEmpty(app.deviceId)) return app.deviceId;
        return Pcdn.deviceUuid();
    }

    public final void updateAccountViews() {
        refreshAccountState();
        refreshDeviceInfo();
        refreshContent();
    }

    /** After a sign-in or activation: the views follow the new state and polling stops. */
    public final void refreshAccount() {
        stopQrPoll();
        updateAccountViews();
    }

    /** Shows the sign-in QR (account edition) or the activation QR (device edition) and polls. */
    public final void startQrLogin() {
        if (Activation.isDeviceMode()) {
            refreshActivationQr();
            return;
        }
        // A signed-in account has no QR to show and no poll to start.
        if (AppSession.isLoggedIn()) return;
        // Cleared before starting so a new poll does not see the stop flag left by an earlier
        // stopQrPoll.
        accountRefreshPending = false;
        String url = Pcdn.qrLogin();
        // An empty URL hides the QR and starts no poll.
        if (!showQr(url)) return;
        if (!accountDismissed) {
            accountDismissed = true;
            // The poll thread holds the panel through a WeakReference, so a running poll does not
            // keep it reachable.
            new Thread(new DeferredAction(new WeakReference<SettingsPanel>(this), 9), "ms-qr-login").start();
        }
    }

    /** Device edition: QR of the activation page and a poll for the activation to land. */
    public final void refreshActivationQr() {
        accountRefreshPending = false;
        String uuid = deviceUuid();
        String url = null;
        App app = App.instance;
        if (!TextUtils.isEmpty(uuid) && app != null && app.settings != null) {
            String base = app.settings.webUrl;
            // With an empty webUrl the base falls back to settings.md5; when both are empty no QR
            // is shown.
            if (TextUtils.isEmpty(base)) base = app.settings.md5;
            if (!TextUtils.isEmpty(base)) {
                while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
                url = base + "/h5/card/" + uuid;
            }
        }
        if (!showQr(url)) return;
        if (!accountDismissed) {
            accountDismissed = true;
            // The level and both expiry values read at the start are passed to the poll thread.
            new Thread(new ActivationPollRunnable(this, Pcdn.devicePlayLevel(), Pcdn.deviceVipExpire(),
                    Pcdn.deviceSvipExpire()), "ms-activate-poll").start();
        }
    }

    private boolean showQr(String url) {
        if (TextUtils.isEmpty(url)) {
            qrImage.setVisibility(View.GONE);
            return false;
        }
        qrImage.setVisibility(View.VISIBLE);
        // The QR is 168 scaled dp, and the pixel size is part of the cache key, so a new screen
        // density also regenerates it.
        int px = DimenUtil.scaleDp(activity, 168);
        String key = url + "|" + px;
        if (!key.equals(lastQrKey)) {
            lastQrKey = key;
            // The old bitmap is cleared first; HelperTask mode 1 builds the new one on a thread
            // and hands it back with runOnUiThread as UiTask kind 24.
            qrImage.setImageBitmap(null);
            new Thread(new HelperTask(this, url, px, 1), "ms-qr").start();
        }
        return true;
    }

    private void stopQrPoll() {
        accountRefreshPending = true;
        // The server-side QR login is cancelled only in the account edition and only while a poll
        // thread flag is set.
        if (accountDismissed && !Activation.isDeviceMode()) Pcdn.cancelQrLogin();
    }

    /** The panel is going away: polls stop and their results are dropped. */
    public final void stopQrLogin() {
        stopQrPoll();
        stopped = true;
        // Releases the shared host only if it is this panel's root, so another screen's host is
        // left in place.
        if (DialogManager.hostView == rootView) DialogManager.hostView = null;
    }

    // ---- messages ----

    public final void showStatusMessage(String text) {
        accountStatusView.setVisibility(View.VISIBLE);
        // Status text uses the dim color; showError uses opaque red (ARGB 0xFFEF4444) on the same
        // line.
        accountStatusView.setTextColor(AppSession.getColorCompat(activity, R.color.text_dim));
        accountStatusView.setText(text);
    }

    public final void showError(String text) {
        accountStatusView.setVisibility(View.VISIBLE);
        accountStatusView.setTextColor(0xFFEF4444);
        accountStatusView.setText(text);
    }

    /** On the account page the status line shows it, elsewhere a toast. */
    public final void showMessage(String text) {
        // Page 1 has the status line in view, so it shows the text; on page 0 a toast carries it.
        if (page == PAGE_ACCOUNT) showStatusMessage(text);
        else showToast(text);
    }

    public final void showToast(String text) {
        AppHelper.showToast(activity, text);
    }

    // ---- helpers for panels hosted by this one (DVB scan) ----

    public final int scaleHorizontal(int dp) {
        // Both axes use the same scaleDp factor, so scaleHorizontal and scaleVertical return equal
        // values for equal input.
        return DimenUtil.scaleDp(activity, dp);
    }

    public final int scaleVertical(int dp) {
        return DimenUtil.scaleDp(activity, dp);
    }

    public final void setOptionChecked(View option, boolean checked) {
        // TextViews get DialogManager's check styling, other views the selected state, and a null
        // view is ignored.
        if (option instanceof TextView) DialogManager.styleOptionCheck(activity, (TextView) option, checked);
        else if (option != null) option.setSelected(checked);
    }
}
