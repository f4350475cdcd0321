/*
 * Parses AndroidManifest.xml from the built target/app.apk with ApkVersion.fromManifest and
 * expects the package name, version code and version name from BuildConfig. The same bytes cut to
 * half their length must raise IOException.
 */
package com.jaldaria.controllerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.junit.Test;

public class ApkVersionTest {
  @Test public void readsTheBuiltManifestAndRefusesABrokenOne() throws Exception {
    byte[] xml;
    try (ZipFile apk = new ZipFile("target/app.apk")) {
      xml = apk.getInputStream(apk.getEntry("AndroidManifest.xml")).readAllBytes();
    }
    ApkVersion version = ApkVersion.fromManifest(xml);
    assertEquals("com.jaldaria.controllerlink", version.packageName);
    assertEquals(BuildConfig.VERSION_CODE, version.code);
    assertEquals(BuildConfig.VERSION_NAME, version.name);
    assertThrows(IOException.class, () -> ApkVersion.fromManifest(Arrays.copyOf(xml, xml.length / 2)));
  }
}
