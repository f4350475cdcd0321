/*
 * Checks the enrollment rules on Robolectric. PlatformEnrollment.parse must map an HTTP status and
 * body to a result or an error code, and redeem and complete must work through the ConfigStore
 * keys. EnrollmentIdentity must decide from saved node state whether a node is already registered
 * for a control URL. The helpers code and failure return the message of the IllegalStateException
 * a call must throw. state builds a node-state document whose values are Base64-encoded JSON.
 */
package com.jaldaria.controllerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentRulesTest {
  private static String code(int status, String body) {
    return assertThrows(IllegalStateException.class, () -> PlatformEnrollment.parse(status, body)).getMessage();
  }

  @Test public void parseMapsServiceErrorsAndInvalidKeyNamesRejectedKeys() throws Exception {
    assertEquals("x", PlatformEnrollment.parse(200, "{\"a\":\"x\"}").getString("a"));
    // A 200 response with a non-JSON body still counts as an invalid response. An error field
    // turns even a 200 into a failure, and the error string picks the code.
    assertEquals("ENROLLMENT_INVALID_RESPONSE", code(200, "<html>"));
    assertEquals("ENROLLMENT_CODE_INVALID", code(200, "{\"error\":\"invalid_or_expired_code\"}"));
    assertEquals("ENROLLMENT_KEY_OTHER_DEVICE", code(409, "{\"error\":\"key_already_used_by_another_device\"}"));
    assertEquals("ENROLLMENT_CONFIRM_PENDING", code(409, "{\"error\":\"enrolled_device_not_confirmed\"}"));
    assertEquals("ENROLLMENT_SERVICE_UNAVAILABLE", code(500, "{}"));
    assertTrue(PlatformEnrollment.invalidKey("ENROLLMENT_CODE_INVALID"));
    // Only rejected-key codes count as invalid keys. Rate limiting does not, so LinkService keeps
    // the pending code in that case.
    assertFalse(PlatformEnrollment.invalidKey("ENROLLMENT_RATE_LIMITED"));
    assertEquals("平台暂未完成验证，请稍后重试", PlatformEnrollment.message("enrollment_code_invalid"));
  }

  private static String failure(org.junit.function.ThrowingRunnable call) {
    return assertThrows(IllegalStateException.class, call).getMessage();
  }

  @Test public void redeemTakesACodeOnceAndCompleteChecksTheKeyAndThePair() throws Exception {
    android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
    com.jaldaria.stubs.StandIns.up(app);
    ConfigStore store = new ConfigStore(app);
    ConfigStore.Config config = store.load();
    // Before any code is requested, redeem has no stored token and nonce to send.
    assertEquals("ENROLLMENT_KEY_REQUIRED", failure(() -> PlatformEnrollment.redeem(app, store, config)));
    store.requestEnrollment("40172583");
    // A redeemed code returns a key of at least 20 letters, digits, underscores or hyphens, and
    // leaves a receipt, so enrollment is pending.
    assertTrue(PlatformEnrollment.redeem(app, store, config).matches("[A-Za-z0-9_-]{20,}"));
    assertTrue(store.enrollmentPending());
    // The same code under a fresh nonce counts as another device.
    store.requestEnrollment("40172583");
    assertEquals("ENROLLMENT_KEY_OTHER_DEVICE", failure(() -> PlatformEnrollment.redeem(app, store, config)));
    // A node key that is too short is refused as an invalid response.
    assertEquals("ENROLLMENT_INVALID_RESPONSE", failure(() -> PlatformEnrollment.complete(app, store, config, "nodekey:AB")));
    // "nodekey:" followed by 64 hex digits is built here from four copies of 16 hex digits.
    String node = "nodekey:" + "0123456789abcdef".repeat(4);
    assertEquals("ENROLLMENT_CODE_INVALID", failure(() -> PlatformEnrollment.complete(app, store, config, node)));
    // A failed completion leaves the receipt in place, so the service's polls keep retrying.
    assertTrue(store.enrollmentPending());
    config.controlUrl = "https://platform.other.example/";
    // A control URL for a different platform makes redeem fail with
    // ENROLLMENT_PLATFORM_UNSUPPORTED.
    assertEquals("ENROLLMENT_PLATFORM_UNSUPPORTED", failure(() -> PlatformEnrollment.redeem(app, store, config)));
  }

  private static String encoded(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  /**
   * The profile's ControlURL has a trailing slash while the device's has none. The profile's
   * NodeID is compared with the device's "n1".
   */
  private static String state(String url, String profileNode, String key) throws Exception {
    JSONObject profiles = new JSONObject().put("p", new JSONObject()
        .put("Key", "profile-a1").put("ControlURL", url + "/").put("NodeID", profileNode));
    JSONObject device = new JSONObject().put("ControlURL", url)
        .put("Config", new JSONObject().put("NodeID", "n1").put("PrivateNodeKey", key));
    return new JSONObject().put("_current-profile", encoded("profile-a1"))
        .put("_profiles", encoded(profiles.toString()))
        .put("profile-a1", encoded(device.toString())).toString();
  }

  @Test public void registeredNodeNeedsTheSameUrlNodeAndARealKey() throws Exception {
    String url = "https://enroll.platform.example";
    String key = "privkey:" + "ab".repeat(32);
    assertTrue(EnrollmentIdentity.registered(state(url, "n1", key), url));
    // Changing only the URL, only the profile node or only the key each makes the node
    // unregistered, and so does unparsable text.
    assertFalse(EnrollmentIdentity.registered(state(url, "n1", key), "https://other.example"));
    assertFalse(EnrollmentIdentity.registered(state(url, "n2", key), url));
    assertFalse(EnrollmentIdentity.registered(state(url, "n1", "privkey:" + "0".repeat(64)), url));
    assertFalse(EnrollmentIdentity.registered("{broken", url));
    File file = File.createTempFile("state", ".json");
    // A file of 1024 * 1024 + 1 bytes is not taken as a registered node.
    Files.write(file.toPath(), new byte[1024 * 1024 + 1]);
    assertFalse(EnrollmentIdentity.hasRegisteredNode(file, url));
    Files.write(file.toPath(), state(url, "n1", key).getBytes(StandardCharsets.UTF_8));
    // The same valid document, written to disk, passes the file check.
    assertTrue(EnrollmentIdentity.hasRegisteredNode(file, url));
  }
}
