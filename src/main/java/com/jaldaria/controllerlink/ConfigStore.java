/*
 * Persists the link's routing settings and its enrollment state in one private SharedPreferences
 * file named "link-config". load builds a Config from the stored keys and falls back to each
 * field's first-start default; save writes all six back in one asynchronous apply. Enrollment
 * moves through three keys: requestEnrollment stores the typed code with a new nonce,
 * acceptEnrollmentReceipt replaces both and adds a receipt whose presence marks enrollment as
 * pending, and clearPendingEnrollment removes all three. canonicalIp is a static check for literal
 * addresses, which the settings screen runs before a target IP is saved.
 */
package com.jaldaria.controllerlink;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.SecureRandom;

import org.json.JSONObject;

/** The link's settings and the pending enrollment, kept in shared preferences across restarts. */
final class ConfigStore {
  /** The settings the link reads; the defaults are those of a first start. */
  static final class Config {
    /**
     * The settings screen sets "auto" or "interface" here, and wanInterface holds a name only for
     * "interface".
     */
    String wanMode = "auto";
    String wanInterface = "";
    /**
     * The settings screen writes "system", "route" or "interface" here.
     */
    String lanMode = "system";
    String lanInterface = "";
    String targetIp = "";
    String controlUrl = "https://enroll.platform.example";
  }

  private final SharedPreferences prefs;

  ConfigStore(Context context) {
    prefs = context.getSharedPreferences("link-config", Context.MODE_PRIVATE);
  }

  Config load() {
    Config config = new Config();
    config.wanMode = prefs.getString("wan_mode", config.wanMode);
    config.wanInterface = prefs.getString("wan_interface", config.wanInterface);
    config.lanMode = prefs.getString("lan_mode", config.lanMode);
    config.lanInterface = prefs.getString("lan_interface", config.lanInterface);
    config.targetIp = prefs.getString("target_ip", config.targetIp);
    config.controlUrl = prefs.getString("control_url", config.controlUrl);
    return config;
  }

  void save(Config config) {
    prefs.edit().putString("wan_mode", config.wanMode).putString("wan_interface", config.wanInterface)
        .putString("lan_mode", config.lanMode).putString("lan_interface", config.lanInterface)
        .putString("target_ip", config.targetIp).putString("control_url", config.controlUrl).apply();
  }

  /** Only a literal IPv4 or IPv6 address is taken, so no name lookup happens here. */
  static String canonicalIp(String text) throws Exception {
    String value = text == null ? "" : text.trim();
    // The pattern lets through dotted digits of 7 to 15 characters, or any mix of hex digits,
    // colons and dots with at least one colon; anything else, host names included, is refused
    // before InetAddress sees it.
    if (!value.matches("[0-9.]{7,15}|[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*")) {
      throw new IllegalArgumentException("TARGET_IP_INVALID");
    }
    // Colon-free text must be four dot-separated groups of one to three digits, each at most 255;
    // the -1 split limit keeps empty groups, so "1.2..34" fails on its empty third group.
    if (value.indexOf(':') < 0) {
      String[] parts = value.split("\\.", -1);
      if (parts.length != 4) throw new IllegalArgumentException("TARGET_IP_INVALID");
      for (String part : parts) {
        if (part.isEmpty() || part.length() > 3 || Integer.parseInt(part) > 255) {
          throw new IllegalArgumentException("TARGET_IP_INVALID");
        }
      }
    }
    return InetAddress.getByName(value).getHostAddress();
  }

  JSONObject enrollmentCredentials() throws Exception {
    // Both values come from requestEnrollment or acceptEnrollmentReceipt; if either is missing,
    // the same code is raised that makes the launcher ask for an access code.
    String token = prefs.getString("pending_token", null);
    String nonce = prefs.getString("pending_nonce", null);
    if (token == null || nonce == null) throw new IllegalStateException("ENROLLMENT_KEY_REQUIRED");
    return new JSONObject().put("token", token).put("nonce", nonce);
  }

  /** Keeps the access code the user typed, with a fresh nonce, for the next redeem. */
  void requestEnrollment(String code) {
    byte[] nonce = new byte[16];
    new SecureRandom().nextBytes(nonce);
    // BigInteger(1, ...) reads the 16 bytes as unsigned and %032x pads to 32 hex digits, so a
    // nonce whose first byte is 0x00 still starts with "00" and keeps its full length.
    prefs.edit().putString("pending_token", code)
        .putString("pending_nonce", String.format("%032x", new BigInteger(1, nonce))).apply();
  }

  /** True while a redeemed code still waits for the platform's completion. */
  boolean enrollmentPending() {
    // Only acceptEnrollmentReceipt writes "receipt" and only clearPendingEnrollment removes it, so
    // a pending token and nonce alone do not count.
    return prefs.contains("receipt");
  }

  void acceptEnrollmentReceipt(Config config, String token, String nonce, String registrationToken) {
    // The receipt joins the control URL and the registration token with a space, and the given
    // token and nonce overwrite the pending ones.
    prefs.edit().putString("pending_token", token).putString("pending_nonce", nonce)
        .putString("receipt", config.controlUrl + " " + registrationToken).apply();
  }

  void clearPendingEnrollment() {
    prefs.edit().remove("pending_token").remove("pending_nonce").remove("receipt").apply();
  }
}
