/*
 * Checks that UpdateFeed reads the version code of the built APK from a local HTTP server that
 * answers only Range requests. It must throw IOException when the file's ETag changes between
 * requests. serve counts requests, so the ETag switch lands on a chosen request.
 */
package com.jaldaria.controllerlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class UpdateFeedTest {
  /** Serves the built APK by byte ranges; from request number changeAt on, its ETag changes. */
  private static HttpServer serve(byte[] apk, int changeAt) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    AtomicInteger requests = new AtomicInteger();
    server.createContext("/rna.apk", exchange -> {
      // Drops the "bytes=" prefix; a limit of -1 keeps an empty start. For example, "bytes=-22"
      // serves length-22 through length-1, and "bytes=0-99" serves 0 through 99, clipped to the
      // last byte.
      String[] range = exchange.getRequestHeaders().getFirst("Range").substring(6).split("-", -1);
      int start = range[0].isEmpty() ? Math.max(0, apk.length - Integer.parseInt(range[1])) : Integer.parseInt(range[0]);
      int end = range[0].isEmpty() ? apk.length - 1 : Math.min(apk.length - 1, Integer.parseInt(range[1]));
      exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + apk.length);
      // From request changeAt on, the ETag is "b": Integer.MAX_VALUE keeps it "a" throughout,
      // while 2 changes it on the second request.
      exchange.getResponseHeaders().add("ETag", requests.incrementAndGet() >= changeAt ? "\"b\"" : "\"a\"");
      exchange.sendResponseHeaders(206, end - start + 1);
      try (OutputStream out = exchange.getResponseBody()) { out.write(apk, start, end - start + 1); }
    });
    server.start();
    return server;
  }

  @Test public void readsTheVersionByRangesAndRefusesAChangedFile() throws Exception {
    // Reads the packaged APK from target, so that file must exist; its BuildConfig.VERSION_CODE is
    // the expected result.
    byte[] apk = Files.readAllBytes(Paths.get("target/app.apk"));
    HttpServer good = serve(apk, Integer.MAX_VALUE);
    try {
      URL url = new URL("http://127.0.0.1:" + good.getAddress().getPort() + "/rna.apk");
      assertEquals(BuildConfig.VERSION_CODE, new UpdateFeed(url).check().code);
    } finally { good.stop(0); }
    HttpServer changing = serve(apk, 2);
    try {
      URL url = new URL("http://127.0.0.1:" + changing.getAddress().getPort() + "/rna.apk");
      assertThrows(IOException.class, () -> new UpdateFeed(url).check());
    } finally { changing.stop(0); }
  }
}
