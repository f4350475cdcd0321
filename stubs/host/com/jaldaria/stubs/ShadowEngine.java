/*
 * Stand-in for the native core's engine under Robolectric (host part, not app code).
 * start(config) reads {control_url, state_file, auth_key, target_ip}: with an auth key it makes a
 * node key and registers it at the platform stand-in (POST /machine/register), writing the node
 * state file; without one it needs a registered node there, or fails with node_login_required.
 * It then reaches the control host (resolved and bound through the Platform, purpose "wan") and
 * binds a socket for the target (purpose "lan"). status() gives {state, error, node_key,
 * tunnel_ip, target_endpoint, active_connections}; networkChanged() redoes the connections and
 * stop() ends them.
 */
package com.jaldaria.stubs;

import com.jaldaria.core.bridge.Engine;
import com.jaldaria.core.bridge.Platform;

import java.io.File;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Engine.class)
public class ShadowEngine {
  private static final Map<Integer, Platform> platforms = new ConcurrentHashMap<>();
  private static final AtomicInteger references = new AtomicInteger();
  @RealObject private Engine real;
  private JSONObject config = new JSONObject();
  private String state = "stopped", error = "", nodeKey = "", endpoint = "";
  private int connections;
  private Socket lan;

  @Implementation protected static int __NewEngine(Platform platform) {
    int reference = references.incrementAndGet();
    platforms.put(reference, platform);
    return reference;
  }

  private static String hex(byte[] value) { return String.format("%064x", new BigInteger(1, value)); }
  private static String sha256(String value) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); }
  private static String encode(Object value) { return Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8)); }
  private static JSONObject decode(JSONObject prefs, String key) throws Exception { return new JSONObject(new String(Base64.getDecoder().decode(prefs.getString(key)), StandardCharsets.UTF_8)); }

  @Implementation
  protected synchronized void start(String configJSON) throws Exception {
    config = new JSONObject(configJSON);
    File file = new File(config.getString("state_file"));
    String url = config.getString("control_url");
    Platform platform = platforms.get(real.incRefnum());
    String privateKey = "";
    try {
      JSONObject prefs = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      String profile = new String(Base64.getDecoder().decode(prefs.getString("_current-profile")), StandardCharsets.UTF_8);
      JSONObject stored = decode(prefs, profile);
      if (stored.getString("ControlURL").equals(url)) privateKey = stored.getJSONObject("Config").getString("PrivateNodeKey");
    } catch (Exception none) { }
    String authKey = config.optString("auth_key");
    if (!authKey.isEmpty()) {
      byte[] secret = new byte[32];
      new SecureRandom().nextBytes(secret);
      String fresh = "privkey:" + hex(secret);
      JSONObject reply = StandIns.call(platform, "wan", new URL(url).getHost(), "/machine/register",
          new JSONObject().put("auth_key", authKey).put("node_key", "nodekey:" + sha256(fresh)));
      if (reply.getInt("status") != 200) throw new Exception(reply.getJSONObject("body").optString("error", "connection_timeout"));
      String nodeId = reply.getJSONObject("body").getString("node_id");
      String profile = "profile-" + sha256(fresh).substring(0, 4);
      JSONObject prefs = new JSONObject().put("_current-profile", encode(profile))
          .put("_profiles", encode(new JSONObject().put(profile, new JSONObject().put("Key", profile).put("ControlURL", url).put("NodeID", nodeId))))
          .put(profile, encode(new JSONObject().put("ControlURL", url).put("Config", new JSONObject().put("NodeID", nodeId).put("PrivateNodeKey", fresh))));
      Files.write(file.toPath(), prefs.toString().getBytes(StandardCharsets.UTF_8));
      privateKey = fresh;
    }
    if (privateKey.isEmpty()) throw new Exception("node_login_required");
    nodeKey = "nodekey:" + sha256(privateKey);
    state = "running";
    connect();
  }

  private void connect() {
    Platform platform = platforms.get(real.incRefnum());
    close();
    try {
      String host = new URL(config.getString("control_url")).getHost();
      if (StandIns.call(platform, "wan", host, "/key?v=90", null).getInt("status") != 200) throw new Exception("connection_timeout");
      connections = 1;
      endpoint = config.optString("target_ip");
      if (!endpoint.isEmpty()) {
        lan = new Socket();
        try (var descriptor = android.os.ParcelFileDescriptor.fromSocket(lan)) {
          String bound = platform.bindSocket(descriptor.getFd(), "lan");
          if (!bound.isEmpty()) throw new Exception(bound);
        }
        connections++;
      }
      state = "running";
      error = "";
    } catch (Exception e) {
      close();
      state = "error";
      error = e.getMessage();
    }
  }

  private void close() {
    try { if (lan != null) lan.close(); } catch (Exception ignored) { }
    lan = null;
    connections = 0;
  }

  @Implementation protected synchronized void networkChanged() { if (!"stopped".equals(state)) connect(); }

  @Implementation
  protected synchronized String status() {
    try {
      byte[] key = MessageDigest.getInstance("SHA-256").digest(nodeKey.getBytes(StandardCharsets.UTF_8));
      return new JSONObject().put("state", state).put("error", error).put("node_key", nodeKey)
          .put("tunnel_ip", nodeKey.isEmpty() ? "" : "100.64." + (key[0] & 63) + "." + (key[1] & 255))
          .put("target_endpoint", endpoint).put("active_connections", connections).toString();
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  @Implementation protected synchronized void stop() { close(); state = "stopped"; }
}
