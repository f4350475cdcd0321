/*
 * Wraps an AndroidPlatform that pins both WAN and LAN to the current Wi-Fi interface and is
 * started at construction. When NetworkProbe.wifi gives no network, or its link properties lack an
 * interface name, no platform is built. In that case available returns false, and each Platform
 * call returns S10_WIFI_REQUIRED instead of delegating.
 */
package com.jaldaria.controllerlink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.jaldaria.core.bridge.Platform;

/**
 * The Platform for S10 calls: the robot's Wi-Fi (NetworkProbe.wifi) carries every socket and
 * lookup, through an AndroidPlatform whose WAN and LAN are both pinned to that interface.
 */
final class S10Platform implements Platform, AutoCloseable {
  private final AndroidPlatform platform;

  S10Platform(Context context) {
    Network wifi = NetworkProbe.wifi(context);
    LinkProperties links = wifi == null ? null
        : context.getSystemService(ConnectivityManager.class).getLinkProperties(wifi);
    String name = links == null ? null : links.getInterfaceName();
    if (name == null) { platform = null; return; }
    ConfigStore.Config config = new ConfigStore.Config();
    config.wanMode = "interface";
    config.wanInterface = name;
    config.lanMode = "interface";
    config.lanInterface = name;
    // The change callback does nothing, since this wrapper has no engine to notify.
    platform = new AndroidPlatform(context, config, () -> { });
    platform.start();
  }

  @Override public void close() {
    // Closing the inner platform ends its registrations; JobsTest asserts that no network
    // callbacks remain after the S10 calls.
    if (platform != null) platform.close();
  }

  boolean available() {
    return platform != null;
  }

  @Override public String bindSocket(int fd, String network) {
    return platform == null ? "S10_WIFI_REQUIRED" : platform.bindSocket(fd, network);
  }

  @Override public String interfacesJSON() {
    return platform == null ? "{\"error\":\"S10_WIFI_REQUIRED\"}" : platform.interfacesJSON();
  }

  @Override public String lookupHost(String host) {
    return platform == null ? "{\"error\":\"S10_WIFI_REQUIRED\"}" : platform.lookupHost(host);
  }
}
