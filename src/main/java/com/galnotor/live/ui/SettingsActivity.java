/*
 * Hosts the settings screen. onCreate inflates the layout, scales it and builds a SettingsPanel
 * from the root view, the optional "tab" extra and an ActionCallback. Resume, configuration
 * changes, key presses and destruction are forwarded to that panel. Key events go first to
 * DialogManager's choice handler, then to any showing dialog, then to the panel and finally to the
 * default handling. Failures in creation and key handling are reported to CrashReporter.
 */
package com.galnotor.live.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import app.plugin.DimenUtil;
import app.plugin.CrashReporter;
import app.settings.ActionCallback;
import app.settings.DialogManager;
import app.settings.SettingsPanel;

import com.tencent.wemeet.tv.R;

/**
 * Settings screen. Sets the content view, applies layout adaption and
 * delegates the rest to {@link SettingsPanel}.
 */
public final class SettingsActivity extends Activity {

    public static final int DEFAULT_TAB = 0;

    /**
     * Stays null if onCreate threw before construction, which is why each later use checks it.
     */
    public SettingsPanel controller;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_settings);
            // Unlike the about screen, the portrait flag is fixed at false instead of being read
            // from the configuration.
            DimenUtil.applyOrientation(false);
            DimenUtil.scaleView(findViewById(android.R.id.content));
            // Null when the launching intent has no "tab" extra; it is passed to the panel
            // unchanged.
            String tabName = getIntent().getStringExtra("tab");
            controller = new SettingsPanel(this,
                    findViewById(R.id.settings_root),
                    tabName,
                    new ActionCallback(this, 7), null);
        } catch (Throwable t) {
            CrashReporter.report(this, "SettingsActivity.onCreate", t);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (controller != null) controller.resume();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (DialogManager.onChoiceKey(event)) return true;
            // A showing dialog gets the raw key event first.
            Dialog active = DialogManager.currentDialog;
            if (active != null && active.isShowing() && event != null) {
                // Exceptions from the dialog are swallowed, and the key still counts as consumed,
                // so it never reaches the panel.
                try { active.dispatchKeyEvent(event); }
                catch (Throwable ignore) { }
                return true;
            }
            if (controller != null && controller.handleKey(keyCode)) return true;
            return super.onKeyDown(keyCode, event);
        } catch (Throwable t) {
            CrashReporter.report(this, "SettingsActivity.onKeyDown", t);
            // After a failure the key is reported as handled, so the system takes no default
            // action for it.
            return true;
        }
    }

    /**
     * Re-applies the panel layout after a configuration change.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (controller != null) controller.layoutModal();
    }

    @Override
    public final void onDestroy() {
        // QR login is stopped before super.onDestroy, while the activity is still intact.
        if (controller != null) controller.stopQrLogin();
        super.onDestroy();
    }
}
