/*
 * Checks that S10Platform reports unavailable and refuses to bind a socket until the network from
 * NetworkProbe.wifi has link properties. After that, it must list that interface and reject an
 * unknown socket purpose. SocketRouting.pin must accept that interface name and throw
 * IllegalArgumentException for an unknown one.
 */
package com.jaldaria.controllerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class S10PlatformTest {
  @Test public void worksOnlyOverTheRobotWifi() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    assertFalse(new S10Platform(context).available());
    assertEquals("S10_WIFI_REQUIRED", new S10Platform(context).bindSocket(3, "wan"));
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    LinkProperties links = new LinkProperties();
    links.setInterfaceName("lo");
    // Attaching link properties to the Wi-Fi network is what lets the next, freshly built
    // S10Platform report available.
    Shadows.shadowOf(manager).setLinkProperties(NetworkProbe.wifi(context), links);
    S10Platform platform = new S10Platform(context);
    assertTrue(platform.available());
    assertTrue(platform.interfacesJSON().contains("\"name\":\"lo\""));
    assertEquals("SOCKET_PURPOSE_INVALID", platform.bindSocket(3, "other"));
    // /dev/null only supplies a real file descriptor to hand to pin.
    try (java.io.FileInputStream in = new java.io.FileInputStream("/dev/null")) {
      SocketRouting.pin(in.getFD(), "lo");
      org.junit.Assert.assertThrows(IllegalArgumentException.class, () -> SocketRouting.pin(in.getFD(), "no-such-if0"));
    }
  }
}
