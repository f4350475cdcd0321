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

  @Test public void launcherOpensTheS10Screen() {
    ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
    assertTrue(texts(home.get().getWindow().getDecorView()).contains("手柄连接"));
    home.get().openS10();
    Intent next = Shadows.shadowOf(home.get()).getNextStartedActivity();
    assertEquals(S10Activity.class.getName(), next.getComponent().getClassName());
    S10Activity s10 = Robolectric.buildActivity(S10Activity.class, next).setup().get();
    assertTrue(texts(s10.getWindow().getDecorView()).contains("S10 网络连接"));
    assertEquals(0x7f050002, R.string.s10_guide_recheck);
  }
}
