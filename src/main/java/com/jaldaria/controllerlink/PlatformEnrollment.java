/*
 * Drives a one-time enrollment service in two steps. redeem posts the stored enrollment
 * credentials and returns a validated auth key; complete later posts the same credentials plus a
 * node key and, on success, clears the pending enrollment in ConfigStore. Both steps go through
 * request, which accepts only the single fixed enrollment platform and sends over the first
 * non-VPN Wi-Fi network. parse turns the reply into JSON or an ENROLLMENT_* code, and invalidKey
 * and message classify those codes and turn them into user text.
 */
package com.jaldaria.controllerlink;

import android.content.Context;

import java.net.URL;

import org.json.JSONObject;

/** Client for the one-time enrollment service. */
final class PlatformEnrollment {
  static String redeem(Context context, ConfigStore store, ConfigStore.Config config)
      throws Exception {
    // The credentials are read once and reused, so the token checked below is the same one that
    // was sent.
    final var credentials = credentials(store);
    final var response = request(context, config, "redeem", credentials);
    final var key = response.optString("authkey");
    final var expires = response.optDouble("expires_at", 0);
    // The reply must name the expected login server and carry a key of 20 to 4096 letters, digits,
    // "_" or "-". It also needs a positive auth_key_id and a positive, finite expires_at; a
    // missing expires_at falls back to 0 and is rejected.
    if (!"https://enroll.platform.example".equals(response.optString("login_server"))
        || !key.matches("[A-Za-z0-9_-]{20,4096}")
        || response.optLong("auth_key_id", 0) <= 0
        || Double.isNaN(expires) || Double.isInfinite(expires) || expires <= 0) {
      throw new IllegalStateException("ENROLLMENT_INVALID_RESPONSE");
    }
    final var secret = credentials.getString("token");
    // Only a token of exactly eight digits triggers acceptEnrollmentReceipt, which is given the
    // token, the nonce and any registration_token; other tokens simply return the key.
    if (secret.matches("[0-9]{8}")) store.acceptEnrollmentReceipt(
        config, secret, credentials.getString("nonce"), response.optString("registration_token"));
    return key;
  }

  static void complete(
      Context context, ConfigStore store, ConfigStore.Config config, String nodeKey)
      throws Exception {
    // The node key must be "nodekey:" followed by exactly 64 lowercase hex digits, and it is
    // checked before anything is sent.
    if (!nodeKey.matches("nodekey:[a-f0-9]{64}")) {
      throw new IllegalStateException("ENROLLMENT_INVALID_RESPONSE");
    }
    final var body = credentials(store).put("node_key", nodeKey);
    final var response = request(context, config, "controller-complete", body);
    // The pending enrollment is cleared only after the service answers with status ok and a
    // positive node_id, so a failed completion leaves it in place.
    if (!"ok".equals(response.optString("status")) || response.optLong("node_id", 0) <= 0) {
      throw new IllegalStateException("ENROLLMENT_INVALID_RESPONSE");
    }
    store.clearPendingEnrollment();
  }

  private static JSONObject credentials(ConfigStore store) throws Exception {
    return store.enrollmentCredentials();
  }

  private static JSONObject request(
      Context context, ConfigStore.Config config, String endpoint, JSONObject payload)
      throws Exception {
    // The URL is trimmed and its trailing slashes stripped before comparison, so a single trailing
    // "/" still matches.
    final var platform = config.controlUrl.trim().replaceAll("/+$", "");
    if (!"https://enroll.platform.example".equals(platform)) {
      throw new IllegalStateException("ENROLLMENT_PLATFORM_UNSUPPORTED");
    }
    final NetworkHttps.Response response;
    try {
      // NetworkProbe.wifi may return null, and NetworkHttps then throws. Every send failure
      // collapses to ENROLLMENT_NETWORK_UNAVAILABLE, and the original cause is dropped.
      response = NetworkHttps.post(
          context, NetworkProbe.wifi(context),
          new URL("https://enroll.platform.example/enroll-once/v1/" + endpoint),
          payload.toString());
    } catch (Exception error) {
      throw new IllegalStateException("ENROLLMENT_NETWORK_UNAVAILABLE");
    }
    return parse(response.status, response.body);
  }

