/*
 * Reads a saved JSON store whose values are Base64 text and decides whether it holds a node
 * enrolled with the given control URL. hasRegisteredNode limits the file to 1 MiB and passes its
 * text to registered, which follows the current profile name to its profile entry, then to that
 * profile's own stored state and its node config. Parse and decode failures in registered give
 * false rather than an exception; only file I/O errors escape hasRegisteredNode.
 */
package com.jaldaria.controllerlink;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/** Checks that saved node state holds a complete enrollment for the given control URL. */
final class EnrollmentIdentity {
    static boolean hasRegisteredNode(File file, String controlUrl)
            throws Exception {
        if (!file.isFile()) return false;
        // Empty files and those over 1 MiB are rejected before reading.
        if (file.length() <= 0 || file.length() > 1024 * 1024) return false;
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // The size is checked again while reading, in case the file grew after the length
                // check.
                if (out.size() + n > 1024 * 1024) return false;
                out.write(buffer, 0, n);
            }
            return registered(new String(out.toByteArray(),
                    StandardCharsets.UTF_8), controlUrl);
        }
    }

    static boolean registered(String store, String controlUrl) {
        try {
            JSONObject prefs = new JSONObject(store);
            String current = decoded(prefs, "_current-profile");
            // The current profile must be named profile- followed by letters or digits.
            if (!current.matches("profile-[A-Za-z0-9]+")) return false;
            JSONObject profiles = new JSONObject(decoded(prefs, "_profiles"));
            JSONObject profile = null;
            Iterator<String> keys = profiles.keys();
            while (keys.hasNext()) {
                JSONObject candidate = profiles.optJSONObject(keys.next());
                // The list is searched for the entry whose Key equals the current profile name.
                if (candidate != null && current.equals(candidate.optString("Key"))) {
                    profile = candidate;
                    break;
                }
            }
            // Trailing slashes are trimmed only from the stored URL, so a stored value ending in
            // slashes still matches the given URL, while a controlUrl with a trailing slash never
            // matches.
            if (profile == null || !controlUrl.equals(
                    profile.optString("ControlURL").replaceAll("/+$", ""))) return false;
            // That profile's state is stored under the profile name itself.
            JSONObject deviceStore =
                    new JSONObject(decoded(prefs, current));
            if (!controlUrl.equals(deviceStore.optString("ControlURL").replaceAll("/+$", ""))) {
                return false;
            }
            JSONObject config = deviceStore.optJSONObject("Config");
            if (config == null) return false;
            String nodeId = config.optString("NodeID");
            String privateKey = config.optString("PrivateNodeKey");
            // NodeID must be non-empty and equal in both the profile entry and the config, and the
            // private key must be privkey: followed by 64 lowercase hex digits.
            return !nodeId.isEmpty()
                    && nodeId.equals(profile.optString("NodeID"))
                    && privateKey.matches("privkey:[a-f0-9]{64}")
                    && !privateKey.equals("privkey:"
                            + new String(new char[64]).replace('\0', '0'));
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * getString throws on a missing key and Base64.decode throws on malformed input; registered
     * catches both.
     */
    private static String decoded(JSONObject prefs, String key) throws Exception {
        return new String(Base64.decode(
                prefs.getString(key), Base64.DEFAULT),
                StandardCharsets.UTF_8);
    }
}
