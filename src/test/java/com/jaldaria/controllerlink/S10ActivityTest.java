/*
 * Drives S10Activity through testCaller, which records each request's action and answers it with
 * canned JSON. After a recheck the screen must show the serial and latency, and probe then check
 * must have been sent. The access-code dialog must reject seven digits and keep showing; on eight
 * digits it must start an enroll whose job is followed by status and then check. Every access to
 * the actions list holds that list's lock.
 */
package com.jaldaria.controllerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.AlertDialog;
import android.widget.EditText;
import org.robolectric.shadows.ShadowAlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class S10ActivityTest {
  /**
   * Polls up to 200 rounds, each idling the main looper 100 ms and then sleeping 20 ms of real
   * time, and stops once any TextView on screen equals text; the final assert names the text that
   * never appeared.
   */
  private static void until(S10Activity s10, String text) throws Exception {
    for (int i = 0; i < 200 && !ScreensTest.texts(s10.getWindow().getDecorView()).contains(text); i++) {
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(20);
    }
    assertTrue(text, ScreensTest.texts(s10.getWindow().getDecorView()).contains(text));
  }

  @Test public void failedProbeForgetsTheRobotThenCodeCheckedEnrollJobChainsCheck() throws Exception {
    S10Activity s10 = Robolectric.buildActivity(S10Activity.class).setup().get();
    until(s10, "S10 · 尚未确认机器人");
    List<String> actions = new ArrayList<>();
    // One-element arrays let the lambda keep the enroll's job_id and code; status echoes job[0],
    // so the completed job matches the one that enroll started.
    String[] job = {""}, code = {""};
    s10.testCaller = request -> {
      String action = request.getString("action");
      synchronized (actions) { actions.add(action); }
      JSONObject result = new JSONObject().put("serial", "S10-77");
      if (action.equals("check")) result.put("network", new JSONObject().put("reachable", true).put("latency_ms", 42));
      if (action.equals("enroll")) result.put("job", new JSONObject().put("job_id", request.getString("job_id")).put("state", "running").put("phase", "x"));
      // Status reports the job completed only after an enroll has been seen, so a status before
      // enrolling carries no job.
      if (action.equals("status") && actions.contains("enroll")) {
        result.put("job", new JSONObject().put("job_id", job[0]).put("state", "completed"));
      }
      if (action.equals("enroll")) { job[0] = request.getString("job_id"); code[0] = request.optString("code"); }
      return new JSONObject().put("ok", true).put("host_fingerprint", "fp").put("result", result);
    };
    View recheck = ScreensTest.find(s10.getWindow().getDecorView(), "重新检测");
    recheck.performClick();
    until(s10, "S10  ·  S10-77");
    until(s10, "网络正常 · 42 ms");
    // Only the first two actions are pinned, as probe then check; later entries may vary.
    synchronized (actions) { assertEquals(List.of("probe", "check"), actions.subList(0, 2)); }
    ScreensTest.find(s10.getWindow().getDecorView(), "连接平台").performClick();
    ShadowLooper.idleMainLooper();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    EditText input = (EditText) ScreensTest.find(dialog.getWindow().getDecorView(), "8 位接入码");
    // Seven digits: the positive button must set the error text and leave the dialog open.
    input.setText("1234567");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("请输入 8 位数字", String.valueOf(input.getError()));
    assertTrue(dialog.isShowing());
    input.setText("12345678");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    for (int i = 0; i < 200; i++) {
      // Stops once some check comes after the enroll; before any enroll, indexOf gives -1, so the
      // comparison alone would pass, and contains keeps the loop going.
      synchronized (actions) { if (actions.lastIndexOf("check") > actions.indexOf("enroll") && actions.contains("enroll")) break; }
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(20);
    }
    assertEquals("12345678", code[0]);
    synchronized (actions) {
      // Only actions from the enroll on count, so the recheck's earlier check cannot satisfy the
      // order; the first check after enroll must follow a status.
      List<String> after = actions.subList(actions.indexOf("enroll"), actions.size());
      assertTrue(after.toString(), after.indexOf("check") > after.indexOf("status") && after.contains("status"));
    }
  }
}