  /**
   * The body must be JSON even when the service reports an error. Success needs status 200 and no
   * error field; a 200 reply that carries an error is still mapped as a failure. An unknown or
   * absent error gives ENROLLMENT_SERVICE_UNAVAILABLE.
   */
  static JSONObject parse(int status, String body) throws Exception {
    final JSONObject response;
    try {
      response = new JSONObject(body);
    } catch (Exception error) {
      throw new IllegalStateException("ENROLLMENT_INVALID_RESPONSE");
    }
    if (status == 200 && !response.has("error")) return response;
    final var error = response.optString("error", "");
    switch (error) {
      case "invalid_or_expired_code" -> throw new IllegalStateException("ENROLLMENT_CODE_INVALID");
      case "code_attempts_limited" -> throw new IllegalStateException("ENROLLMENT_CODE_LIMITED");
      case "invalid_key" -> throw new IllegalStateException("ENROLLMENT_INVALID_KEY");
      case "key_revoked" -> throw new IllegalStateException("ENROLLMENT_KEY_REVOKED");
      case "key_already_used_by_another_device" ->
          throw new IllegalStateException("ENROLLMENT_KEY_OTHER_DEVICE");
      case "key_already_used" -> throw new IllegalStateException("ENROLLMENT_KEY_USED");
      case "enrollment_window_expired_contact_administrator" ->
          throw new IllegalStateException("ENROLLMENT_KEY_EXPIRED");
      case "rate_limited" -> throw new IllegalStateException("ENROLLMENT_RATE_LIMITED");
      case "controller_metadata_not_confirmed", "enrolled_device_not_confirmed" ->
          throw new IllegalStateException("ENROLLMENT_CONFIRM_PENDING");
      case "device_does_not_match_key" ->
          throw new IllegalStateException("ENROLLMENT_DEVICE_MISMATCH");
      default -> throw new IllegalStateException("ENROLLMENT_SERVICE_UNAVAILABLE");
    }
  }

  /**
   * True for the codes that mean the entered key itself was rejected; rate-limit, network and
   * pending-confirmation codes give false.
   */
  static boolean invalidKey(String code) {
    return "ENROLLMENT_CODE_INVALID".equals(code)
        || "ENROLLMENT_INVALID_KEY".equals(code)
        || "ENROLLMENT_KEY_REVOKED".equals(code)
        || "ENROLLMENT_KEY_OTHER_DEVICE".equals(code)
        || "ENROLLMENT_KEY_USED".equals(code)
        || "ENROLLMENT_KEY_EXPIRED".equals(code)
        || "enrollment_key_rejected".equals(code);
  }

  /**
   * Maps a code to its user-facing text by exact, case-sensitive match, falling back to a generic
   * retry message for any unlisted code.
   */
  static String message(String code) {
    return switch (code) {
      case "ENROLLMENT_KEY_REQUIRED" -> "首次接入需输入管理员提供的接入码";
      case "ENROLLMENT_CODE_INVALID" -> "接入码无效、已使用或超过24小时，请向管理员核对";
      case "ENROLLMENT_CODE_LIMITED" -> "尝试过于频繁，请稍后重试或联系管理员";
      case "ENROLLMENT_REQUEST_CHANGED" -> "接入请求已更改，请重新连接";
      case "ENROLLMENT_INVALID_KEY" -> "接入码不正确，请检查后重新输入";
      case "ENROLLMENT_KEY_REVOKED" -> "接入码已撤销，请联系管理员获取新的接入码";
      case "ENROLLMENT_KEY_OTHER_DEVICE" -> "接入码已被另一台设备使用，请更换接入码";
      case "ENROLLMENT_KEY_USED" -> "接入码已使用，请联系管理员核对设备";
      case "enrollment_key_rejected" -> "入网密钥验证失败，请联系管理员重新签发";
      case "ENROLLMENT_KEY_EXPIRED" -> "本次安装时限已过，请联系管理员获取新的接入码";
      case "ENROLLMENT_DEVICE_MISMATCH" -> "注册信息与当前手柄不符，请联系管理员";
      case "ENROLLMENT_RATE_LIMITED" -> "尝试过于频繁，请稍后重试";
      case "ENROLLMENT_NETWORK_UNAVAILABLE" -> "暂时无法连接平台，请检查网络后重试";
      case "ENROLLMENT_INVALID_RESPONSE" -> "平台验证响应异常，请稍后重试";
      case "ENROLLMENT_PLATFORM_UNSUPPORTED" -> "当前平台尚未配置一次性注册服务";
      case "ENROLLMENT_CONFIRM_PENDING" -> "已接入，注册确认稍后重试";
      case "node_login_required" -> "设备身份已失效，请联系管理员恢复接入";
      case "connection_timeout" -> "连接平台超时，请检查网络后重试";
      default -> "平台暂未完成验证，请稍后重试";
    };
  }
}
