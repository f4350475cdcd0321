/*
 * Reads a compiled binary manifest chunk by chunk, keeps the most recent string-pool chunk, and
 * treats the first chunk of type 0x0102 as the root element, which must be named manifest. From
 * its attributes it takes the unnamespaced package string and the android-namespace versionName,
 * versionCode and versionCodeMajor, then combines the two codes into one 64-bit value. Every
 * structural failure, including buffer index errors, becomes the same IOException.
 */
package com.jaldaria.controllerlink;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Parses the package name, versionCode, versionCodeMajor and versionName from an Android binary manifest. */
final class ApkVersion {
  final String packageName; final long code; final String name;
  ApkVersion(String packageName, long code, String name) {
    this.packageName = packageName; this.code = code; this.name = name;
  }
  private static int u16(ByteBuffer b, int at) { return b.getShort(at) & 0xffff; }
  static ApkVersion fromManifest(byte[] xml) throws IOException {
    ByteBuffer b = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
    try {
      // The header must carry type 0x0003 and a total size equal to the array length.
      if (u16(b, 0) != 0x0003 || b.getInt(4) != xml.length) throw invalid();
      int off = u16(b, 2), max = xml.length; ByteBuffer strings = null;
      while (off < max) {
        int type = u16(b, off), header = u16(b, off + 2), size = b.getInt(off + 4);
        // Comparing size with max - off instead of off + size avoids int overflow on huge sizes.
        if (header < 8 || size < header || size > max - off) throw invalid();
        ByteBuffer chunk = b.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) chunk).position(off);
        ((Buffer) chunk).limit(off + size);
        // Slicing gives chunk-relative offsets and makes any read past the chunk throw, which
        // becomes invalid.
        chunk = chunk.slice().order(ByteOrder.LITTLE_ENDIAN);
        if (type == 0x0001) strings = chunk;
        else if (type == 0x0102) {
          if (strings == null || !"manifest".equals(string(strings, chunk.getInt(header + 4))))
            throw invalid();
          int start = header + u16(chunk, header + 8), stride = u16(chunk, header + 10),
              count = u16(chunk, header + 12);
          // Checking in long keeps start + stride*count from overflowing; for example header 16,
          // start offset 20, stride 20 and count 3 put attributes at 36 through 96, which must fit
          // in size.
          if (stride < 20 || start < header + 20 || start + (long) stride * count > size)
            throw invalid();
          String pkg = ""; long code = -1, major = 0; String versionName = "";
          for (int i = 0; i < count; i++) {
            int e = start + i * stride;
            // Each attribute holds a namespace index at 0, a name index at 4, a value type byte at
            // 15 and data at 16; type 3 data is read as a string-pool index.
            int ns = chunk.getInt(e), name = chunk.getInt(e + 4),
                value = chunk.getInt(e + 16);
            int valueType = chunk.get(e + 15) & 0xff;
            String attr = string(strings, name);
            if (ns == -1 && "package".equals(attr) && valueType == 3)
              pkg = string(strings, value);
            if (ns >= 0 && "http://schemas.android.com/apk/res/android".equals(string(strings, ns))) {
              if ("versionName".equals(attr) && valueType == 3) versionName = string(strings, value);
              if (valueType == 0x10 || valueType == 0x11) {
                // versionCode is zero-extended, while versionCodeMajor keeps its sign so a
                // negative value is rejected below.
                if ("versionCode".equals(attr)) code = value & 0xffffffffL;
                if ("versionCodeMajor".equals(attr)) major = value;
              }
            }
          }
          if (pkg.isEmpty() || code < 0 || major < 0) throw invalid();
          // For major 1 and code 5 the result is (1 << 32) | 5 = 4294967301.
          return new ApkVersion(pkg, (major << 32) | code, versionName);
        }
        off += size;
      }
      throw invalid();
    } catch (IndexOutOfBoundsException | IllegalArgumentException cause) {
      throw invalid();
    }
  }
  private static String string(ByteBuffer b, int index) throws IOException {
    // The index must be below the pool's string count at offset 8 and must leave room for an
    // offset entry.
    if (index < 0 || index >= b.getInt(8) || index >= b.limit() / 4) throw invalid();
    // The string-data offset is relative to this String Pool header, not
    // to the whole binary manifest.
    int offset = b.getInt(u16(b, 2) + index * 4);
    long at = (long) b.getInt(20) + offset;
    if (offset < 0 || at < 0 || at >= b.limit()) throw invalid();
    int p = (int) at, units, bytes;
    boolean utf8 = (b.getInt(16) & 0x100) != 0;
    // UTF-8 entries begin with a character count of one or two bytes, which is skipped, then a
    // byte count; a first byte of 0x80 followed by 0xC8 gives 200 bytes.
    if (utf8) { if (b.get(p) < 0) p++; p++; units = b.get(p) & 0xff; p++;
      if (units >= 128) { units = ((units & 0x7f) << 8) | (b.get(p) & 0xff); p++; }
      if (units > b.limit() - p) throw invalid();
      // The slice shares the manifest's array, so arrayOffset maps p back to the right position.
      return new String(b.array(), b.arrayOffset() + p, units, StandardCharsets.UTF_8);
    }
    // UTF-16 lengths use one 16-bit unit, or two when the high bit is set.
    units = u16(b, p); p += 2; if ((units & 0x8000) != 0) { units = ((units & 0x7fff) << 16) | u16(b, p); p += 2; }
    if (units > (b.limit() - p) / 2) throw invalid();
    bytes = units * 2;
    return new String(b.array(), b.arrayOffset() + p, bytes, StandardCharsets.UTF_16LE);
  }
  private static IOException invalid() { return new IOException("Invalid APK manifest"); }
}
