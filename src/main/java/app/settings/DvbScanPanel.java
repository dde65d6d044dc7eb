/*
 * Drives a DVB scan screen whose five states, empty, entry, manual, scanning and done, are
 * switched by showStep so that only one is visible. The constructor binds the layout's views and
 * attaches click listeners that carry action codes back to this panel. streamFlags decides which
 * delivery standards buildOptions turns into selectable chips. tuning holds the chosen standard,
 * frequency range, step and symbol rate shown by refreshValues. startScan copies tuning into a
 * fresh TuningParams and starts a scan thread held in AppHelper, handing it an ActionCallback
 * owned by this panel. All sizes pass through the settings panel's scaleHorizontal and
 * scaleVertical.
 */
package app.settings;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.wemeet.tv.R;

import java.util.ArrayList;

import app.core.AppSession;
import app.plugin.DimenUtil;
import app.plugin.ToastUtil;
import app.tasks.StartupTask;
import app.util.AppHelper;
import app.util.DeliveryStandard;
import app.util.StreamFlags;
import app.util.TuningParams;
import locale.Localizer;

/** DVB scan tool panel. */
public final class DvbScanPanel {
    /**
     * Step codes for showStep, which makes exactly one of the five state views visible. Other
     * classes of the panel compare against the literal values, so these values must not change.
     */
    static final int STEP_EMPTY = 0;
    static final int STEP_ENTRY = 1;
    static final int STEP_MANUAL = 2;
    static final int STEP_SCANNING = 3;
    static final int STEP_DONE = 4;

    public final Activity activity;
    public final View root;
    public final DvbScanPresenter presenter;

    public final View stateEmpty;
    public final View stateEntry;
    public final View stateManual;
    public final View stateScan;
    public final View stateDone;

    public final TextView emptyTitle;
    public final TextView emptyHint;

    public final TextView statusValue;
    public final TextView btnAuto;
    public final TextView btnManual;
    public final TextView secStatus;
    public final TextView secSearch;
    public final TextView secStored;
    public final TextView storedValue;

    public final LinearLayout sysChips;
    public final TextView secSys;
    public final TextView secF0;
    public final TextView secF1;
    public final TextView secStep;
    public final TextView secSr;

    public final TextView valF0;
    public final TextView valF1;
    public final TextView valStep;
    public final TextView valSr;

    public final View rowSr;
    public final TextView btnStart;
    public final TextView btnManualBack;

    public final TextView scanTitle;
    public final ProgressBar scanBar;
    public final TextView scanDetail;
    public final TextView btnCancel;

    public final TextView doneLabel;
    public final TextView doneCount;
    public final TextView btnOpenList;
    public final TextView btnScanAgain;

    /**
     * The chip TextViews built by buildOptions, in the same order as the standard list;
     * applyTextScale and refreshSelection walk them.
     */
    public final ArrayList optionViews = new ArrayList();

    /**
     * Receiver capabilities. startScan and buildOptions read receiverPresent and the standard list
     * from them, and refreshStatus reads lastSource.
     */
    public StreamFlags streamFlags = new StreamFlags();

    /**
     * Live values edited on this panel. startScan copies its fields into a new object, so edits
     * made after a scan starts do not reach that scan's copy.
     */
    public final TuningParams tuning = new TuningParams();

    /**
     * The last step passed to showStep. DeferredAction kind 2 returns to the entry step only while
     * this still equals STEP_SCANNING.
     */
    public int step = STEP_EMPTY;

