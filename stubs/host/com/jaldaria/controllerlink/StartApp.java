/*
 * Start command's host part (not app code): runs the launcher activity under Robolectric and plays
 * a user's fingers from typed lines: show, tap <text>, type <hint> <text>, back, wait N.
 * It prints the visible texts of the top screen (dialogs included) and the toasts after each line.
 * As on a device: the app is a fresh install, taps and typing reach the topmost window that takes
 * touches (or one below it, beside a window that takes no focus), back goes to the topmost window
 * that takes keys, and that window has the focus.
 */
package com.jaldaria.controllerlink;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  private org.robolectric.android.controller.ServiceController<? extends android.app.Service> running;
  private int starts;
  private ActivityController<? extends Activity> focused;

  @Test public void run() throws Exception {
    com.jaldaria.stubs.StandIns.up(org.robolectric.RuntimeEnvironment.getApplication());
    // This device's user allows the app to install its updates.
    Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    // A fresh install: installed and last updated at the same moment.
    android.content.pm.PackageInfo installed = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()
        .getPackageManager()).getInternalMutablePackageInfo("com.jaldaria.controllerlink");
    installed.firstInstallTime = installed.lastUpdateTime = System.currentTimeMillis();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage("com.jaldaria.controllerlink");
    String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(launch, 0).activityInfo.name;
    stack.add(Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup());
    settle();
    int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
    try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("start.input")))) {
      for (String line; (line = in.readLine()) != null; ) {
        line = line.trim();
        System.out.println("> " + line);
        if (line.startsWith("tap ")) {
          View view = find(line.substring(4), false);
          if (view == null) System.out.println("(no control shows \"" + line.substring(4) + "\")");
          else if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
          } else view.performClick();
        } else if (line.startsWith("type ")) {
          String[] parts = line.substring(5).split(" ", 2);
          View view = find(parts[0], true);
          if (view instanceof TextView) ((TextView) view).setText(parts.length > 1 ? parts[1] : "");
          else System.out.println("(no input with hint \"" + parts[0] + "\")");
        } else if (line.equals("back")) {
          View window = topmost();
          window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
          window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (line.startsWith("wait ")) {
          long end = System.currentTimeMillis() + 1000L * Long.parseLong(line.substring(5).trim());
          while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS); Thread.sleep(50); }
        }
        settle();
        for (View root : roots()) for (String text : texts(root)) System.out.println("  " + text);
        for (android.app.Notification shown : Shadows.shadowOf(top().getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
          System.out.println("  [notification] " + shown.extras.getString(android.app.Notification.EXTRA_TITLE) + " · " + shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
        if (org.robolectric.shadows.ShadowToast.shownToastCount() > toasts) {
          toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
          System.out.println("  [toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
      }
    }
  }

  private Activity top() { return stack.get(stack.size() - 1).get(); }

  private void settle() {
    ShadowLooper.idleMainLooper();
    Intent next;
    while ((next = Shadows.shadowOf(top()).getNextStartedActivity()) != null) {
      try {
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(type, next).setup());
      } catch (Exception e) {
        // A screen of the system: the installer reads the package it is handed.
        System.out.println("(opens " + next.getAction() + " " + next.getData() + ")");
        if ("application/vnd.android.package-archive".equals(next.getType())) {
          try (java.io.InputStream in = top().getContentResolver().openInputStream(next.getData())) {
            System.out.println("(installer reads " + in.readAllBytes().length + " bytes)");
          } catch (Exception failed) { System.out.println("(installer cannot read: " + failed + ")"); }
        }
      }
    }
    // Services the app starts run as the system would run them: created once, then each start.
    if (running != null && Shadows.shadowOf(running.get()).isStoppedBySelf()) { running.destroy(); running = null; }
    Intent service;
    while ((service = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      try {
        if (running == null) running = Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service).create();
        running.withIntent(service).startCommand(0, ++starts);
      } catch (ClassNotFoundException e) { System.out.println("(starts " + service + ")"); }
      ShadowLooper.idleMainLooper();
    }
    while (stack.size() > 1 && top().isFinishing()) {
      stack.remove(stack.size() - 1).pause().stop().destroy();
      stack.get(stack.size() - 1).restart().resume();
    }
    ShadowLooper.idleMainLooper();
    // The top screen's window has the focus unless a window above it takes keys.
    ActivityController<? extends Activity> now = topmost()
        == top().getWindow().getDecorView() ? stack.get(stack.size() - 1) : null;
    if (now != focused) {
      if (focused != null && !focused.get().isDestroyed()) focused.windowFocusChanged(false);
      if (now != null) now.windowFocusChanged(true);
      focused = now;
      ShadowLooper.idleMainLooper();
    }
  }

  /** The topmost shown window that takes keys. */
  private View topmost() {
    List<View> roots = roots();
    for (int i = roots.size() - 1; i >= 0; i--) {
      if ((((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return roots.get(i);
    }
    return top().getWindow().getDecorView();
  }

  private List<View> roots() {
    // The top activity's windows (its own, its dialogs', the popups of any of them), stacked by
    // window type; a popup (a sub-window) sits just above the window it is attached to.
    java.util.Set<android.os.IBinder> tokens = new java.util.HashSet<>(List.of(top().getWindow().getAttributes().token));
    List<View> out = new ArrayList<>();
    for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
      if (root.isShown() && tokens.contains(((WindowManager.LayoutParams) root.getLayoutParams()).token)) {
        out.add(root);
        tokens.add(root.getWindowToken());
      }
    }
    List<View> windows = List.copyOf(out);
    out.sort(java.util.Comparator.comparingInt(root -> layer(root, windows)));
    return out;
  }

  private static int layer(View root, List<View> roots) {
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
    if (params.type < WindowManager.LayoutParams.FIRST_SUB_WINDOW || params.type > WindowManager.LayoutParams.LAST_SUB_WINDOW) return params.type;
    for (View parent : roots) if (parent.getWindowToken() == params.token) return layer(parent, roots);
    return params.type;
  }

  /**
   * From the topmost window that takes touches down to the first that is touch-modal, as a window
   * that takes no focus gets only the touches that land on it; a whole-text match before a partial one.
   */
  private View find(String text, boolean hint) {
    List<View> roots = roots();
    for (int i = roots.size() - 1; i >= 0; i--) {
      int flags = ((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).flags;
      if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) continue;
      for (boolean exact : new boolean[] {true, false}) {
        View found = find(roots.get(i), text, hint, exact);
        if (found != null) return found;
      }
      if ((flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0) break;
    }
    return null;
  }

  private static View find(View view, String text, boolean hint, boolean exact) {
    if (!view.isShown()) return null;
    if (view instanceof TextView) {
      CharSequence value = hint ? ((TextView) view).getHint() : ((TextView) view).getText();
      if (value != null && (exact ? value.toString().equals(text) : value.toString().contains(text))) {
        return view.getParent() instanceof android.widget.AdapterView ? view : clickable(view);
      }
    }
    if (!hint && text.equals(String.valueOf(view.getContentDescription())) && view.isClickable()) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text, hint, exact);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** A label inside a clickable row taps the row, as a finger would. */
  private static View clickable(View view) {
    for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
      if (at.isClickable()) return at;
    }
    return view;
  }

  private static List<String> texts(View view) {
    List<String> out = new ArrayList<>();
    if (!view.isShown()) return out;
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      String value = text.getText().toString();
      if (value.isEmpty() && text.getHint() != null) value = "[" + text.getHint() + "]";
      if (!value.isEmpty()) out.add(value);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
    }
    return out;
  }
}
