/*
 * Builds the about screen. onCreate runs setupViews, which inflates the layout and fills the
 * version, ABI and memory/storage text. It binds the contact rows, starts a thread that renders
 * the QR image and wires up the back button. applyLayout converts per-orientation dp and sp sizes
 * to pixels and clamps the panel width; it runs at setup, on configuration change and on resume.
 * onResume also reapplies localized texts and the IP/geo rows, so returning to the screen shows
 * current GeoLocator values. bindInfoRow alone decides whether a row is hidden, shown or
 * clickable.
 */
package com.galnotor.live.ui;

import app.core.AppSession;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.plugin.DimenUtil;
import app.plugin.CrashReporter;
import app.settings.ActionClickListener;
import app.settings.BitmapLoaderTask;
import app.settings.ClickActionListener;
import app.tasks.GeoLocator;
import app.util.AppHelper;

import com.galnotor.live.UiSettings;
import com.tencent.wemeet.tv.R;

import locale.Localizer;

/**
 * About screen. Shows version, architecture, contact details with a
 * Telegram QR code, and IP/geo info.
 */
public final class AboutActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anything thrown during setup goes to CrashReporter instead of propagating. The activity
        // stays open with whatever views were set before the failure.
        try {
            setupViews();
        } catch (Throwable t) {
            CrashReporter.report(this, "AboutActivity.onCreate", t);
        }
    }

    public final void setupViews() {
        // Orientation is requested before inflation. The portrait flag handed to DimenUtil is read
        // from the current configuration, not from the requested orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_about);
        DimenUtil.applyOrientation(UiSettings.isPortrait(getResources().getConfiguration()));
        DimenUtil.scaleView(findViewById(android.R.id.content));
        TextView version = (TextView) findViewById(R.id.about_version);
        TextView abi     = (TextView) findViewById(R.id.about_abi);
        TextView hw      = (TextView) findViewById(R.id.about_hw);
        TextView emailRow    = (TextView) findViewById(R.id.about_email);
        TextView webRow      = (TextView) findViewById(R.id.about_web);
        TextView telegramRow = (TextView) findViewById(R.id.about_telegram);
        TextView qqRow       = (TextView) findViewById(R.id.about_qq);
        ImageView qrView     = (ImageView) findViewById(R.id.about_qr);
        Button back      = (Button) findViewById(R.id.about_back);

        // Must follow setContentView because it finds views by id; applyTexts then fills the
        // title, body and back-button labels.
        applyLayout();

        applyTexts();
        version.setText(Localizer.getFormattedString("about.versionFmt", "Version %s", "版本 %s",
                "1.0.2"));
        // abi and hw are null-checked, but version and back are dereferenced directly, so the
        // layout must define those two ids.
        if (abi != null) {
            abi.setText(Localizer.getFormattedString("about.abiFmt", "Architecture: %s", "系统架构：%s", AppSession.joinNames(AppSession.getSupportedAbis())));
        }
        if (hw != null) {
            hw.setText(AppHelper.describeMemoryAndStorage(this));
        }

        updateInfoRows();
        // The email row opens a mailto: link; the guard would yield no link only if the address
        // were empty.
        bindInfoRow(emailRow,
                Localizer.getString("about.emailFmt", "Email: %s", "邮箱：%s"),
                "support@mail.example",
                TextUtils.isEmpty("support@mail.example") ? null : "mailto:support@mail.example");
        bindInfoRow(webRow,
                Localizer.getString("about.webFmt", "Website: %s", "网站："+"%s"),
                "https://www.player.example",
                "https://www.player.example");
        bindInfoRow(telegramRow,
                Localizer.getString("about.telegramFmt", "Telegram: %s", "Telegram："+"%s"),
                "https://t.me/example_channel",
                "https://t.me/example_channel");
        // A null href makes this row display text only; bindInfoRow adds no click listener for it.
        bindInfoRow(qqRow,
                Localizer.getString("about.qqFmt", "QQ group: %s", "QQ群："+"%s"),
                "10000000",
                null);

        // Telegram QR: a square of 128dp (at least 96dp), rendered at twice that size, minimum 256px.
        if (qrView != null) {
            if (TextUtils.isEmpty("https://t.me/example_channel")) {
                qrView.setImageBitmap(null);
                qrView.setVisibility(View.GONE);
            } else {
                int target = DimenUtil.dpToPx(this, 128);
                if (target < DimenUtil.dpToPx(this, 96)) target = DimenUtil.dpToPx(this, 96);
                android.view.ViewGroup.LayoutParams qrLp = qrView.getLayoutParams();
                // Layout params can be null before the view has a parent; the fixed square size is
                // then not applied.
                if (qrLp != null) { qrLp.width = target; qrLp.height = target; qrView.setLayoutParams(qrLp); }
                // If dpToPx gives 256 for 128dp, the view becomes 256x256 and the bitmap is
                // rendered at max(256, 512) = 512px; the 256 floor wins only when target is under
                // 128px.
                final int qrSize = Math.max(256, target * 2);
                // Runs on its own named thread so onCreate does not wait for QR rendering; the
                // task receives the view and the pixel size.
                Thread t = new Thread(
                        new BitmapLoaderTask(this, "https://t.me/example_channel", qrSize, qrView, 0),
                        "ms-tg-qr");
                t.start();
            }
        }

        back.setOnClickListener(new ActionClickListener(this, 0));
        // The back button takes initial focus so key navigation starts there.
        back.requestFocus();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only sizes are recomputed here; row contents and texts keep their values.
        applyLayout();
    }

    /**
     * Reapply all per-orientation sizes (dp→px for fonts, margins, padding,
     * panel width) and resize the root panel so it stays within the screen
     * width.
     */
    public final void applyLayout() {
        // Orientation and display metrics are refreshed first so every later dp/sp conversion uses
        // the current configuration.
        DimenUtil.applyOrientation(UiSettings.isPortrait(getResources().getConfiguration()));
        DimenUtil.refreshMetrics(this);

        View panel = findViewById(R.id.about_panel);
        if (panel != null) {
            ViewGroup.LayoutParams lp = panel.getLayoutParams();
            if (lp != null) {
                DimenUtil.updateScreenSize(this);
                int sw = DimenUtil.screenWidth;
                int margin = DimenUtil.dpToPx(this, 48);
                int maxW = DimenUtil.dpToPx(this, 560);
                int minW = DimenUtil.dpToPx(this, 320);
                // Width is clamped to [320dp, 560dp] around screen width minus 48dp. If dpToPx
                // gives 96, 1120 and 640 px, a 1920px screen yields min(1120, 1824) = 1120, an
                // 800px screen yields 704, and a 600px screen yields the 640 floor, even though
                // that is wider than 600 − 96.
                int desired = Math.min(maxW, Math.max(sw - margin, minW));
                lp.width = desired;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                panel.setLayoutParams(lp);
            }
        }

        TextView title = (TextView) findViewById(R.id.about_title_text);
        DimenUtil.setTextSp(title, 20);
        DimenUtil.setPaddingDp(title, 22, 16, 22, 16);

        // The scroll container is the parent of about_body_text.
        TextView body = (TextView) findViewById(R.id.about_body_text);
        if (body != null && body.getParent() instanceof View) {
            // Padding goes on the body's scroll container, not the text itself, so the scrolled
            // area keeps its inset.
            DimenUtil.setPaddingDp((View) body.getParent(), 22, 14, 22, 20);
        }
        DimenUtil.setTextSp(body, 15);

        TextView version = (TextView) findViewById(R.id.about_version);
        DimenUtil.setMarginsDp(version, 0, 16, 0);
        DimenUtil.setTextSp(version, 15);
        TextView abi = (TextView) findViewById(R.id.about_abi);
        if (abi != null) { DimenUtil.setMarginsDp(abi, 0, 6, 0); DimenUtil.setTextSp(abi, 15); }
        TextView hw = (TextView) findViewById(R.id.about_hw);
        if (hw != null) { DimenUtil.setMarginsDp(hw, 0, 6, 0); DimenUtil.setTextSp(hw, 15); }
        TextView ip = (TextView) findViewById(R.id.about_ip);
        if (ip != null) { DimenUtil.setMarginsDp(ip, 0, 6, 0); DimenUtil.setTextSp(ip, 15); }
        TextView geo = (TextView) findViewById(R.id.about_geo);
        if (geo != null) { DimenUtil.setMarginsDp(geo, 0, 6, 0); DimenUtil.setTextSp(geo, 15); }

        TextView emailRow    = (TextView) findViewById(R.id.about_email);
        TextView webRow      = (TextView) findViewById(R.id.about_web);
        TextView telegramRow = (TextView) findViewById(R.id.about_telegram);
        TextView qqRow       = (TextView) findViewById(R.id.about_qq);
        DimenUtil.setTextSp(emailRow, 16);
        DimenUtil.setTextSp(webRow, 16);
        DimenUtil.setTextSp(telegramRow, 16);
        DimenUtil.setTextSp(qqRow, 16);
        DimenUtil.setMarginsDp(webRow,      0, 8, 0);
        DimenUtil.setMarginsDp(telegramRow, 0, 8, 0);
        DimenUtil.setMarginsDp(qqRow,       0, 8, 0);
        if (emailRow != null && emailRow.getParent() instanceof View) {
            // The 12dp margin is applied two levels above the email row, on the container that
            // groups the contact rows.
            DimenUtil.setMarginsDp((View) emailRow.getParent().getParent(), 0, 12, 0);
        }
        ImageView qrView = (ImageView) findViewById(R.id.about_qr);
        if (qrView != null) {
            DimenUtil.setMarginsDp(qrView, 12, 0, 0);
            DimenUtil.setPaddingDp(qrView, 6, 6, 6, 6);
        }

        Button back = (Button) findViewById(R.id.about_back);
        DimenUtil.setMarginsDp(back, 0, 20, 0);
        DimenUtil.applyButtonStyle(back);
    }

    @Override
    public final void onResume() {
        super.onResume();
        applyLayout();
        applyTexts();
        // Refreshes language-dependent strings and GeoLocator results that may have changed while
        // the screen was in the background.
        updateInfoRows();
    }

    /**
     * Paint the external-IP / geolocation result held by
     * {@link GeoLocator} into the two dedicated rows.
     */
    public final void updateInfoRows() {
        TextView ip  = (TextView) findViewById(R.id.about_ip);
        String ipFmt = Localizer.getString("about.ipFmt", "IP: %s", "IP信息：%s");
        // Static GeoLocator fields are read right after ensureLoaded; a null ip or geo becomes "",
        // which hides that row until a later resume finds a value.
        GeoLocator.ensureLoaded();
        bindInfoRow(ip, ipFmt, GeoLocator.ip == null ? "" : GeoLocator.ip, null);
        TextView geo = (TextView) findViewById(R.id.about_geo);
        String geoFmt = Localizer.getString("about.geoFmt", "Location: %s", "位置：%s");
        GeoLocator.ensureLoaded();
        bindInfoRow(geo, geoFmt, GeoLocator.geo != null ? GeoLocator.geo : "", null);
    }

    /**
     * Paint a "{label}: {value}" line into {@code row}. When {@code value}
     * is blank the row is hidden. When {@code overrideHref} is non-empty,
     * the row turns into a focusable link that opens it on click.
     */
    public final void bindInfoRow(TextView row, String labelFmt, final String value, final String overrideHref) {
        // A missing row is skipped. labelFmt is passed to String.format with a single value, so
        // "Location: %s" with "Berlin" becomes "Location: Berlin".
        if (row == null) return;
        if (TextUtils.isEmpty(value)) {
            row.setVisibility(View.GONE);
            return;
        }
        row.setVisibility(View.VISIBLE);
        row.setText(String.format(labelFmt, value));
        // With a null or empty href the row's existing focusability and click listener are left
        // unchanged.
        if (overrideHref != null && overrideHref.length() > 0) {
            row.setFocusable(true);
            row.setOnClickListener(new ClickActionListener(this, overrideHref, 0));
        }
    }

    /**
     * Each string has a key plus English and Chinese fallbacks passed to Localizer. Null checks
     * let layouts without these views still load.
     */
    public final void applyTexts() {
        TextView title = (TextView) findViewById(R.id.about_title_text);
        TextView body  = (TextView) findViewById(R.id.about_body_text);
        Button back    = (Button) findViewById(R.id.about_back);
        if (title != null) title.setText(Localizer.getString("about.title", "About us", "关于我们"));
        if (body != null) body.setText(Localizer.getString("about.body",
                "MS Player is a client for self-hosted msServer platforms.\n\n"
                        + "Hotels and regional operators deploy their own infrastructure. "
                        + "We provide the software platform, licensing, and deployment support.",
                "MS 播放器是自建 msServer 平台的客户端。\n\n"
                        + "酒店与区域运营商自行部署基础设施。我们提供软件平台、授权与部署支持。"));
        if (back != null) back.setText(Localizer.getString("about.back", "Back", "返回"));
    }
}
