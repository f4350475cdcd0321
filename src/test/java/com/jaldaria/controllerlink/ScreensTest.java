/*
 * View-tree helpers, also used by the other screen tests, plus checks that MainActivity settings
 * survive a newly built activity and that the launcher opens S10Activity. texts and find both walk
 * the tree depth-first in child order. find returns the first TextView whose text or hint equals
 * the string, or null.
 */
package com.jaldaria.controllerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  /**
   * Collects every TextView's text in depth-first order, hidden views included, so callers can
   * test for a label with contains.
   */
  static List<String> texts(View view) {
    List<String> out = new ArrayList<>();
    if (view instanceof TextView) out.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        out.addAll(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return out;
  }

  static View find(View view, String text) {
    // Matching the hint as well finds empty inputs by their placeholder; String.valueOf turns a
    // null hint into the text "null", so a missing hint simply fails to match.
    if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
        || text.equals(String.valueOf(((TextView) view).getHint())))) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test public void settingsSurviveARestartAndChangeTheSummary() {
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    View root = home.getWindow().getDecorView();
    ((TextView) find(root, "目标 IP")).setText("10.0.0.999");
    find(root, "保存设置").performClick();
    assertTrue(texts(root).contains("互联网：未就绪  ·  机器狗：系统路由"));
    ((TextView) find(root, "目标 IP")).setText(" 192.168.10.2 ");
    ((TextView) find(root, "机器狗接口（留空为系统路由）")).setText("eth9");
    find(root, "保存设置").performClick();
    assertTrue(texts(root).contains("互联网：未就绪  ·  机器狗：未就绪"));
    // A second, newly built MainActivity must read back the values stored by the last save.
    View again = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    assertEquals("192.168.10.2", ((TextView) find(again, "目标 IP")).getText().toString());
    assertEquals("eth9", ((TextView) find(again, "机器狗接口（留空为系统路由）")).getText().toString());
  }

  @Test public void launcherOpensTheS10Screen() {
    ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
    assertTrue(texts(home.get().getWindow().getDecorView()).contains("手柄连接"));
    home.get().openS10();
    Intent next = Shadows.shadowOf(home.get()).getNextStartedActivity();
    assertEquals(S10Activity.class.getName(), next.getComponent().getClassName());
    S10Activity s10 = Robolectric.buildActivity(S10Activity.class, next).setup().get();
    assertTrue(texts(s10.getWindow().getDecorView()).contains("S10 网络连接"));
    // Pins generated resource IDs and the color's ARGB value, so reordered resources or a changed
    // color fail here.
    assertEquals(0x7f050002, R.string.s10_guide_recheck);
    assertEquals(0x7f010000, R.color.robot_cloud_icon_background);
    assertEquals(0xFF0B4F8A, s10.getColor(R.color.robot_cloud_icon_background));
  }
}
