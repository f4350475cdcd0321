/*
 * Stand-in for the native core's bridge under Robolectric (host part, not app code). newEngine
 * makes an Engine (see ShadowEngine). s10Call plays the core's S10 side and the robot, with the
 * robot's serial, host key and hotspots read from s10-robot.json at each call: probe identifies,
 * check measures the robot's way to the platform, scan lists hotspots, and wifi_connect, enroll
 * and disconnect are jobs that move one phase per status call. Each call first reaches the
 * robot through the Platform it is handed, and the robot reaches the platform stand-in through
 * it too. switchCall has no caller and is left unimplemented.
 */
package com.jaldaria.stubs;

import com.jaldaria.core.bridge.Bridge;
import com.jaldaria.core.bridge.Engine;
import com.jaldaria.core.bridge.Platform;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Bridge.class)
public class ShadowBridge {
  private static final String PLATFORM = "enroll.platform.example";
  /** The robot: joined hotspot, enrolled identity, tunnel, and the job with its phases left. */
  private static String ssid, authKey, code, sessionId;
  private static boolean enrolled, online, pending;
  private static JSONObject job, jobRequest;
  private static String[] phases;
  private static int step;
  private static final String NONCE = UUID.randomUUID().toString();

  @Resetter public static void reset() {
    ssid = ""; authKey = ""; code = ""; sessionId = ""; enrolled = online = pending = false; job = null;
  }
  static { reset(); }

  @Implementation protected static void _init() { }

  @Implementation protected static Engine newEngine(Platform platform) { return new Engine(platform); }

  @Implementation
  protected static synchronized String s10Call(String envelope, Platform platform) {
    try {
      JSONObject request = new JSONObject(envelope);
      JSONObject robot;
      try (InputStream in = ShadowBridge.class.getResourceAsStream("/s10-robot.json")) {
        robot = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      // The robot's 103 host is reached over the Platform: a literal address, a bound socket.
      String found = platform.lookupHost(request.getString("host"));
      if (found.startsWith("{")) return failure("s10_wifi_required");
      try (Socket socket = new Socket(); var descriptor = android.os.ParcelFileDescriptor.fromSocket(socket)) {
        if (!platform.bindSocket(descriptor.getFd(), "lan").isEmpty()) return failure("s10_wifi_required");
      }
      String fingerprint = "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(
          MessageDigest.getInstance("SHA-256").digest(robot.getString("host_key").getBytes(StandardCharsets.UTF_8)));
      String serial = robot.getString("serial");
      if (!request.optString("host_fingerprint").isEmpty() && !request.optString("host_fingerprint").equals(fingerprint)) return failure("s10_host_key_changed");
      if (!request.optString("expected_serial").isEmpty() && !request.optString("expected_serial").equals(serial)) return failure("s10_identity_changed");
      JSONObject result = new JSONObject();
      String action = request.getString("action");
      switch (action) {
        case "probe": result.put("serial", serial); break;
        case "scan": {
          JSONArray names = new JSONArray();
          JSONArray hotspots = robot.getJSONArray("hotspots");
          for (int i = 0; i < hotspots.length(); i++) names.put(hotspots.getJSONObject(i).getString("ssid"));
          result.put("networks", names);
          break;
        }
        case "check": {
          long started = System.nanoTime();
          boolean reachable = !ssid.isEmpty() && reaches(platform);
          result.put("network", new JSONObject().put("reachable", reachable).put("ssid", ssid)
              .put("latency_ms", (System.nanoTime() - started) / 1_000_000));
          break;
        }
        case "status":
          if (job != null && "running".equals(job.getString("state"))) advance(platform, robot);
          break;
        case "wifi_connect": case "enroll": case "disconnect": {
          if (job != null && "running".equals(job.getString("state"))) return failure("s10_operation_busy");
          if (action.equals("enroll") && !enrolled && !request.optString("code").matches("[0-9]{8}")) return failure("invalid_or_expired_code");
          phases = action.equals("wifi_connect") ? new String[]{"connecting_wifi"}
              : action.equals("disconnect") ? new String[]{"disconnect"}
              : enrolled ? new String[]{"fetching_session"}
              : new String[]{"validating_code", "installing", "registering", "fetching_session"};
          jobRequest = request;
          job = new JSONObject().put("job_id", request.getString("job_id")).put("state", "running");
          step = -1;
          advance(platform, robot);
          break;
        }
        default: return failure("s10_unsupported_action");
      }
      if (job != null) result.put("job", job);
      result.put("tunnel", new JSONObject().put("online", online).put("ip", online ? "100.64." + (serial.hashCode() & 63) + "." + (serial.hashCode() >>> 26) : "").put("session_id", online ? sessionId : ""));
      result.put("needs_code", !enrolled).put("registration_pending", pending);
      return new JSONObject().put("ok", true).put("host_fingerprint", fingerprint).put("result", result).toString();
    } catch (Exception e) {
      return failure("s10_connection_failed");
    }
  }

