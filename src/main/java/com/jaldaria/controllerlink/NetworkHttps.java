/*
 * Sends one HTTP/1.0 GET or POST over TLS through a given Android Network. It opens a plain socket
 * from that network's factory, passes its descriptor to SocketRouting.pin with the link's
 * interface name on API 29 and above, and layers the default SSL socket factory with hostname
 * checking on top. request resolves the host through the same Network and tries up to four
 * addresses under one shared 15-second deadline, buffering at most 16384 bytes of reply. response
 * splits that raw reply into a status and a body. get and body accept only status 200, while post
 * hands any status back to the caller.
 */
package com.jaldaria.controllerlink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** HTTPS client that uses the target on-link interface while keeping system DNS/TLS semantics. */
final class NetworkHttps {
  /**
   * Parsed reply: the three-digit status code and the decoded text after the blank line that ends
   * the headers.
   */
  static final class Response {
    final int status;
    final String body;

    Response(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }

  /**
   * Any status other than 200 becomes HTTP_RESPONSE_INVALID, so callers only ever receive a
   * success body.
   */
  static String get(Context context, Network network, URL url) throws Exception {
    final var response = request(context, network, url, null);
    if (response.status != 200) throw new IllegalStateException("HTTP_RESPONSE_INVALID");
    return response.body;
  }

  /**
   * The body is sent as UTF-8 with a Content-Length of its byte count; error statuses are returned
   * rather than thrown, so their JSON bodies stay readable.
   */
  static Response post(Context context, Network network, URL url, String body) throws Exception {
    return request(context, network, url, body.getBytes(StandardCharsets.UTF_8));
  }

