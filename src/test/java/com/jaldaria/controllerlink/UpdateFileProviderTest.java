/*
 * Registers UpdateFileProvider under its authority and checks three things. A file written into
 * UpdatePackage.directory must read back byte for byte through UpdateFileProvider.uri. An encoded
 * parent-directory path to a file outside must give FileNotFoundException. Opening the served file
 * for writing must throw.
 */
package com.jaldaria.controllerlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateFileProviderTest {
  @Test public void servesOnlyDownloadedApksReadOnly() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(UpdateFileProvider.class, "com.jaldaria.controllerlink.updates");
    File directory = UpdatePackage.directory(context);
    directory.mkdirs();
    File apk = new File(directory, "rna-30.apk");
    Files.write(apk.toPath(), new byte[] {1, 2, 3});
    try (InputStream in = context.getContentResolver().openInputStream(UpdateFileProvider.uri(context, apk))) {
      assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
    }
    File other = new File(context.getCacheDir(), "secret.apk");
    Files.write(other.toPath(), new byte[] {9});
    // %2F is an encoded slash, so the path decodes to ../secret.apk, aiming one level above the
    // provider's root at the file just written.
    Uri outside = Uri.parse("content://com.jaldaria.controllerlink.updates/..%2Fsecret.apk");
    assertThrows(FileNotFoundException.class, () -> context.getContentResolver().openInputStream(outside));
    assertThrows(Exception.class, () -> context.getContentResolver().openOutputStream(UpdateFileProvider.uri(context, apk)));
  }
}
