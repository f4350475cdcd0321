/*
 * Stand-ins for the servers this app talks to, on this machine (host part, not app code):
 * - the control platform at https://enroll.platform.example: GET /key?v=90 gives its public key;
 *   POST /enroll-once/v1/redeem takes an access code of platform-codes.txt once, for one nonce,
 *   and issues an auth key; POST /enroll-once/v1/controller-complete confirms a redeemed code
 *   with its node key; POST /machine/register takes an issued auth key once and gives a node id.
 * - the update feed at https://downloads.example/rna.apk: target/stand-ins/rna.apk (this app's
 *   manifest at versionCode 30, signed with the app's key), with byte ranges and an ETag.
 * Both names map to this machine through the hosts file, and the trust store holds the server's
 * certificate (pom.xml's argLine). call() is the HTTPS client that the core stand-ins use: it
 * resolves and binds through the Platform that the app hands the core.
 */
package com.jaldaria.stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.ParcelFileDescriptor;

import com.jaldaria.core.bridge.Platform;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public final class StandIns {
  private static final String KEYS = "target/stand-ins/keys.p12";
  private static final char[] PASSWORD = "stand-in".toCharArray();
  private static final SecureRandom RANDOM = new SecureRandom();
  private static HttpsServer server;
  /** code → nonce that redeemed it; nonce → the code's record. */
  private static final Map<String, String> redeemed = new HashMap<>();
  private static final Map<String, JSONObject> receipts = new HashMap<>();
  private static final Set<String> usedKeys = new HashSet<>();
  private static long nextId = 1000;

  private StandIns() {}

  /**
   * Starts the servers once, gives the installed app the key that signed target/app.apk, and
   * gives the device's Wi-Fi this machine's loopback as its interface, with internet, on the
   * robot network 192.168.10.0/24 (an address there and that route).
   */
  public static synchronized void up(Context context) throws Exception {
    ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    for (Network network : connectivity.getAllNetworks()) {
      if (!connectivity.getNetworkCapabilities(network).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
      LinkProperties links = new LinkProperties();
      links.setInterfaceName("lo");
      links.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.10.5"), 24));
      links.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("192.168.10.0"), 24), null, "lo"));
      Shadows.shadowOf(connectivity).setLinkProperties(network, links);
      NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
      Shadows.shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
      Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
      Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
      Shadows.shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
    }
    PackageManager packages = context.getPackageManager();
    Shadows.shadowOf(packages).getInternalMutablePackageInfo(context.getPackageName()).signingInfo =
        packages.getPackageArchiveInfo("target/app.apk", PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
    if (server != null) return;
    SSLContext tls = serverTls();
    try {
      server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 16);
    } catch (BindException taken) {
      return; // another sandbox of this run serves already
    }
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    String publicKey = Base64.getEncoder().encodeToString(keys().getCertificate("server").getPublicKey().getEncoded());
    server.createContext("/key", safe(exchange -> reply(exchange, 200, new JSONObject().put("publicKey", publicKey))));
    server.createContext("/enroll-once/v1/", safe(StandIns::enroll));
    server.createContext("/machine/register", safe(StandIns::register));
    server.createContext("/rna.apk", safe(StandIns::feed));
    server.start();
  }

  private static KeyStore keys() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(KEYS)) { keys.load(in, PASSWORD); }
    return keys;
  }

  /** TLS with the servers' certificate, the one the trust store holds. */
  public static SSLContext serverTls() throws Exception {
    KeyStore keys = keys();
    keys.deleteEntry("app");
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    managers.init(keys, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    return tls;
  }

  private interface Handler { void handle(HttpExchange exchange) throws Exception; }

  private static HttpHandler safe(Handler handler) {
    return exchange -> {
      try { handler.handle(exchange); }
      catch (Exception e) { exchange.sendResponseHeaders(500, -1); exchange.close(); }
    };
  }

  private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }

  private static JSONObject error(String code) throws Exception { return new JSONObject().put("error", code); }

  private static JSONObject body(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    } catch (org.json.JSONException e) { return new JSONObject(); }
  }

  private static String random(int bytes) {
    byte[] value = new byte[bytes];
    RANDOM.nextBytes(value);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }

  private static synchronized void enroll(HttpExchange exchange) throws Exception {
    JSONObject request = body(exchange);
    String code = request.optString("token"), nonce = request.optString("nonce");
    String path = exchange.getRequestURI().getPath();
    if (!"POST".equals(exchange.getRequestMethod()) || nonce.isEmpty()) { reply(exchange, 400, error("bad_request")); return; }
    if (path.endsWith("/redeem")) {
      boolean issued = Files.readAllLines(Paths.get("target/test-classes/platform-codes.txt")).contains(code);
      if (!issued) { reply(exchange, 400, error("invalid_or_expired_code")); return; }
      String owner = redeemed.putIfAbsent(code, nonce);
      if (owner != null && !owner.equals(nonce)) { reply(exchange, 409, error("key_already_used_by_another_device")); return; }
      JSONObject receipt = receipts.get(nonce);
      if (receipt == null) receipts.put(nonce, receipt = new JSONObject().put("token", code)
          .put("authkey", "sk-" + random(24)).put("auth_key_id", ++nextId)
          .put("expires_at", System.currentTimeMillis() / 1000.0 + 24 * 3600).put("registration_token", random(16)));
      reply(exchange, 200, new JSONObject(receipt.toString()).put("login_server", "https://enroll.platform.example"));
    } else if (path.endsWith("/controller-complete")) {
      JSONObject receipt = receipts.get(nonce);
      if (receipt == null || !code.equals(receipt.optString("token"))) { reply(exchange, 400, error("invalid_or_expired_code")); return; }
      String node = request.optString("node_key");
      if (!node.equals(receipt.optString("node_key", node))) { reply(exchange, 409, error("device_does_not_match_key")); return; }
      receipt.put("node_key", node).put("node_id", receipt.optLong("node_id", ++nextId));
      reply(exchange, 200, new JSONObject().put("status", "ok").put("node_id", receipt.getLong("node_id")));
    } else reply(exchange, 404, error("not_found"));
  }

  private static synchronized void register(HttpExchange exchange) throws Exception {
    String key = body(exchange).optString("auth_key");
    boolean issued = receipts.values().stream().anyMatch(r -> key.equals(r.optString("authkey")));
    if (!issued || !usedKeys.add(key)) { reply(exchange, 403, error("enrollment_key_rejected")); return; }
    reply(exchange, 200, new JSONObject().put("node_id", "n" + (++nextId)));
  }

  private static void feed(HttpExchange exchange) throws Exception {
    byte[] apk = Files.readAllBytes(Paths.get("target/stand-ins/rna.apk"));
    String tag = "\"" + Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(apk)).substring(0, 16) + "\"";
    exchange.getResponseHeaders().add("ETag", tag);
    String range = exchange.getRequestHeaders().getFirst("Range");
    String match = exchange.getRequestHeaders().getFirst("If-Match");
    if (match != null && !match.equals(tag)) { exchange.sendResponseHeaders(412, -1); exchange.close(); return; }
    int start = 0, end = apk.length - 1, status = 200;
    if (range != null && range.matches("bytes=[0-9]*-[0-9]*")) {
      String[] bounds = range.substring(6).split("-", -1);
      if (bounds[0].isEmpty()) start = Math.max(0, apk.length - Integer.parseInt(bounds[1]));
      else { start = Integer.parseInt(bounds[0]); if (!bounds[1].isEmpty()) end = Math.min(end, Integer.parseInt(bounds[1])); }
      exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + apk.length);
      status = 206;
    }
    exchange.sendResponseHeaders(status, end - start + 1);
    try (OutputStream out = exchange.getResponseBody()) { out.write(apk, start, end - start + 1); }
  }

  /**
   * One HTTPS request to host:443 as the core makes it: the name is resolved by the Platform, and
   * the socket is bound by it for purpose ("wan" or "lan") before connecting. A Platform error is
   * thrown as its code. Gives {"status": n, "body": {...}}.
   */
  public static JSONObject call(Platform platform, String purpose, String host, String path, JSONObject body) throws Exception {
    String addresses = platform.lookupHost(host);
    if (addresses.startsWith("{")) throw new IllegalStateException(new JSONObject(addresses).getString("error"));
    Socket raw = new Socket();
    try {
      try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromSocket(raw)) {
        String bound = platform.bindSocket(descriptor.getFd(), purpose);
        if (!bound.isEmpty()) throw new IllegalStateException(bound);
      }
      raw.connect(new InetSocketAddress(InetAddress.getByName(new JSONArray(addresses).getString(0)), 443), 4000);
      raw.setSoTimeout(8000);
      try (SSLSocket socket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(raw, host, 443, true)) {
        byte[] payload = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        String head = (body == null ? "GET " : "POST ") + path + " HTTP/1.0\r\nHost: " + host
            + "\r\nContent-Type: application/json\r\nContent-Length: " + payload.length + "\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(payload);
        out.flush();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        socket.getInputStream().transferTo(reply);
        String text = reply.toString(StandardCharsets.UTF_8);
        return new JSONObject().put("status", Integer.parseInt(text.substring(9, 12)))
            .put("body", new JSONObject(text.substring(text.indexOf("\r\n\r\n") + 4)));
      }
    } finally { raw.close(); }
  }
}
