/*
 * Builds the launcher screen in code and drives the link service from it. A local AndroidPlatform
 * exists only between onStart and onStop and feeds the routing summary line. LinkService's
 * published status drives the connect button, the link line and the access-code dialog. Saving
 * validates the target IP, derives the WAN and LAN modes from the fields, persists them and
 * rebuilds the local platform. When a link runs, it also sends APPLY so the service restarts on
 * the new settings. The connect button toggles on the last published state: running sends STOP,
 * anything else starts the service.
 */
package com.jaldaria.controllerlink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** The launcher: the connection guide, the S10 screen, routing settings and the update entry. */
public final class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AppUpdates updates;
    private ConfigStore store;
    /**
     * The route button and the save handler edit this same object, so an unsaved lanMode of
     * "route" stays here until save.
     */
    private ConfigStore.Config config;
    private AndroidPlatform platform;
    private TextView summary, probe, link;
    private Button connect;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this); scroll.setBackground(GlassUi.canvas(this));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(18), dp(24), dp(20)); scroll.addView(root); setContentView(scroll);
        TextView title = new TextView(this); title.setText(getString(R.string.app_name)); title.setTextSize(25); title.setTextColor(GlassUi.INK);
        add(root, title);
        Button guide = button("连接向导", false); guide.setOnClickListener(v -> ConnectionGuide.open(this, true)); add(root, guide);
        store = new ConfigStore(this); config = store.load();
        link = text("平台未连接"); add(root, link);
        connect = button("连接平台", true); add(root, connect);
        connect.setOnClickListener(v -> {
            // The toggle relies on LinkService.last, so any state other than "running", an error
            // included, starts a fresh link.
            if ("running".equals(LinkService.last().optString("state"))) startService(new Intent(this, LinkService.class).setAction(LinkService.STOP));
            else startLink();
        });
        summary = text(""); add(root, summary);
        probe = text("正在检测平台网络"); add(root, probe);
        // A wrong device clock sends the user to the date settings; otherwise a tap repeats the
        // network probe.
        probe.setOnClickListener(v -> { if (NetworkProbe.clockNeedsCorrection()) startActivity(new Intent(Settings.ACTION_DATE_SETTINGS)); else checkNetwork(); });
        EditText target = new EditText(this); target.setHint("目标 IP"); target.setText(config.targetIp); add(root, target);
        EditText wan = new EditText(this); wan.setHint("互联网接口（留空为自动）"); wan.setText(config.wanInterface); add(root, wan);
        EditText lan = new EditText(this); lan.setHint("机器狗接口（留空为系统路由）"); lan.setText(config.lanInterface); add(root, lan);
        Button byRoute = button("机器狗按目标路由", false); add(root, byRoute);
        // Only the in-memory mode changes here. It takes effect on save, and save keeps "route"
        // only while the LAN field stays empty.
        byRoute.setOnClickListener(v -> { lan.setText(""); config.lanMode = "route"; });
        Button save = button("保存设置", true); add(root, save);
        save.setOnClickListener(v -> {
            String ip = target.getText().toString().trim();
            // An empty field is kept as "" without validation. A non-empty one is stored in its
            // canonical form, and a bad one stops the save with a toast.
            try { if (!ip.isEmpty()) ip = ConfigStore.canonicalIp(ip); }
            catch (Exception e) { Toast.makeText(this, "目标 IP 格式不正确", Toast.LENGTH_SHORT).show(); return; }
            config.targetIp = ip;
            config.wanInterface = wan.getText().toString().trim();
            // For example, a WAN field of "wlan0" gives mode "interface" and an empty one gives
            // "auto".
            config.wanMode = config.wanInterface.isEmpty() ? "auto" : "interface";
            config.lanInterface = lan.getText().toString().trim();
            // A typed LAN name wins. With the field empty, "route" survives from the route button
            // and any other mode falls back to "system", so an earlier "interface" whose name was
            // cleared becomes "system".
            if (!config.lanInterface.isEmpty()) config.lanMode = "interface";
            else if (!"route".equals(config.lanMode)) config.lanMode = "system";
            // restartPlatform rebuilds the local platform so the summary line follows the saved
            // settings.
            store.save(config); restartPlatform();
            // APPLY goes only to a running link; a stopped link reads the saved settings on its
            // next connect.
            if ("running".equals(LinkService.last().optString("state"))) startService(new Intent(this, LinkService.class).setAction(LinkService.APPLY));
        });
        Button update = button("检查更新", false); add(root, update);
        updates = new AppUpdates(this, update);
        ConnectionGuide.offerOnFirstLaunch(this);
    }

    void openS10() { startActivity(new Intent(this, S10Activity.class)); }

    private void restartPlatform() {
        if (platform != null) platform.close();
        // The platform's change callback posts to main so that the summary TextView is updated on
        // the UI thread.
        platform = new AndroidPlatform(this, config, () -> main.post(this::showSummary));
        platform.start(); showSummary();
    }

    private void showSummary() { if (platform != null) summary.setText(platform.summary()); }

    private void checkNetwork() {
        probe.setText("正在检测平台网络");
        // The URL is read on the main thread before the probe thread starts, and the result is
        // posted back to main for the TextView.
        String url = config.controlUrl;
        new Thread(() -> { String line = NetworkProbe.check(this, NetworkProbe.wifi(this), url); main.post(() -> probe.setText(line)); }).start();
    }

    /** Shows the link's status; a missing or rejected access code asks for one and connects again. */
    private void showLink(JSONObject status) {
        String state = status.optString("state"), code = status.optString("error");
        boolean running = "running".equals(state);
        connect.setText(running ? "断开连接" : "连接平台");
        // A running status that carries an error shows the error text instead, such as a
        // completion failure reported by the service's poll.
        if (running && code.isEmpty()) link.setText("平台已连接 · " + status.optString("tunnel_ip") + " · " + getString(R.string.active_connections, status.optInt("active_connections")));
        else if (!code.isEmpty()) link.setText(PlatformEnrollment.message(code));
        else link.setText("平台未连接");
        // The dialog opens only when no link runs, so an error carried by a running status never
        // asks for a code.
        if (!running && ("ENROLLMENT_KEY_REQUIRED".equals(code) || PlatformEnrollment.invalidKey(code))) askCode(PlatformEnrollment.message(code));
    }

    private void startLink() { link.setText("正在连接平台"); startForegroundService(new Intent(this, LinkService.class)); }

    private void askCode(String message) {
        // setSaveEnabled(false) keeps the typed code out of saved instance state.
        EditText code = new EditText(this); code.setSingleLine(); code.setHint("8 位接入码"); code.setSaveEnabled(false);
        code.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        // Both buttons get null listeners here. The positive button's listener is replaced after
        // show, so a bad entry can keep the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("首次接入平台").setMessage(message).setView(code).setNegativeButton("取消", null).setPositiveButton("验证并连接", null).create();
        // FLAG_SECURE keeps the dialog out of screenshots and the recent-apps preview.
        dialog.setOnShowListener(d -> { dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); GlassUi.styleDialog(dialog); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Exactly eight digits are required; "1234567", for example, sets the field error and
            // leaves the dialog open.
            String value = code.getText().toString(); if (!value.matches("[0-9]{8}")) { code.setError("请输入 8 位数字"); return; }
            // The field is cleared before dismissal. The code is then stored with a fresh nonce
            // before the service starts and redeems it.
            code.setText(""); dialog.dismiss(); store.requestEnrollment(value); startLink(); }); });
        dialog.show();
    }

    /**
     * The watcher is set before the last status is shown, so every later status reaches showLink
     * until onStop clears it.
     */
    @Override protected void onStart() { super.onStart(); restartPlatform(); checkNetwork(); updates.start(); LinkService.watcher = this::showLink; showLink(LinkService.last()); }

    /**
     * Closing here keeps the local platform from outliving the visible screen; onStart builds a
     * new one.
     */
    @Override protected void onStop() { LinkService.watcher = null; updates.stop(); platform.close(); platform = null; super.onStop(); }

    @Override protected void onDestroy() { updates.close(); super.onDestroy(); }

    private TextView text(String s) { TextView v = new TextView(this); v.setText(s); v.setTextSize(14); v.setTextColor(GlassUi.MUTED); return v; }

    private int dp(float v) { return GlassUi.dp(this, v); }
    /**
     * -1 is the ARGB int for opaque white, used as the text color of primary buttons.
     */
    private Button button(String s, boolean primary) { Button b = new Button(this); b.setText(s); b.setAllCaps(false); b.setTextSize(15); b.setTextColor(primary ? -1 : GlassUi.INK); b.setBackground(GlassUi.button(this, primary)); b.setMinHeight(dp(48)); GlassUi.press(b); return b; }
    /**
     * Each added view takes the full width, its own height and a 12 dp top gap.
     */
    private void add(LinearLayout p, android.view.View v) { LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); l.topMargin = dp(12); p.addView(v, l); }
}
