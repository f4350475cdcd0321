/*
 * Robolectric tests of NetworkProbe's verdict on a key endpoint that returns no usable public key,
 * and of MainActivity's prompt when the device clock reads too early. The first test calls
 * StandIns.up before the local TLS server starts. It stops the server in finally, so a failed
 * assertion still frees the port.
 */
package com.jaldaria.controllerlink;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.jaldaria.stubs.StandIns;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ProbeRulesTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test public void aKeyReplyWithoutPublicKeyIsABadResponse() throws Exception {
    StandIns.up(app);
    // Port 0 lets the OS pick a free loopback port, which the URL below reads back through
    // getAddress; 4 is the listen backlog.
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 4);
    server.setHttpsConfigurator(new HttpsConfigurator(StandIns.serverTls()));
    server.createContext("/key", exchange -> {
      // A 200 reply whose publicKey is empty, so the probe must judge the body and not just the
      // status to give the bad-response retry text.
      byte[] body = "{\"publicKey\":\"\"}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.start();
    try {
      String url = "https://enroll.platform.example:" + server.getAddress().getPort() + "/";
      assertEquals("网络响应异常 · 点击重试", NetworkProbe.check(app, NetworkProbe.wifi(app), url));
    } finally { server.stop(0); }
  }

  /** Instrumented, the app's classes read the clock that the test sets, as on a device. */
  @Config(instrumentedPackages = "com.jaldaria.controllerlink")
  @Test public void aClockBefore2024AsksForTheDateSettings() {
    // Set before the activity is built, so its first clock read already sees this fixed past
    // instant.
    android.os.SystemClock.setCurrentTimeMillis(1_600_000_000_000L);
    MainActivity home = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
    // Runs the main looper for 100 ms so that posted status updates reach the screen before the
    // search for the prompt.
    org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    ScreensTest.find(home.getWindow().getDecorView(), "请校准系统时间 · 点击设置").performClick();
    assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS, org.robolectric.Shadows.shadowOf(home).getNextStartedActivity().getAction());
  }
}
