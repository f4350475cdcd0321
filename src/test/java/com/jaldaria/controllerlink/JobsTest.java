/*
 * Runs whole user jobs on Robolectric after StandIns.up prepares the app: linking from the
 * launcher through the access-code dialog, the S10 screen, and the update download. until does the
 * system's work: it delivers every started-service intent to one LinkService controller and
 * destroys the service once it stops itself. It also idles the main looper, and it repeats until a
 * condition holds or 20 seconds pass. Views are found and read through ScreensTest.find and texts.
 */
package com.jaldaria.controllerlink;

import static com.jaldaria.controllerlink.ScreensTest.find;
import static com.jaldaria.controllerlink.ScreensTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.jaldaria.stubs.StandIns;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Each job run from its screen against the stand-ins of stubs/, as the start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<? extends Service> service;

  @Before public void standIns() throws Exception { StandIns.up(app); }

  /** Runs the app's clock and the services it starts, as the system does, until done. */
  private void until(BooleanSupplier done) throws Exception {
    // The deadline uses wall-clock time because the worker and probe threads run for real.
    long end = System.currentTimeMillis() + 20_000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // A service that called stopSelf is destroyed here, so the next started intent builds a new
      // one, as after a real stop.
      if (service != null && Shadows.shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
      Intent next;
      while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
        // Only the first intent creates the service; later ones reach the same instance through
        // startCommand.
        if (service == null) service = Robolectric.buildService(LinkService.class, next).create();
        service.withIntent(next).startCommand(0, 1);
      }
      // Idling the looper for 50 ms runs posted statuses and other main-thread work, and the short
      // sleep lets the worker thread progress between rounds.
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
      Thread.sleep(20);
    }
  }

  private static View dialog() { return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(); }

  private void enterCode(String code) {
    ((TextView) find(dialog(), "8 位接入码")).setText(code);
    // The click runs the listener that MainActivity sets on show, which validates the code.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  @Test public void linkAsksForACodeLinksWithTheRightOneAndReconnectsWithoutOne() throws Exception {
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    View root = home.getWindow().getDecorView();
    // The probe's result line must appear before the connect tap.
    until(() -> texts(root).stream().anyMatch(line -> line.startsWith("网络正常 · ")));
    find(root, "连接平台").performClick();
    until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertTrue(texts(dialog()).contains(PlatformEnrollment.message("ENROLLMENT_KEY_REQUIRED")));
    enterCode("1234567");
    // Seven digits fail the eight-digit check, so the dialog stays open and the field shows its
    // error.
    assertEquals("请输入 8 位数字", ((TextView) find(dialog(), "8 位接入码")).getError().toString());
    enterCode("11112222");
    // The rejection of a wrong code reaches the link line. As an invalid key, it also opens a new
    // dialog for the next try.
    until(() -> texts(root).contains(PlatformEnrollment.message("ENROLLMENT_CODE_INVALID")));
    enterCode("83316049");
    // The disconnect label on the connect button means the service published a running state.
    until(() -> texts(root).contains("断开连接"));
    File state = new File(app.getFilesDir(), "node-state.json");
    assertTrue(EnrollmentIdentity.hasRegisteredNode(state, "https://enroll.platform.example"));
    // A poll completes the enrollment once the engine reports a node key, and after that nothing
    // is pending.
    until(() -> !new ConfigStore(app).enrollmentPending());
    String shown = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).extras.getCharSequence("android.text").toString();
    // The poll's notification shows an empty target endpoint and one active connection, under the
    // same id that the start notification used.
    assertEquals("目标地址：  ·  活动连接：1", shown);
    find(root, "断开连接").performClick();
    until(() -> texts(root).contains("平台未连接"));
    // The second connect needs no code, because the saved node state is now registered.
    find(root, "连接平台").performClick();
    until(() -> texts(root).contains("断开连接"));
    // After completion, the stored token and nonce are gone as well.
    assertThrows(IllegalStateException.class, () -> new ConfigStore(app).enrollmentCredentials());
  }

  @Test public void s10IdentifiesTheRobotAndListsItsHotspots() throws Exception {
    S10Activity s10 = Robolectric.buildActivity(S10Activity.class).setup().get();
    View root = s10.getWindow().getDecorView();
    // The hotspot button must be enabled before it is tapped.
    until(() -> texts(root).contains("S10  ·  S10-2409-0173") && texts(root).contains("暂时无法访问平台") && find(root, "选择热点").isEnabled());
    find(root, "选择热点").performClick();
    until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("Field-Hotspot", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
    // Each robot call released the network callbacks its platform registered.
    assertTrue(Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
  }

  @Test public void updateIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
    // Allowing package installs lets the update flow reach its install step.
    Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    View entry = find(home.getWindow().getDecorView(), "检查更新");
    until(() -> entry.getVisibility() == View.VISIBLE);
    entry.performClick();
    until(() -> texts(dialog()).contains("安装包已验证，可以覆盖安装。"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent install = Shadows.shadowOf(home).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // Reading the installer intent's URI back must give exactly the bytes of rna.apk.
    try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(Files.readAllBytes(Paths.get("target/stand-ins/rna.apk")), in.readAllBytes());
    }
    File other = new File(UpdatePackage.directory(app), "other.apk");
    Files.copy(Paths.get("target/stand-ins/other-signer.apk"), other.toPath());
    // An APK from another signer is refused with a signature-mismatch message.
    UpdatePackage.UpdateError refused = assertThrows(UpdatePackage.UpdateError.class, () -> UpdatePackage.verify(app, other, 30));
    assertEquals("安装包签名不匹配", refused.getMessage());
    assertFalse(other.delete() && other.exists());
  }
}
