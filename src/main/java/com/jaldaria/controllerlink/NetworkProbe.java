/*
 * Produces a one-line status string for display by fetching the control platform's key endpoint
 * with NetworkHttps.get and timing the round trip. wifi chooses the network to use, and check runs
 * the probe. Every failure in check is mapped to a short message instead of being thrown.
 */
package com.jaldaria.controllerlink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.net.URL;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/** HTTPS probe of the control platform's key endpoint, returning a status line for display. */
final class NetworkProbe {
  /** The first non-VPN Wi-Fi network, or null when none is present. */
  static Network wifi(Context context) {
    final var manager = context.getSystemService(ConnectivityManager.class);
    // Returns the first match in getAllNetworks order; a network with no capabilities is skipped.
    for (final var network : manager.getAllNetworks()) {
      final var capabilities = manager.getNetworkCapabilities(network);
      if (capabilities != null
          && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
          && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
        return network;
      }
    }
    return null;
  }

  static String check(Context context, Network network, String controlUrl) {
    // An empty URL returns early, and so does a clock earlier than the fixed threshold in
    // clockNeedsCorrection, because TLS certificate checks would fail with such a clock.
    if (controlUrl.isEmpty()) return "平台初始化中，请稍后重试";
    if (clockNeedsCorrection()) return "请校准系统时间 · 点击设置";
    try {
      final var started = SystemClock.elapsedRealtime();
      // Trailing slashes are stripped before the path is appended, so a URL ending "/api//" yields
      // ".../api/key?v=90". The measured time covers DNS, connect, handshake and transfer.
      final var response =
          NetworkHttps.get(context, network, new URL(controlUrl.replaceAll("/+$", "") + "/key?v=90"));
      final JSONObject key = new JSONObject(response);
      // A JSON reply without a non-empty publicKey counts as a bad response, not a success.
      if (key.optString("publicKey").isEmpty()) return "网络响应异常 · 点击重试";
      return "网络正常 · " + (SystemClock.elapsedRealtime() - started) + " ms";
    } catch (SSLException error) {
      // Walks the cause chain so that a certificate validity error nested inside the SSL failure
      // still produces the date hint.
      for (Throwable cause = error; cause != null; cause = cause.getCause()) {
        if (cause instanceof CertificateNotYetValidException
            || cause instanceof CertificateExpiredException) {
          return "证书时间异常 · 请检查日期";
        }
      }
      return "网络验证失败 · 点击重试";
    } catch (Exception error) {
      return "网络暂不可用 · 点击重试";
    }
  }

  static boolean clockNeedsCorrection() {
    return System.currentTimeMillis() < 1_704_067_200_000L;
  }
}