  private static Response request(
      Context context, Network network, URL url, byte[] body) throws Exception {
    // Non-HTTPS URLs and any URL carrying user info are refused before any lookup or socket work.
    if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) {
      throw new IllegalArgumentException("HTTPS_REQUIRED");
    }
    if (network == null) throw new IllegalStateException("ENROLLMENT_NETWORK_UNAVAILABLE");
    final var properties =
        context.getSystemService(ConnectivityManager.class).getLinkProperties(network);
    // The interface name is needed for SocketRouting.pin below, so a network without link
    // properties or an interface name fails here.
    if (properties == null || properties.getInterfaceName() == null) {
      throw new IllegalStateException("NETWORK_UNAVAILABLE");
    }
    // One deadline 15 s from now bounds every attempt; remaining() derives each connect and read
    // timeout from it.
    final var expires = SystemClock.elapsedRealtime() + 15_000L;
    // Resolution goes through the given Network, so the addresses come from that network's DNS.
    final var addresses = network.getAllByName(url.getHost());
    final var port = url.getPort() == -1 ? 443 : url.getPort();
    // This error is thrown only when the lookup yields no addresses, because the loop then never
    // runs.
    Exception lastError = new IllegalStateException("DNS_NO_RESULTS");
    // At most the first four addresses are tried, in order. A failure of any kind, including an
    // oversize reply or a bad path, moves on to the next address unless the deadline has already
    // passed.
    for (var index = 0; index < Math.min(addresses.length, 4); index++) {
      try {
        try (var raw = network.getSocketFactory().createSocket()) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // fromSocket returns a duplicate descriptor, so closing it here leaves raw open;
            // pinning has to happen before connect.
            try (var descriptor = ParcelFileDescriptor.fromSocket(raw)) {
              SocketRouting.pin(descriptor.getFileDescriptor(), properties.getInterfaceName());
            }
          }
          // Each connect waits for the smaller of 4 s and the time left; with 2.5 s left it gets
          // 2500 ms.
          raw.connect(new InetSocketAddress(addresses[index], port), Math.min(4_000, remaining(expires)));
          raw.setSoTimeout(remaining(expires));
          final var factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
          // The TLS socket wraps the connected raw socket with autoClose true and uses the URL
          // host for the certificate check.
          try (var socket = (SSLSocket) factory.createSocket(raw, url.getHost(), port, true)) {
            final var parameters = socket.getSSLParameters();
            // Turns on HTTPS hostname verification for the handshake, which a plain SSLSocket does
            // not apply by default.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
            socket.startHandshake();
            // getFile includes the query, for example /key?v=90, and an empty file becomes "/". CR
            // or LF is refused so the path cannot add header lines.
            final var path = url.getFile().isEmpty() ? "/" : url.getFile();
            if (path.contains("\r") || path.contains("\n")) throw new IllegalArgumentException("INVALID_PATH");
            // The default port is left out of the Host header; port 8443 gives host:8443.
            final var hostHeader = url.getHost() + (port == 443 ? "" : ":" + port);
            // HTTP/1.0 with Connection: close makes the server end the reply at EOF, which the
            // read loop depends on.
            var request = (body == null ? "GET " : "POST ") + path + " HTTP/1.0\r\n"
                + "Host: " + hostHeader + "\r\nAccept: application/json\r\nConnection: close\r\n";
            if (body != null) {
              request += "Content-Type: application/json\r\nContent-Length: " + body.length + "\r\n";
            }
            request += "\r\n";
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            if (body != null) socket.getOutputStream().write(body);
            socket.getOutputStream().flush();
            try (var input = socket.getInputStream(); var output = new ByteArrayOutputStream()) {
              final var buffer = new byte[2048];
              while (true) {
                // The read timeout is reset before every read to the time left, so a slow trickle
                // of data cannot outlast the overall deadline.
                socket.setSoTimeout(remaining(expires));
                final var count = input.read(buffer);
                if (count == -1) break;
                // The 16384-byte cap covers headers and body together.
                if (output.size() + count > 16_384) throw new IllegalStateException("RESPONSE_TOO_LARGE");
                output.write(buffer, 0, count);
              }
              return response(output.toByteArray());
            }
          }
        }
      } catch (Exception error) {
        lastError = error;
        // Once the deadline has passed, the remaining addresses are skipped and the last error is
        // rethrown.
        if (SystemClock.elapsedRealtime() >= expires) break;
      }
    }
    throw lastError;
  }

  /**
   * Milliseconds until the deadline, or SocketTimeoutException when none are left; the int cast
   * holds because the span is at most 15000.
   */
  private static int remaining(long expires) throws SocketTimeoutException {
    final var value = expires - SystemClock.elapsedRealtime();
    if (value <= 0) throw new SocketTimeoutException("HTTPS_TIMEOUT");
    return (int) value;
  }

  /**
   * Parses a raw reply and accepts only status 200.
   */
  static String body(byte[] payload) throws Exception {
    final var response = response(payload);
    if (response.status != 200) throw new IllegalStateException("HTTP_RESPONSE_INVALID");
    return response.body;
  }

  /**
   * Requires a status line such as "HTTP/1.1 200 OK" and a blank line within the first 8192
   * characters. Chunked or compressed replies are refused rather than decoded.
   */
  static Response response(byte[] payload) throws Exception {
    final var text = new String(payload, StandardCharsets.UTF_8);
    final var separator = text.indexOf("\r\n\r\n");
    if (separator < 0 || separator > 8_192
        || !text.matches("(?s)^HTTP/1\\.[01] [1-5][0-9]{2} [^\\r\\n]*\\r\\n.*")) {
      throw new IllegalStateException("HTTP_RESPONSE_INVALID");
    }
    final String headers = text.substring(0, separator).toLowerCase(Locale.ROOT);
    if (headers.contains("\r\ntransfer-encoding:")
        || headers.contains("\r\ncontent-encoding:")) {
      throw new IllegalStateException("HTTP_ENCODING_UNEXPECTED");
    }
    String body = text.substring(separator + 4);
    // When a Content-Length header is present, it must equal the UTF-8 byte length of the
    // re-encoded body; otherwise the reply counts as truncated.
    Matcher length = Pattern.compile("(?m)^content-length: *([0-9]+)\\r?$").matcher(headers);
    if (length.find() && Long.parseLong(length.group(1)) != body.getBytes(StandardCharsets.UTF_8).length) {
      throw new IllegalStateException("HTTP_BODY_TRUNCATED");
    }
    // The status digits sit at fixed offsets 9 to 11, so "HTTP/1.1 404 Not Found" gives 404.
    return new Response(Integer.parseInt(text.substring(9, 12)), body);
  }
}
