/*
 * Lets the user enter a server address, prefilling the field with any config_url stored in the
 * ms_cfg preferences. onCreate builds the localized layout and attaches listeners that are handed
 * this activity and an integer selector. submitUrl reads the field and runs checkUrl. It either
 * shows the returned message in errorView, or saves the address and brings PlayerActivity forward
 * with a reboot extra before finishing. checkUrl is static and keeps no state.
 */
package com.galnotor.live.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.core.AppSession;
import app.plugin.DimenUtil;
import app.settings.EditorActionHandler;
import app.settings.SetupClickListener;
import com.galnotor.live.UiSettings;
import com.tencent.wemeet.tv.R;
import locale.Localizer;

/**
 * Server-address screen, opened when there is no server and no channels (and from settings). A
 * good address is saved as config_url and the player boots again with it.
 */
public final class SetupActivity extends Activity {
    /**
     * Both fields are assigned in onCreate, and submitUrl dereferences them, so it must not run
     * before onCreate.
     */
    public EditText urlInput;
    public TextView errorView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        DimenUtil.scaleView(findViewById(android.R.id.content));
        urlInput = (EditText) findViewById(R.id.setup_url);
        errorView = (TextView) findViewById(R.id.setup_error);
        TextView submit = (TextView) findViewById(R.id.setup_submit);
        TextView about = (TextView) findViewById(R.id.setup_about);
        ((TextView) findViewById(R.id.setup_title)).setText(
                Localizer.getString("emptyHome.setHost", "Set API HOST", "设置服务器 API HOST"));
        ((TextView) findViewById(R.id.setup_label)).setText(
                Localizer.getString("setup.urlLabel", "Server domain", "服务器域名"));
        urlInput.setHint("http://example.com:8080");
        String saved = getSharedPreferences("ms_cfg", MODE_PRIVATE).getString("config_url", "");
        if (!TextUtils.isEmpty(saved)) {
            urlInput.setText(saved);
            // Places the cursor after the stored text so further typing appends to it.
            urlInput.setSelection(urlInput.getText().length());
        }
        submit.setText(Localizer.getString("common.save", "Save", "保存"));
        about.setText(Localizer.getString("settings.about", "About", "关于"));
        urlInput.setOnEditorActionListener(new EditorActionHandler(this, 1));
        submit.setOnClickListener(new SetupClickListener(this, 0));
        about.setOnClickListener(new SetupClickListener(this, 1));
        urlInput.requestFocus();
    }

    /**
     * Refuses an empty or malformed address with its message; saves a good one and restarts the
     * player's boot.
     */
    public final void submitUrl() {
        // Null text becomes an empty string, and trimming makes all-space input empty too, so both
        // get checkUrl's empty-address message.
        String url = urlInput.getText() != null ? urlInput.getText().toString().trim() : "";
        String error = checkUrl(url);
        if (error != null) {
            errorView.setText(error);
            errorView.setVisibility(View.VISIBLE);
            urlInput.requestFocus();
            return;
        }
        // Hides any message left from an earlier failed attempt.
        errorView.setVisibility(View.GONE);
        UiSettings.saveConfigUrl(this, url);
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("reboot", true);
        // With these flags, an existing PlayerActivity in the task is reused instead of stacked
        // again, and activities above it are cleared.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Null when the address is usable: http(s)://host[:port][/path] or host[:port][/path]. Any
     * other scheme, a blank host, a bad character in the host or a port outside 1..65535 is
     * refused.
     */
    public static String checkUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return Localizer.getString("setup.errorEmpty", "Enter your server address.", "请输入服务器地址。");
        }
        String bad = Localizer.getString("setup.errorInvalid", "Invalid server address.", "服务器地址无效。");
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            String s = url.substring(0, scheme);
            if (!"http".equalsIgnoreCase(s) && !"https".equalsIgnoreCase(s)) return bad;
        }
        String host = AppSession.normalizeHost(url);
        // The host must start and end with a letter or digit, so "a.b-c:8080" and "a" match while
        // "-a.com" or "a.com." do not.
        if (!host.matches("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?(:\\d{1,5})?")) return bad;
        int colon = host.indexOf(':');
        if (colon > 0) {
            // The regex guarantees one to five digits after the colon, so parsing cannot fail, yet
            // "0" and "99999" still fall outside the range.
            int port = Integer.parseInt(host.substring(colon + 1));
            if (port < 1 || port > 65535) return bad;
        }
        return null;
    }
}