    /**
     * Any lookup yields null when the layout lacks that id, so each listener is attached only if
     * its view exists. Each integer given to PanelClickListener picks the action and must stay
     * paired with its button.
     */
    public DvbScanPanel(Activity activity, View root, DvbScanPresenter presenter) {
        this.activity = activity;
        this.root = root;
        this.presenter = presenter;

        stateEmpty = root.findViewById(R.id.dvb_state_empty);
        stateEntry = root.findViewById(R.id.dvb_state_entry);
        stateManual = root.findViewById(R.id.dvb_state_manual);
        stateScan = root.findViewById(R.id.dvb_state_scan);
        stateDone = root.findViewById(R.id.dvb_state_done);

        emptyTitle = (TextView) root.findViewById(R.id.dvb_empty_title);
        emptyHint = (TextView) root.findViewById(R.id.dvb_empty_hint);

        statusValue = (TextView) root.findViewById(R.id.dvb_status_value);
        btnAuto = (TextView) root.findViewById(R.id.dvb_btn_auto);
        btnManual = (TextView) root.findViewById(R.id.dvb_btn_manual);
        secStatus = (TextView) root.findViewById(R.id.dvb_sec_status);
        secSearch = (TextView) root.findViewById(R.id.dvb_sec_search);
        secStored = (TextView) root.findViewById(R.id.dvb_sec_stored);
        storedValue = (TextView) root.findViewById(R.id.dvb_stored_value);

        sysChips = (LinearLayout) root.findViewById(R.id.dvb_sys_chips);
        secSys = (TextView) root.findViewById(R.id.dvb_sec_sys);
        secF0 = (TextView) root.findViewById(R.id.dvb_sec_f0);
        secF1 = (TextView) root.findViewById(R.id.dvb_sec_f1);
        secStep = (TextView) root.findViewById(R.id.dvb_sec_step);
        secSr = (TextView) root.findViewById(R.id.dvb_sec_sr);

        valF0 = (TextView) root.findViewById(R.id.dvb_val_f0);
        valF1 = (TextView) root.findViewById(R.id.dvb_val_f1);
        valStep = (TextView) root.findViewById(R.id.dvb_val_step);
        valSr = (TextView) root.findViewById(R.id.dvb_val_sr);
        rowSr = root.findViewById(R.id.dvb_row_sr);
        btnStart = (TextView) root.findViewById(R.id.dvb_btn_start);
        btnManualBack = (TextView) root.findViewById(R.id.dvb_btn_manual_back);

        scanTitle = (TextView) root.findViewById(R.id.dvb_scan_title);
        scanBar = (ProgressBar) root.findViewById(R.id.dvb_scan_bar);
        scanDetail = (TextView) root.findViewById(R.id.dvb_scan_detail);
        btnCancel = (TextView) root.findViewById(R.id.dvb_btn_cancel);

        doneLabel = (TextView) root.findViewById(R.id.dvb_done_label);
        doneCount = (TextView) root.findViewById(R.id.dvb_done_count);
        btnOpenList = (TextView) root.findViewById(R.id.dvb_btn_open_list);
        btnScanAgain = (TextView) root.findViewById(R.id.dvb_btn_scan_again);

        if (btnAuto != null) {
            btnAuto.setOnClickListener(new PanelClickListener(this, 2));
        }
        if (btnManual != null) {
            btnManual.setOnClickListener(new PanelClickListener(this, 3));
        }
        if (storedValue != null) {
            storedValue.setOnClickListener(new PanelClickListener(this, 0));
        }
        if (btnStart != null) {
            btnStart.setOnClickListener(new PanelClickListener(this, 4));
        }
        if (btnManualBack != null) {
            btnManualBack.setOnClickListener(new PanelClickListener(this, 5));
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new PanelClickListener(this, 6));
        }
        if (btnOpenList != null) {
            btnOpenList.setOnClickListener(new PanelClickListener(this, 1));
        }
        if (btnScanAgain != null) {
            btnScanAgain.setOnClickListener(new PanelClickListener(this, 7));
        }

