/*
 * Shows a dialog asking which robot model is in use, offered automatically at most once per
 * install, and a one-time popup tip under the status view once it is online. Both share one
 * private preferences file: offerOnFirstLaunch marks the guide as offered and, for installs that
 * were updated rather than fresh, also marks the tip as seen. Picking the S10 row dismisses and
 * calls home.openS10; the other row only dismisses. OnlineHint is driven by repeated update calls
 * and removes itself after seven seconds or when offline.
 */
package com.jaldaria.controllerlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/** First-launch chooser for how to prepare the robot's Wi-Fi. */
public final class ConnectionGuide extends DialogFragment {
    /**
     * Used both to show the fragment and to find an existing one, which keeps open from stacking
     * guides.
     */
    private static final String TAG = "connection-guide";
    private static final String OFFERED = "offered";
    private static final String ONLINE_TIP = "online_tip_seen";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("connection_guide", Context.MODE_PRIVATE);
    }

    static void offerOnFirstLaunch(MainActivity home) {
        SharedPreferences state = prefs(home);
        // After the first call this always returns early, whether or not the guide was shown.
        if (state.getBoolean(OFFERED, false)) return;
        boolean fresh = false;
        try {
            PackageInfo info = home.getPackageManager()
                    .getPackageInfo(home.getPackageName(), 0);
            // The install counts as fresh only when its install and last update times agree; a
            // zero time is treated as not fresh.
            fresh = info.firstInstallTime > 0
                    && info.firstInstallTime == info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException ignored) {
            // The package queried by its own activity should always exist.
        }
        // Updated installs skip both the guide and the one-time online tip.
        state.edit().putBoolean(OFFERED, true).putBoolean(ONLINE_TIP, !fresh).apply();
        // An updated install only records the flags and shows nothing.
        if (fresh) open(home, false);
    }

    static void open(MainActivity home, boolean manual) {
        // A guide already attached, for example one restored with the activity, blocks a second.
        if (home.getFragmentManager().findFragmentByTag(TAG) != null) return;
        ConnectionGuide guide = new ConnectionGuide();
        Bundle args = new Bundle();
        // The flag only changes the negative button's label.
        args.putBoolean("manual", manual);
        guide.setArguments(args);
        guide.show(home.getFragmentManager(), TAG);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast requires the hosting activity to be MainActivity.
        MainActivity home = (MainActivity) getActivity();
        ScrollView scroll = new ScrollView(home);
        LinearLayout choices = new LinearLayout(home);
        choices.setOrientation(LinearLayout.VERTICAL);
        choices.setPadding(dp(20), dp(10), dp(20), 0);
        scroll.addView(choices);
        addChoice(choices, "X30 / M20 / M20 Pro / M20S",
                "先让手柄与机器人对频，再让手柄连接手机热点或可上网的 Wi-Fi。",
                false);
        addChoice(choices, "S10",
                "手柄保持连接机器人的 Wi-Fi。机器人需要上网时，在下一页为它选择热点。",
                true);
        // The negative button has no listener, so it only dismisses.
        return new AlertDialog.Builder(home)
                .setTitle("你正在使用哪款机器人？")
                .setView(scroll)
                .setNegativeButton(getArguments() != null
                        && getArguments().getBoolean("manual") ? "关闭" : "跳过", null)
                .create();
    }

    private void addChoice(LinearLayout choices, String title, String hint, boolean s10) {
        MainActivity home = (MainActivity) getActivity();
        LinearLayout row = new LinearLayout(home);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(10), dp(12), dp(10));
        row.setBackground(GlassUi.button(home, false));
        row.setFocusable(true);
        // The row carries the spoken text, while label hides its text views from accessibility, so
        // each choice is announced once.
        row.setContentDescription(title + "。" + hint);
        LinearLayout lines = new LinearLayout(home);
        lines.setOrientation(LinearLayout.VERTICAL);
        lines.addView(label(home, title, 17, GlassUi.INK, true));
        TextView description = label(home, hint, 14, GlassUi.MUTED, false);
        description.setPadding(0, dp(3), dp(8), 0);
        lines.addView(description);
        // Zero width with weight 1 lets the text take the remaining space and keeps the chevron at
        // the end.
        row.addView(lines, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(label(home, "›", 22, GlassUi.ACCENT, false));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the S10 row gets a top margin, spacing it from the first.
        params.topMargin = s10 ? dp(8) : 0;
        choices.addView(row, params);
        row.setOnClickListener(v -> {
            // The guide closes before the S10 screen opens.
            dismiss();
            if (s10) home.openS10();
        });
    }

    @Override public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        GlassUi.styleDialog(dialog);
        // Width is at most 500 dp with 16 dp margins each side: at density 2 and 720 px wide,
        // min(1000, 656) gives 656 px.
        int width = Math.min(dp(500), getResources().getDisplayMetrics().widthPixels - dp(32));
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        return GlassUi.dp(getActivity(), value);
    }

    private static TextView label(Context c, String text, int size, int color, boolean bold) {
        TextView view = new TextView(c);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /** One-time popup hint shown below the status view once it is online. */
    static final class OnlineHint {
        /**
         * Non-null while shown, which also stops update from showing a second popup.
         */
        private PopupWindow popup;
        private View anchor;
        /**
         * A single Runnable lets dismiss remove the timed post it scheduled.
         */
        private final Runnable dismiss = this::dismiss;

        void update(Activity activity, View status, boolean online) {
            if (!online) {
                dismiss();
                return;
            }
            // update may run many times; it waits until the activity has focus and the status view
            // is laid out and visible, and stops for good once the tip is marked seen.
            if (popup != null || !activity.hasWindowFocus() || !status.isLaidOut() || !status.isShown()
                    || prefs(activity).getBoolean(ONLINE_TIP, false)) {
                return;
            }
            TextView tip = label(activity, "点此查看隧道 IP 和 Session ID",
                    13, GlassUi.INK, false);
            tip.setPadding(GlassUi.dp(activity, 12), GlassUi.dp(activity, 8),
                    GlassUi.dp(activity, 12), GlassUi.dp(activity, 8));
            tip.setBackground(GlassUi.surface(activity, 10, true));
            popup = new PopupWindow(tip, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, false);
            // The tip takes no touches, and the constructor makes it unfocusable.
            popup.setTouchable(false);
            popup.setElevation(GlassUi.dp(activity, 2));
            popup.showAsDropDown(status, 0, 0, Gravity.END);
            // Marked seen as soon as it is shown, so it never reappears even if dismissed early.
            prefs(activity).edit().putBoolean(ONLINE_TIP, true).apply();
            status.announceForAccessibility(tip.getText());
            anchor = status;
            // Closes after 7 seconds through the anchor's handler; dismiss removes this post if it
            // runs sooner.
            status.postDelayed(dismiss, 7000);
        }

        void dismiss() {
            if (popup == null) return;
            // anchor is always set whenever popup is non-null.
            anchor.removeCallbacks(dismiss);
            popup.dismiss();
            popup = null;
            anchor = null;
        }
    }
}
