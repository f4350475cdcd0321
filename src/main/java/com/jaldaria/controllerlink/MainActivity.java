package com.jaldaria.controllerlink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The launcher: the connection guide, the S10 screen and the update entry. */
public final class MainActivity extends Activity {
    private AppUpdates updates;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this); scroll.setBackground(GlassUi.canvas(this));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(18), dp(24), dp(20)); scroll.addView(root); setContentView(scroll);
        TextView title = new TextView(this); title.setText(getString(R.string.app_name)); title.setTextSize(25); title.setTextColor(GlassUi.INK);
        add(root, title);
        Button guide = button("连接向导", false); guide.setOnClickListener(v -> ConnectionGuide.open(this, true)); add(root, guide);
        Button update = button("检查更新", false); add(root, update);
        updates = new AppUpdates(this, update);
        ConnectionGuide.offerOnFirstLaunch(this);
    }

    void openS10() { startActivity(new Intent(this, S10Activity.class)); }

    @Override protected void onStart() { super.onStart(); updates.start(); }

    @Override protected void onStop() { updates.stop(); super.onStop(); }

    @Override protected void onDestroy() { updates.close(); super.onDestroy(); }

    private int dp(float v) { return GlassUi.dp(this, v); }
    private Button button(String s, boolean primary) { Button b = new Button(this); b.setText(s); b.setAllCaps(false); b.setTextSize(15); b.setTextColor(primary ? -1 : GlassUi.INK); b.setBackground(GlassUi.button(this, primary)); b.setMinHeight(dp(48)); GlassUi.press(b); return b; }
    private void add(LinearLayout p, android.view.View v) { LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); l.topMargin = dp(12); p.addView(v, l); }
}