        // All four value fields share action code 2 and differ only by the key string passed with
        // them; buildOptions gives chips code 1 with the standard itself as payload.
        if (valF0 != null) {
            valF0.setOnClickListener(new ClickActionListener(this, "f0", 2));
        }
        if (valF1 != null) {
            valF1.setOnClickListener(new ClickActionListener(this, "f1", 2));
        }
        if (valStep != null) {
            valStep.setOnClickListener(new ClickActionListener(this, "step", 2));
        }
        if (valSr != null) {
            valSr.setOnClickListener(new ClickActionListener(this, "sr", 2));
        }
    }

    /**
     * Requires streamFlags.receiverPresent. Otherwise it only shows the no-receiver toast and stays on
     * the current step. With preserveStandard false, a standard missing from the available list is
     * replaced by the first entry. An empty list leaves the standard unchanged.
     */
    public static void startScan(DvbScanPanel panel, boolean preserveStandard) {
        StreamFlags caps = panel.streamFlags;
        if (!caps.receiverPresent) {
            ToastUtil.show(panel.activity,
                    Localizer.getString("dvb.emptyTitle", "No receiver card", "未检测到接收卡"), 0);
            return;
        }

        // Same fallback as buildOptions, compared by identity. For example, if the standard is CB
        // but the list holds only CA and CC, the scan runs with CA.
        if (!preserveStandard) {
            ArrayList types = AppHelper.buildTypeList(caps);
            if (!types.isEmpty()) {
                boolean found = false;
                for (int i = 0; i < types.size(); i++) {
                    if (types.get(i) == panel.tuning.standard) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    panel.tuning.standard = (DeliveryStandard) types.get(0);
                }
            }
        }

        // The progress bar and detail text are reset so a previous scan's figures are not shown,
        // and focus moves to Cancel, the control visible on this step.
        panel.showStep(STEP_SCANNING);
        if (panel.scanBar != null) {
            panel.scanBar.setProgress(0);
        }
        if (panel.scanDetail != null) {
            panel.scanDetail.setText("");
        }
        if (panel.btnCancel != null) {
            panel.btnCancel.requestFocus();
        }

        // A copy of each tuning field, so the thread reads values that later edits on the panel
        // cannot change.
        TuningParams params = new TuningParams();
        params.standard = panel.tuning.standard;
        params.startMhz = panel.tuning.startMhz;
        params.endMhz = panel.tuning.endMhz;
        params.stepMhz = panel.tuning.stepMhz;
        params.symbolRate = panel.tuning.symbolRate;

        // Mode 0 with the panel as owner; DeferredAction kind 2 reads the panel back through this
        // callback's owner.
        ActionCallback callback = new ActionCallback(panel, 0);
        // Locked on AppHelper.class so two starts cannot interleave here. dvbScanCancelled is true
        // only while waiting for the previous thread. The wait is capped at 200 ms, and any
        // Throwable from it is ignored. The field is then overwritten and a new thread started,
        // whether or not the old one has ended.
        synchronized (AppHelper.class) {
            AppHelper.dvbScanCancelled = true;
            if (AppHelper.dvbScanThread != null) {
                try {
                    AppHelper.dvbScanThread.join(200);
                } catch (Throwable ignored) {
                }
            }
            AppHelper.dvbScanCancelled = false;
            AppHelper.dvbScanThread = new Thread(new StartupTask(params, callback, 2), "dvb-stub-scan");
            AppHelper.dvbScanThread.start();
        }
    }

    /**
     * Hidden states are GONE, so they take no layout space. A null view is ignored.
     */
    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies fixed sp sizes: 18 for titles, 13 for hints, 15 for section labels and the done
     * label, 14 for the count. It then styles every control and every chip already in optionViews,
     * and finally pads the eight rows.
     */
    public final void applyTextScale() {
        presenter.settingsPanel.scaleHorizontal(100);
        presenter.settingsPanel.scaleVertical(100);

        DimenUtil.setTextSp(emptyTitle, 18);
        DimenUtil.setTextSp(emptyHint, 13);
        DimenUtil.setTextSp(secStatus, 15);
        DimenUtil.setTextSp(secSearch, 15);
        DimenUtil.setTextSp(secStored, 15);
        DimenUtil.setTextSp(secSys, 15);
        DimenUtil.setTextSp(secF0, 15);
        DimenUtil.setTextSp(secF1, 15);
        DimenUtil.setTextSp(secStep, 15);
        DimenUtil.setTextSp(secSr, 15);
        DimenUtil.setTextSp(scanTitle, 18);
        DimenUtil.setTextSp(scanDetail, 13);
        DimenUtil.setTextSp(doneLabel, 15);
        DimenUtil.setTextSp(doneCount, 14);

        styleButton(statusValue);
        styleButton(btnAuto);
        styleButton(btnManual);
        styleButton(storedValue);
        styleButton(valF0);
        styleButton(valF1);
        styleButton(valStep);
        styleButton(valSr);
        styleButton(btnStart);
        styleButton(btnManualBack);
        styleButton(btnCancel);
        styleButton(btnOpenList);
        styleButton(btnScanAgain);

        for (int i = 0; i < optionViews.size(); i++) {
            styleButton((TextView) optionViews.get(i));
        }

        padRow(R.id.dvb_row_status);
        padRow(R.id.dvb_row_search);
        padRow(R.id.dvb_row_stored);
        padRow(R.id.dvb_row_sys);
        padRow(R.id.dvb_row_f0);
        padRow(R.id.dvb_row_f1);
        padRow(R.id.dvb_row_step);
        padRow(R.id.dvb_row_sr);
    }

    /**
     * Rows get 16 horizontal and 12 vertical padding and a minimum height of 56, each scaled by
     * the settings panel; an id missing from the layout is skipped.
     */
    public final void padRow(int id) {
        View row = root.findViewById(id);
        if (row == null) {
            return;
        }
        int paddingH = presenter.settingsPanel.scaleHorizontal(16);
        int paddingV = presenter.settingsPanel.scaleVertical(12);
        row.setPadding(paddingH, paddingV, paddingH, paddingV);
        row.setMinimumHeight(presenter.settingsPanel.scaleVertical(56));
    }

    /**
     * Chips keep only their text, so a chip is marked checked when its text equals the current
     * standard's label. With a null standard every chip is unchecked, and two standards sharing a
     * label would both show checked.
     */
    public final void refreshSelection() {
        for (int i = 0; i < optionViews.size(); i++) {
            TextView option = (TextView) optionViews.get(i);
            boolean checked = false;
            CharSequence text = option.getText();
            if (text != null && tuning.standard != null && tuning.standard.label.equals(text.toString())) {
                checked = true;
            }
            presenter.settingsPanel.setOptionChecked(option, checked);
        }
    }

    /**
     * Removes old chips and clears optionViews first, so repeated calls never duplicate chips.
     * With an empty list it stops after clearing: tuning.standard is kept and values are not
     * refreshed.
     */
    public final void buildOptions() {
        if (sysChips == null) {
            return;
        }

        sysChips.removeAllViews();
        optionViews.clear();

        ArrayList types = AppHelper.buildTypeList(streamFlags);
        if (types.isEmpty()) {
            return;
        }

        boolean contains = false;
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i) == tuning.standard) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            tuning.standard = (DeliveryStandard) types.get(0);
        }

        // One focusable chip per standard. Only chips after the first get a scaled left margin of
        // 8; for example, with CA and CB, CB gets the margin and CA does not.
        for (int i = 0; i < types.size(); i++) {
            DeliveryStandard type = (DeliveryStandard) types.get(i);
            TextView chip = new TextView(activity);
            chip.setText(type.label);
            chip.setFocusable(true);
            chip.setFocusableInTouchMode(true);
            chip.setGravity(Gravity.CENTER);
            chip.setBackgroundResource(R.drawable.sel_tv_option);
            chip.setTextColor(AppSession.getColorCompat(activity, R.color.text));

            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                layout.leftMargin = presenter.settingsPanel.scaleHorizontal(8);
            }
            chip.setLayoutParams(layout);
            chip.setOnClickListener(new ClickActionListener(this, type, 1));
            sysChips.addView(chip);
            optionViews.add(chip);
            styleButton(chip);
        }

        // refreshValues also re-runs the selection and updates the SR row for a standard that may
        // just have been replaced by the first entry.
        refreshSelection();
        refreshValues();
    }

    /**
     * Falls back to the no-receiver text when there is no source name. The status is marked
     * checked only while streamFlags.receiverPresent is set.
     */
    public final void refreshStatus() {
        if (statusValue != null) {
            String source;
            if (streamFlags != null && !TextUtils.isEmpty(streamFlags.lastSource)) {
                source = streamFlags.lastSource;
            } else {
                source = Localizer.getString("dvb.emptyTitle", "No receiver card", "未检测到接收卡");
            }
            statusValue.setText(source);
            presenter.settingsPanel.setOptionChecked(statusValue,
                    streamFlags != null && streamFlags.receiverPresent);
        }

        if (storedValue != null) {
            // The stored count is fetched again on every call, so it reflects channels saved since
            // the last refresh.
            int count = AppHelper.countLocalCardChannels();
            storedValue.setText("本机接收卡 · " + count);
        }
    }

    /**
     * The SR row is shown only for standards CA, CB and CC.
     */
    public final void refreshValues() {
        // Numbers are shown with String.valueOf, so their text follows Java's default formatting
        // for each field's type.
        TuningParams params = tuning;
        if (valF0 != null) {
            valF0.setText(String.valueOf(params.startMhz));
        }
        if (valF1 != null) {
            valF1.setText(String.valueOf(params.endMhz));
        }
        if (valStep != null) {
            valStep.setText(String.valueOf(params.stepMhz));
        }
        if (valSr != null) {
            valSr.setText(String.valueOf(params.symbolRate));
        }
        if (rowSr != null) {
            // For example, standard CB shows the SR row, while any other standard, or none, hides
            // it.
            boolean visible = params.standard == DeliveryStandard.CA
                    || params.standard == DeliveryStandard.CB
                    || params.standard == DeliveryStandard.CC;
            rowSr.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        refreshSelection();
    }

    /**
     * Gives a control 14 sp text, a scaled minimum height of 40, scaled padding of 14 by 8, and a
     * single line; null is ignored, so absent views can be passed directly.
     */
    public final void styleButton(TextView button) {
        if (button == null) {
            return;
        }
        DimenUtil.setTextSp(button, 14);
        button.setMinHeight(presenter.settingsPanel.scaleVertical(40));
        button.setPadding(presenter.settingsPanel.scaleHorizontal(14),
                presenter.settingsPanel.scaleVertical(8),
                presenter.settingsPanel.scaleHorizontal(14),
                presenter.settingsPanel.scaleVertical(8));
        button.setSingleLine(true);
    }

    public final void showStep(int stepId) {
        // The step is recorded before visibility changes. Entering the entry step rereads the
        // status and stored count each time, for example after DeferredAction kind 2 leaves a
        // scan.
        step = stepId;
        setVisible(stateEmpty, stepId == STEP_EMPTY);
        setVisible(stateEntry, stepId == STEP_ENTRY);
        setVisible(stateManual, stepId == STEP_MANUAL);
        setVisible(stateScan, stepId == STEP_SCANNING);
        setVisible(stateDone, stepId == STEP_DONE);
        if (stepId == STEP_ENTRY) {
            refreshStatus();
        }
    }

}
