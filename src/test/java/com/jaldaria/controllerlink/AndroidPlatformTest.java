/*
 * Checks on Robolectric how AndroidPlatform chooses its WAN and LAN among shadowed networks and
 * how summary reports them. Two networks are set up, a validated cellular rmnet0 and an
 * unvalidated Wi-Fi wlan0, each with its own /24 route. The test changes one config step by step
 * and reads a fresh platform's summary after each change. It also checks the errors that
 * bindSocket and lookupHost return for a host-name target and a malformed name.
 */
package com.jaldaria.controllerlink;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformTest {
  /**
   * Every network gets INTERNET and NOT_VPN, so only the transport and the validated flag differ.
   * Its one route is a /24 on the network's own interface with no gateway.
   */
  private static void network(ConnectivityManager manager, Network network, String name, int transport,
      boolean validated, String route) throws Exception {
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    Shadows.shadowOf(caps).addTransportType(transport);
    Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    if (validated) Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    Shadows.shadowOf(manager).setNetworkCapabilities(network, caps);
    LinkProperties links = new LinkProperties();
    links.setInterfaceName(name);
    links.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName(route), 24), null, name));
    Shadows.shadowOf(manager).setLinkProperties(network, links);
  }

  private static String summary(ConfigStore.Config config) {
    AndroidPlatform platform = new AndroidPlatform(RuntimeEnvironment.getApplication(), config, () -> { });
    platform.start();
    // The finally block closes the platform even if summary throws, so its registrations end
    // before the next call.
    try { return platform.summary(); } finally { platform.close(); }
  }

  @Test public void wanScoringAndLanModes() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    Network[] all = manager.getAllNetworks();
    network(manager, all[0], "rmnet0", NetworkCapabilities.TRANSPORT_CELLULAR, true, "10.8.0.0");
    network(manager, all[1], "wlan0", NetworkCapabilities.TRANSPORT_WIFI, false, "192.168.7.0");
    ConfigStore.Config config = new ConfigStore.Config();
    // With default settings, the validated cellular network wins the WAN and the LAN follows
    // system routing.
    assertEquals("互联网：rmnet0  ·  机器狗：系统路由", summary(config));
    // The padded name checks that the interface name is trimmed. The wlan0 entry then carries a
    // marker because that network is not validated.
    config.wanMode = "interface"; config.wanInterface = " wlan0 ";
    config.lanMode = "route"; config.targetIp = "192.168.7.20";
    assertEquals("互联网：wlan0（待验证）  ·  机器狗：wlan0", summary(config));
    config.targetIp = "192.168.9.20";
    assertEquals("互联网：wlan0（待验证）  ·  机器狗：未就绪", summary(config));
    config.targetIp = "robot.local";
    AndroidPlatform platform = new AndroidPlatform(context, config, () -> { });
    platform.start();
    // A host name as target makes LAN binding fail with TARGET_IP_INVALID, and a name containing a
    // space makes lookup fail with DNS_NAME_INVALID.
    assertEquals("TARGET_IP_INVALID", platform.bindSocket(3, "lan"));
    assertEquals("{\"error\":\"DNS_NAME_INVALID\"}", platform.lookupHost("a b"));
    platform.close();
    config.lanMode = "interface"; config.lanInterface = "eth0";
    // No shadowed network has an eth0 interface, so interface mode leaves the LAN not ready.
    assertEquals("互联网：wlan0（待验证）  ·  机器狗：未就绪", summary(config));
  }
}
