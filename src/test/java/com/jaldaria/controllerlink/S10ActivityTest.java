package com.jaldaria.controllerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class S10ActivityTest {
  private static void until(S10Activity s10, String text) throws Exception {
    for (int i = 0; i < 200 && !ScreensTest.texts(s10.getWindow().getDecorView()).contains(text); i++) {
      ShadowLooper.idleMainLooper(); Thread.sleep(20);
    }
    assertTrue(text, ScreensTest.texts(s10.getWindow().getDecorView()).contains(text));
  }

  @Test public void failedProbeForgetsTheRobotAndARecheckIdentifiesIt() throws Exception {
    S10Activity s10 = Robolectric.buildActivity(S10Activity.class).setup().get();
    until(s10, "S10 · 尚未确认机器人");
    List<String> actions = new ArrayList<>();
    s10.testCaller = request -> {
      String action = request.getString("action");
      synchronized (actions) { actions.add(action); }
      JSONObject result = new JSONObject().put("serial", "S10-77");
      if (action.equals("check")) result.put("network", new JSONObject().put("reachable", true).put("latency_ms", 42));
      return new JSONObject().put("ok", true).put("host_fingerprint", "fp").put("result", result);
    };
    View recheck = ScreensTest.find(s10.getWindow().getDecorView(), "重新检测");
    recheck.performClick();
    until(s10, "S10  ·  S10-77");
    until(s10, "网络正常 · 42 ms");
    synchronized (actions) { assertEquals(List.of("probe", "check"), actions.subList(0, 2)); }
  }
}
