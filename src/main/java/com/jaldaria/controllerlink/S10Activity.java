/*
 * Walks an operator through bringing an S10 robot onto the platform: it identifies the robot,
 * checks the robot's network, lets the user pick a hotspot, and enrolls or disconnects. Every
 * action goes through request(), which builds a JSON request and runs it on one worker thread. The
 * reply is posted back to receive() on the main thread, which updates the shared fields and chains
 * follow-up calls (probe, then check, then status). While a job runs, status is polled every two
 * seconds. render() derives every label and button state from those fields, so each state change
 * ends with a render() call.
 */
package com.jaldaria.controllerlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldaria.core.bridge.Bridge;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class S10Activity extends Activity {
    /**
     * Lets the worker call something other than Bridge.s10Call: when testCaller is set, request()
     * hands it the assembled request and uses its reply as the response.
     */
    interface Caller { JSONObject call(JSONObject r) throws Exception; }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the calls one after another; together with the busy flag, at most one
     * call is in flight at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ConnectionGuide.OnlineHint onlineHint = new ConnectionGuide.OnlineHint();
    /**
     * dead is set in onDestroy and stops both request() and receive(). busy spans from request()
     * until its receive(). jobRunning mirrors the last reported job state "running". needsCode
     * starts true, so the first connect asks for an access code until a response says otherwise.
     */
    private boolean dead, busy, jobRunning, reachable, needsCode = true;
    /**
     * watchedJob is the id of the job-starting request this screen issued or last saw running.
     * fingerprint and serial stay empty until a probe succeeds, and they are sent with every
     * request as host_fingerprint and expected_serial.
     */
    private String watchedJob = "", host = "10.21.33.103", fingerprint = "", serial = "";
    /**
     * Holds the last "tunnel" object received; only its online, ip and session_id fields are read.
     */
    private JSONObject tunnel = new JSONObject();
    private TextView identity, task, networkLabel, networkDetail, platformLabel, platformHint, notice;
    private Button pill, connect, scan, check;
    private ProgressBar spinner;
    /**
     * While true, render() and connectClicked() treat the platform as not connected even if the
     * tunnel reports online.
     */
    private boolean registrationPending;
    /**
     * Because request() returns early while busy, a poll that fires during another request is
     * dropped rather than queued.
     */
    private final Runnable poll = () -> request("status", null);
    Caller testCaller;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(GlassUi.BACKGROUND);
        getWindow().setNavigationBarColor(GlassUi.BACKGROUND);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The widgets must exist before the first request, because request() writes the task text
        // and calls render().
        build();
        request("probe", null);
    }

    private int dp(float v) { return GlassUi.dp(this, v); }
    private TextView text(String s, int sp, int color, boolean bold) { TextView v = new TextView(this); v.setText(s); v.setTextSize(sp); v.setTextColor(color); if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return v; }
    private LinearLayout column() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private Button button(String s, boolean primary) { Button b = new Button(this); b.setText(s); b.setAllCaps(false); b.setTextSize(15); b.setTextColor(primary ? Color.WHITE : GlassUi.INK); b.setBackground(GlassUi.button(this, primary)); b.setMinHeight(dp(48)); b.setMinimumHeight(dp(48)); b.setPadding(dp(14), 0, dp(14), 0); GlassUi.press(b); return b; }
    private void add(LinearLayout p, View v, int top) { LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); l.topMargin = dp(top); p.addView(v, l); }
    private LinearLayout card(LinearLayout row, String title) { LinearLayout c = column(); c.setPadding(dp(20), dp(18), dp(20), dp(18)); c.setBackground(GlassUi.surface(this, GlassUi.CARD_RADIUS, true)); LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); l.setMargins(dp(6), 0, dp(6), 0); row.addView(c, l); add(c, text(title, 19, GlassUi.INK, true), 0); return c; }

    private void build() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackground(GlassUi.canvas(this));
        LinearLayout root = column(); root.setPadding(dp(24), dp(18), dp(24), dp(20)); scroll.addView(root); setContentView(scroll);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("‹ 返回", false); top.addView(back, new LinearLayout.LayoutParams(dp(88), dp(48))); back.setOnClickListener(v -> finish());
        identity = text("S10  ·  正在读取编号", 17, GlassUi.INK, true); LinearLayout.LayoutParams idParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); idParams.setMarginStart(dp(18)); top.addView(identity, idParams);
        Button wifiSettings = button("Wi-Fi 设置", false); top.addView(wifiSettings, new LinearLayout.LayoutParams(dp(110), dp(44))); wifiSettings.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));
        pill = button("未连接", false); LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)); pillParams.setMarginStart(dp(10)); top.addView(pill, pillParams); pill.setOnClickListener(v -> showTunnel());
        add(root, top, 0);
        add(root, text("S10 网络连接", 25, GlassUi.INK, true), 16);
        add(root, text("手柄保持连接机器人 Wi-Fi，由机器人直接接入平台。", 14, GlassUi.MUTED, false), 5);
        LinearLayout row = new LinearLayout(this); add(root, row, 16);
        LinearLayout left = card(row, "1  机器人网络"); networkLabel = text("正在检测 103 主机", 19, GlassUi.INK, true); add(left, networkLabel, 16); networkDetail = text("已有网络可用时，无需连接新热点。", 14, GlassUi.MUTED, false); networkDetail.setMinHeight(dp(40)); add(left, networkDetail, 8);
        LinearLayout tools = new LinearLayout(this); scan = button("选择热点", false); check = button("重新检测", false);
        tools.addView(scan, new LinearLayout.LayoutParams(0, dp(48), 1)); LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, dp(48), 1); cp.setMarginStart(dp(10)); tools.addView(check, cp); add(left, tools, 14);
        // The recheck button re-runs identification until a serial is known, and only then
        // switches to a network check.
        scan.setOnClickListener(v -> request("scan", null)); check.setOnClickListener(v -> request(serial.isEmpty() ? "probe" : "check", null));
        LinearLayout right = card(row, "2  连接平台"); platformLabel = text("等待识别机器人", 19, GlassUi.INK, true); add(right, platformLabel, 16); platformHint = text("", 14, GlassUi.MUTED, false); platformHint.setMinHeight(dp(40)); add(right, platformHint, 8);
        connect = button("连接平台", true); add(right, connect, 14); connect.setOnClickListener(v -> connectClicked());
        LinearLayout progress = new LinearLayout(this); progress.setGravity(Gravity.CENTER_VERTICAL); spinner = new ProgressBar(this); progress.addView(spinner, new LinearLayout.LayoutParams(dp(22), dp(22))); task = text("", 14, GlassUi.MUTED, false); LinearLayout.LayoutParams taskParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); taskParams.setMarginStart(dp(12)); progress.addView(task, taskParams); add(root, progress, 18);
        notice = text("配置热点时保持机器人停止任务、供电稳定。手柄始终连接机器人 Wi-Fi。", 13, GlassUi.MUTED, false); add(root, notice, 14);
        render();
    }

    private void render() {
        // Same rule as connectClicked() and onWindowFocusChanged(): a pending registration masks
        // an online tunnel.
        boolean online = tunnel.optBoolean("online") && !registrationPending;
        pill.setText(online ? "平台已连接" : "平台未连接"); pill.setTextColor(online ? GlassUi.GREEN : GlassUi.MUTED);
        connect.setText(online ? "断开连接" : registrationPending ? "继续接入" : "连接平台"); connect.setTextColor(online ? GlassUi.INK : Color.WHITE); connect.setBackground(GlassUi.button(this, !online));
        platformLabel.setText(online ? "已连接 · S10 103 主机" : serial.isEmpty() ? "等待识别机器人" : "尚未连接 · S10 103 主机"); platformLabel.setTextColor(online ? GlassUi.GREEN : GlassUi.INK);
        if (online) platformHint.setText("点右上角「平台已连接」查看隧道信息。");
        else if (busy || jobRunning) platformHint.setText("请查看下方的任务进度。");
        else if (serial.isEmpty()) platformHint.setText(R.string.s10_guide_recheck);
        else if (!reachable) platformHint.setText("请先在左侧确认机器人的网络。");
        else if (registrationPending) platformHint.setText("点「继续接入」完成平台登记。");
        else platformHint.setText("型号、编号和网络已就绪，点「连接平台」。");
        // Connect needs an identified robot and no call or job in progress. It also needs either
        // online (so it can disconnect) or reachable (so it can connect).
        connect.setEnabled(!busy && !jobRunning && !serial.isEmpty() && (online || reachable));
        scan.setEnabled(!busy && !jobRunning && !serial.isEmpty()); check.setEnabled(!busy && !jobRunning); spinner.setVisibility(busy || jobRunning ? View.VISIBLE : View.GONE);
        // Disabled buttons are dimmed by hand, so enabled state must be set before this loop.
        for (Button b : new Button[]{scan, check, connect}) b.setAlpha(b.isEnabled() ? 1f : 0.45f);
        onlineHint.update(this, pill, online);
    }

    private void request(String action, JSONObject payload) {
        if (dead || busy) return;
        // Only these three actions start long-running jobs. Each gets a fresh id made from a UUID
        // with its dashes removed, so later job replies can be matched against watchedJob.
        final boolean startsJob = action.equals("wifi_connect") || action.equals("enroll") || action.equals("disconnect");
        if (startsJob) watchedJob = UUID.randomUUID().toString().replace("-", "");
        // The id is copied into a local before the lambda because watchedJob can change on the
        // main thread while the worker runs.
        final String jobId = watchedJob; busy = true;
        // Only probe and scan have their own progress text; every other action shows the
        // status-reading text.
        task.setText(action.equals("probe") ? "正在识别机器人…" : action.equals("scan") ? "正在扫描附近热点…" : "正在读取机器人状态…"); render();
        worker.execute(() -> {
            JSONObject result;
            try {
                // The base fields are written first, so payload keys copied below replace any of
                // them with the same name. For example, wifi_connect adds ssid and wifi_password,
                // and enroll adds code.
                JSONObject request = new JSONObject().put("action", action).put("host", host).put("host_fingerprint", fingerprint).put("expected_serial", serial);
                if (payload != null) {
                    Iterator<String> keys = payload.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        request.put(key, payload.get(key));
                    }
                }
                // job_id is attached only for job-starting actions; other actions never send one.
                if (startsJob) request.put("job_id", jobId);
                if (testCaller != null) result = testCaller.call(request);
                // The call's platform is closed once it returns, which releases its network callbacks.
                else try (S10Platform platform = new S10Platform(this)) {
                    // If no S10Platform is available, the call fails with s10_wifi_required, which
                    // message() turns into a prompt to join the robot Wi-Fi.
                    if (!platform.available()) throw new IllegalStateException("s10_wifi_required");
                    result = new JSONObject(Bridge.s10Call(request.toString(), platform));
                }
            } catch (Exception | LinkageError thrown) { result = new JSONObject(); try { result.put("ok", false).put("error_code", thrown.getMessage() == null ? "s10_connection_failed" : thrown.getMessage()); } catch (Exception ignore) {} }
            // The result goes back to the main thread because receive() touches views.
            JSONObject done = result; main.post(() -> receive(action, done));
        });
    }

    private void receive(String action, JSONObject response) {
        // busy is cleared first so that the follow-up request() calls below are accepted.
        if (dead) return; busy = false;
        if (!response.optBoolean("ok")) {
            String code = response.optString("error_code"); task.setText(message(code));
            // A failed probe, or any identity, host-key or model error, forgets the robot. The
            // recheck button then runs probe again instead of check.
            if (action.equals("probe") || code.equals("s10_identity_changed") || code.equals("s10_host_key_changed") || code.equals("s10_wrong_model")) { serial = ""; fingerprint = ""; reachable = false; tunnel = new JSONObject(); identity.setText("S10 · 尚未确认机器人"); }
            // These are two separate statements. A failed status reply also clears jobRunning and
            // the tunnel, so render() shows the platform as offline.
            if (action.equals("check")) reachable = false; if (action.equals("status")) { jobRunning = false; reachable = false; tunnel = new JSONObject(); }
            // A failed job-starting action still schedules a status poll after two seconds,
            // because the job's outcome on the robot is not yet known.
            render(); if (action.equals("wifi_connect") || action.equals("enroll") || action.equals("disconnect")) main.postDelayed(poll, 2000); return;
        }
        // If result is missing, an empty object stands in, so the opt lookups below return their
        // defaults instead of throwing.
        JSONObject result = response.optJSONObject("result"); if (result == null) result = new JSONObject();
        // A successful probe stores the identity and chains straight into check. It returns before
        // any network, tunnel or job fields are read.
        if (action.equals("probe")) { fingerprint = response.optString("host_fingerprint"); serial = result.optString("serial"); identity.setText("S10  ·  " + serial); task.setText("机器人已识别"); render(); request("check", null); return; }
        JSONObject network = result.optJSONObject("network");
        if (network != null) {
            // The latency is shown only when reachable. A non-empty ssid takes priority over the
            // generic reachable or unreachable text.
            reachable = network.optBoolean("reachable"); String ssid = network.optString("ssid");
            networkLabel.setText(reachable ? "网络正常 · " + network.optInt("latency_ms") + " ms" : "暂时无法访问平台"); networkLabel.setTextColor(reachable ? GlassUi.GREEN : GlassUi.INK);
            if (!ssid.isEmpty()) networkDetail.setText("机器人热点：" + ssid); else networkDetail.setText(reachable ? "103 主机已有可用网络，可直接连接平台。" : "选择手机热点，让机器人获得上网连接。");
        }
        // Each field is replaced only when the response carries it, so replies without it keep the
        // earlier tunnel, needsCode and registrationPending values.
        JSONObject status = result.optJSONObject("tunnel"); if (status != null) tunnel = status; if (result.has("needs_code")) needsCode = result.optBoolean("needs_code"); if (result.has("registration_pending")) registrationPending = result.optBoolean("registration_pending");
        if (action.equals("scan")) { showNetworks(result.optJSONArray("networks")); task.setText("请选择机器人附近的热点"); }
        else task.setText(reachable ? "网络已就绪" : "检测完成");
        JSONObject job = result.optJSONObject("job");
        // If the job is running, its id becomes watchedJob, and the poll is removed before being
        // re-posted so only one poll is ever pending. If a watched job failed, a status reply
        // stops watching it; any other reply polls again after one second so a status reply can
        // close it. If a watched job completed, watching stops and check is chained, and the
        // method returns without rendering because request() renders. Typical flow: enroll, then
        // running, then polls every 2 s, then completed, then check, then status.
        if (job != null) { String id = job.optString("job_id"); jobRunning = "running".equals(job.optString("state")); if (jobRunning) { watchedJob = id; task.setText(phase(job.optString("phase"))); main.removeCallbacks(poll); main.postDelayed(poll, 2000); } else if (!id.isEmpty() && id.equals(watchedJob)) { if ("failed".equals(job.optString("state"))) { task.setText(message(job.optString("error_code"))); if ("status".equals(action)) watchedJob = ""; else main.postDelayed(poll, 1000); } else if ("completed".equals(job.optString("state"))) { watchedJob = ""; request("check", null); return; } } }
        // Each successful check is followed by a status request, so tunnel and job state are
        // refreshed after every network check.
        render(); if (action.equals("check")) request("status", null);
    }

    private void showNetworks(JSONArray networks) {
        // An empty or missing list only updates the task text; no dialog is shown.
        if (networks == null || networks.length() == 0) { task.setText("未发现热点，请开启手机热点后重试"); return; }
        // The names keep the array order, so which in the click callback indexes the same entry.
        String[] names = new String[networks.length()]; for (int i = 0; i < names.length; i++) names[i] = networks.optString(i);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("选择机器人附近的 Wi-Fi").setItems(names, (d, which) -> password(names[which])).setNegativeButton("取消", null).create();
        dialog.show(); GlassUi.styleDialog(dialog);
    }

    /**
     * setSaveEnabled(false) keeps typed secrets out of the saved view state. The digits variant
     * uses the numeric password input type.
     */
    private EditText input(String hint, boolean digits) { EditText e = new EditText(this); e.setSingleLine(); e.setTextSize(17); e.setHint(hint); e.setPadding(dp(20), dp(16), dp(20), dp(16)); e.setInputType(digits ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); e.setImeOptions(EditorInfo.IME_ACTION_DONE); e.setSaveEnabled(false); return e; }

    private void password(String ssid) {
        EditText password = input("Wi-Fi 密码（已保存或开放热点可留空）", false); AlertDialog dialog = new AlertDialog.Builder(this).setTitle(ssid).setMessage("机器人将连接此热点。请保持机器人停止任务、供电稳定；连接失败会尝试恢复原网络。").setView(password).setNegativeButton("取消", null).setPositiveButton("连接", null).create();
        // FLAG_SECURE keeps the dialog out of screenshots. The positive button's listener is
        // replaced after show so that confirm controls dismissal. confirm clears the field before
        // dismissing, and it sets reachable to false so connect stays disabled until a fresh
        // network result arrives. An empty password is sent as is.
        dialog.setOnShowListener(d -> { dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); GlassUi.styleDialog(dialog); Runnable confirm = () -> { try { JSONObject payload = new JSONObject().put("ssid", ssid).put("wifi_password", password.getText().toString()); password.setText(""); dialog.dismiss(); reachable = false; request("wifi_connect", payload); } catch (Exception ignore) {} }; dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> confirm.run()); password.setOnEditorActionListener((v, a, e) -> { if (a == EditorInfo.IME_ACTION_DONE) { confirm.run(); return true; } return false; }); });
        dialog.show();
    }

    private void connectClicked() {
        boolean online = tunnel.optBoolean("online") && !registrationPending;
        // Disconnecting needs a confirmation and sends a disconnect job with no payload.
        if (online) { AlertDialog dialog = new AlertDialog.Builder(this).setTitle("断开平台连接？").setMessage("保留接入身份，下次连接无需重新输入接入码。").setNegativeButton("取消", null).setPositiveButton("断开连接", (d,w) -> request("disconnect", null)).create(); dialog.show(); GlassUi.styleDialog(dialog); return; }
        // Once the robot no longer needs a code, enroll is sent without a payload.
        if (!needsCode) { request("enroll", null); return; }
        EditText code = input("8 位接入码", true); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("首次接入平台").setMessage("请输入管理员提供的 8 位接入码。验证通过后，平台客户端将安装在机器人上。").setView(code).setNegativeButton("取消", null).setPositiveButton("验证并连接", null).create();
        // Only exactly eight ASCII digits pass the check. Anything else shows an inline error and
        // keeps the dialog open, since the positive button no longer dismisses it on its own.
        dialog.setOnShowListener(d -> { dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); GlassUi.styleDialog(dialog); Runnable confirm = () -> { String value = code.getText().toString(); if (!value.matches("[0-9]{8}")) { code.setError("请输入 8 位数字"); return; } try { JSONObject payload = new JSONObject().put("code", value); code.setText(""); dialog.dismiss(); request("enroll", payload); } catch (Exception ignore) {} }; dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> confirm.run()); code.setOnEditorActionListener((v, a, e) -> { if (a == EditorInfo.IME_ACTION_DONE) { confirm.run(); return true; } return false; }); });
        dialog.show();
    }

    /**
     * Tapping the status pill dismisses the online hint. Missing tunnel fields print as empty
     * strings.
     */
    private void showTunnel() { onlineHint.dismiss(); StringBuilder message = new StringBuilder(); message.append("型号：S10\n").append("机器人编号：").append(serial.isEmpty() ? "待识别" : serial).append('\n'); message.append("接入方式：103 主机直连\n").append("隧道 IP：").append(tunnel.optString("ip", "")).append('\n').append("Session ID：").append(tunnel.optString("session_id", "")); AlertDialog dialog = new AlertDialog.Builder(this).setTitle("平台连接信息").setMessage(message.toString()).setPositiveButton("完成", null).create(); dialog.show(); GlassUi.styleDialog(dialog); }
    /**
     * Maps a job phase to progress text; both wifi_connect and connecting_wifi share one text, and
     * unknown phases get the generic connecting text.
     */
    static String phase(String value) { switch (value) { case "wifi_connect": case "connecting_wifi": return "正在连接热点并验证网络…"; case "validating_code": return "正在验证接入码…"; case "installing": return "正在安装平台客户端…"; case "registering": return "正在登记机器人信息…"; case "fetching_session": return "正在读取 Session ID…"; case "disconnect": return "正在断开平台连接…"; default: return "正在连接平台…"; } }

    /**
     * Maps an error code to user-facing text. Several codes share one message, and any unknown
     * code, including s10_connection_failed, falls to the default.
     */
    static String message(String code) {
        switch (code) {
            case "s10_wifi_required": return "请先让手柄连接 S10 的机器人 Wi-Fi，再重新检测。";
            case "s10_wrong_model": return "当前设备未确认为 S10，未执行配置。";
            case "s10_serial_required": case "s10_identity_unavailable": return "未读到机器人型号或编号，请确认 103 主机已启动。";
            case "s10_identity_changed": case "s10_host_key_changed": return "机器人身份发生变化，请退出本页后重新识别。";
            case "s10_platform_unreachable": return "103 主机无法访问平台，请连接可上网热点后重试。";
            case "s10_existing_identity_unavailable": return "已有接入身份，但服务暂不可用。请联系维护人员恢复原服务，无需新接入码。";
            case "s10_session_pending": return "平台已接入，Session ID 尚未获取；可重新连接补取，无需新接入码。";
            case "invalid_or_expired_code": case "invalid_key": case "key_revoked": return "接入码无效或已过期，请向管理员重新获取。";
            case "key_already_used": case "key_already_used_by_another_device": return "接入码已用于另一台设备，请联系管理员。";
            case "code_attempts_limited": case "rate_limited": return "验证次数过多，请稍后再试。";
            case "s10_operation_busy": return "机器人有操作正在进行，请稍后查询状态。";
            case "s10_wifi_route_failed": return "热点可访问平台，但 103 默认出口不可用。请检查机器人上网路由优先级。";
            case "s10_wifi_address_missing": return "机器人热点网卡未获得 IPv4 地址，请检查热点。";
            case "s10_wifi_access_denied": return "机器人网络服务拒绝连接热点，请联系维护人员检查 Wi-Fi 权限。";
            case "s10_wifi_failed_rollback_check": return "热点连接未完成。切换失败时会尝试回退，请确认机器人网络后重新检测。";
            case "s10_operation_interrupted": case "s10_operation_unconfirmed": return "连接中断，操作结果尚未确认。请保持连接机器人 Wi-Fi，重新检测。";
            case "s10_control_on_uplink": return "当前控制链路经过待切换网卡，已停止配置，避免断开手柄。请联系维护人员核对机器人网络。";
            case "s10_rollback_unavailable": return "机器人缺少自动回退工具，未切换热点。请联系维护人员。";
            case "s10_auth_failed": return "无法登录 103 主机，请联系维护人员核对登录配置。";
            default: return "操作未完成，请确认机器人网络后重试；已有接入信息会保留。";
        }
    }
    /**
     * The hint is refreshed when focus returns. The null check skips this if focus arrives before
     * build() has created the pill.
     */
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus && pill != null) onlineHint.update(this, pill, tunnel.optBoolean("online") && !registrationPending); }
    @Override protected void onStop() { onlineHint.dismiss(); super.onStop(); }
    /**
     * Setting dead makes any posted receive() a no-op. Clearing the handler drops pending polls,
     * and shutdown lets a running call finish while its result is ignored.
     */
    @Override public void onDestroy() { dead = true; main.removeCallbacksAndMessages(null); worker.shutdown(); super.onDestroy(); }
}