  private static String failure(String code) {
    return "{\"ok\":false,\"error_code\":\"" + code + "\"}";
  }

  private static boolean reaches(Platform platform) {
    try { return StandIns.call(platform, "wan", PLATFORM, "/key?v=90", null).getInt("status") == 200; }
    catch (Exception e) { return false; }
  }

  /** Enters the job's next phase and does its work; after the last one the job completes. */
  private static void advance(Platform platform, JSONObject robot) throws Exception {
    step++;
    if (step == phases.length) {
      job.put("state", "completed");
      return;
    }
    String phase = phases[step];
    job.put("phase", phase);
    String error = "";
    switch (phase) {
      case "connecting_wifi": {
        JSONArray hotspots = robot.getJSONArray("hotspots");
        error = "s10_wifi_failed_rollback_check";
        for (int i = 0; i < hotspots.length(); i++) {
          JSONObject hotspot = hotspots.getJSONObject(i);
          if (hotspot.getString("ssid").equals(jobRequest.optString("ssid"))
              && hotspot.getString("password").equals(jobRequest.optString("wifi_password"))) {
            ssid = hotspot.getString("ssid");
            error = "";
          }
        }
        break;
      }
      case "validating_code": {
        if (ssid.isEmpty() || !reaches(platform)) { error = "s10_platform_unreachable"; break; }
        code = jobRequest.getString("code");
        JSONObject reply = StandIns.call(platform, "wan", PLATFORM, "/enroll-once/v1/redeem", new JSONObject().put("token", code).put("nonce", NONCE));
        if (reply.getInt("status") != 200) error = reply.getJSONObject("body").optString("error", "s10_platform_unreachable");
        else { authKey = reply.getJSONObject("body").getString("authkey"); pending = true; }
        break;
      }
      case "registering": {
        JSONObject node = StandIns.call(platform, "wan", PLATFORM, "/machine/register", new JSONObject().put("auth_key", authKey));
        String nodeKey = "nodekey:" + String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(authKey.getBytes(StandardCharsets.UTF_8))));
        JSONObject done = node.getInt("status") != 200 ? node : StandIns.call(platform, "wan", PLATFORM, "/enroll-once/v1/controller-complete", new JSONObject().put("token", code).put("nonce", NONCE).put("node_key", nodeKey));
        if (done.getInt("status") != 200) error = done.getJSONObject("body").optString("error", "s10_platform_unreachable");
        else enrolled = true;
        break;
      }
      case "fetching_session":
        if (!reaches(platform)) { error = "s10_session_pending"; break; }
        online = true; pending = false; sessionId = UUID.randomUUID().toString();
        break;
      case "disconnect":
        online = false;
        break;
      default:
        break;
    }
    if (!error.isEmpty()) job.put("state", "failed").put("error_code", error);
  }
}
