/*
 * Reads the version metadata of a remote APK without downloading all of it. It uses HTTP
 * byte-range requests to find the ZIP end-of-central-directory record in the file's tail, load the
 * central directory, and locate the AndroidManifest.xml entry. It then fetches that entry's local
 * header and data, inflates them if needed, checks the CRC, and hands the bytes to ApkVersion.
 * Every read after the first is pinned to the tail's total size and ETag, so the parts all come
 * from one version of the file.
 */
package com.jaldaria.controllerlink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;

final class UpdateFeed {
    static final String ADDRESS = "https://downloads.example/rna.apk";
    private static final int MAX_DIRECTORY = 2 * 1024 * 1024;
    private static final int MAX_MANIFEST = 512 * 1024;
    private final URL url;

    UpdateFeed(URL url) {
        this.url = url;
    }

    /**
     * Redirects are disabled, so a 3xx answer is treated as a failure by callers. The identity
     * encoding keeps byte ranges and Content-Length in terms of the raw file.
     */
    HttpURLConnection open() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(12_000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    /**
     * A negative offset asks for a suffix range. For example, length 8192 on a 100000-byte file
     * must answer bytes 91808-99999, and on a 5000-byte file bytes 0-4999. Any other status, range
     * or size mismatch throws.
     */
    private Part read(long offset, int length, Part metadata) throws IOException {
        HttpURLConnection connection = open();
        try {
            connection.setRequestProperty("Range", "bytes="
                    + (offset < 0 ? "-" + length : offset + "-" + (offset + length - 1)));
            // Weak tags are not sent as If-Match, but the total and tag are still compared against
            // the response below.
            if (metadata != null && metadata.tag != null && !metadata.tag.startsWith("W/")) {
                connection.setRequestProperty("If-Match", metadata.tag);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                throw invalid();
            }
            String range = connection.getHeaderField("Content-Range");
            if (range == null || !range.startsWith("bytes ")) throw invalid();
            String[] fields = range.substring(6).split("[-/]", -1);
            if (fields.length != 3) throw invalid();
            long start = Long.parseLong(fields[0]);
            long end = Long.parseLong(fields[1]);
            long total = Long.parseLong(fields[2]);
            // The answered range must match the request exactly, and the Content-Range header must
            // be self-consistent. Otherwise the byte count passed to exact would not match the
            // body.
            if (total <= 0 || start < 0 || end < start || end >= total
                    || end - start >= length
                    || start != (offset < 0 ? Math.max(0, total - length) : offset)
                    || end != (offset < 0 ? total - 1 : offset + length - 1)) {
                throw invalid();
            }
            String tag = connection.getHeaderField("ETag");
            if (metadata != null
                    && (metadata.total != total || metadata.tag != null && !metadata.tag.equals(tag))) {
                throw invalid();
            }
            try (InputStream input = connection.getInputStream()) {
                return new Part(exact(input, (int) (end - start + 1)), start, total, tag);
            }
        } catch (NumberFormatException ignored) {
            throw invalid();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Fills exactly length bytes and then requires end of stream. A short body or any surplus byte
     * both count as invalid.
     */
    private static byte[] exact(InputStream input, int length) throws IOException {
        byte[] value = new byte[length];
        for (int done = 0; done < value.length; ) {
            int read = input.read(value, done, value.length - done);
            if (read <= 0) throw invalid();
            done += read;
        }
        if (input.read() != -1) throw invalid();
        return value;
    }

    /**
     * Callers pass only the tail part, which ends at total-1. Any range at or after its start is
     * therefore already in memory. Earlier ranges are fetched with that part as metadata, so they
     * must come from the same file version.
     */
    private byte[] slice(long offset, int length, Part part) throws IOException {
        if (length <= 0 || offset < 0 || offset > part.total - length) throw invalid();
        if (offset >= part.start) {
            int begin = (int) (offset - part.start);
            return Arrays.copyOfRange(part.data, begin, begin + length);
        }
        return read(offset, length, part).data;
    }

    private static ByteBuffer little(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int u16(ByteBuffer buffer, int offset) {
        return buffer.getShort(offset) & 0xffff;
    }

    private static long u32(ByteBuffer buffer, int offset) {
        return buffer.getInt(offset) & 0xffffffffL;
    }

    // Locates the ZIP end-of-central-directory record whose comment reaches the buffer end.
    private static int endRecord(ByteBuffer buffer) {
        // Scans backward from the last position where a 22-byte record fits. It accepts a
        // signature only if that record's comment length ends exactly at the buffer end, which
        // skips signature bytes that happen to appear inside a comment.
        for (int position = buffer.limit() - 22; position >= 0; position--) {
            if (buffer.getInt(position) == 0x06054b50
                    && position + 22 + u16(buffer, position + 20) == buffer.limit()) {
                return position;
            }
        }
        return -1;
    }

    // Reads only the manifest of the remote APK through ranged requests.
    ApkVersion check() throws IOException {
        // The first guess of 8192 bytes covers archives with short comments. The retry fetches
        // 65557 bytes, the 22-byte record plus the largest 16-bit comment, and is needed only when
        // the tail did not already reach the file start.
        Part tail = read(-1, 8192, null);
        ByteBuffer buffer = little(tail.data);
        int end = endRecord(buffer);
        if (end < 0 && tail.start > 0) {
            tail = read(-1, 65557, tail);
            buffer = little(tail.data);
            end = endRecord(buffer);
        }
        // Both disk-number fields must be zero, so only single-disk archives are accepted.
        if (end < 0 || buffer.getInt(end + 4) != 0) throw invalid();
        long directorySize = u32(buffer, end + 12);
        long directoryOffset = u32(buffer, end + 16);
        // The directory must end exactly where the end record begins. For example, tail.start
        // 91808 with end 8170 requires offset plus size to equal 99978.
        if (directorySize > MAX_DIRECTORY || directoryOffset + directorySize != tail.start + end) {
            throw invalid();
        }
        ByteBuffer directory = little(slice(directoryOffset, (int) directorySize, tail));
        int position = 0;
        // Each entry has 46 fixed bytes followed by name, extra and comment fields. A trailing
        // remainder shorter than 46 bytes ends the loop, and having no manifest entry then throws.
        while (position + 46 <= directory.limit()) {
            if (directory.getInt(position) != 0x02014b50) throw invalid();
            int nameLength = u16(directory, position + 28);
            int entryLength = 46 + nameLength + u16(directory, position + 30)
                    + u16(directory, position + 32);
            if (position + entryLength > directory.limit()) throw invalid();
            String name = new String(directory.array(), position + 46, nameLength, StandardCharsets.UTF_8);
            if ("AndroidManifest.xml".equals(name)) {
                int method = u16(directory, position + 10);
                long compressed = u32(directory, position + 20);
                long uncompressed = u32(directory, position + 24);
                long local = u32(directory, position + 42);
                // Bit 0 of the general flags marks encryption. Both sizes are capped before being
                // cast to int.
                if ((u16(directory, position + 8) & 1) != 0
                        || compressed > MAX_MANIFEST || uncompressed > MAX_MANIFEST) {
                    throw invalid();
                }
                ByteBuffer header = little(slice(local, 30, tail));
                if (header.getInt(0) != 0x04034b50 || u16(header, 8) != method) throw invalid();
                // Data starts after the 30-byte local header plus its own name and extra lengths,
                // which may differ from the central directory's.
                long data = local + 30 + u16(header, 26) + u16(header, 28);
                byte[] packed = slice(data, (int) compressed, tail);
                byte[] manifest;
                if (method == ZipEntry.DEFLATED) {
                    // Raw deflate without a zlib wrapper, as used in ZIP entries. Closing the
                    // stream does not end an inflater passed in, so the finally block frees it.
                    Inflater inflater = new Inflater(true);
                    try (InputStream raw = new InflaterInputStream(new ByteArrayInputStream(packed), inflater)) {
                        // Using exact also rejects output longer or shorter than the recorded
                        // size.
                        manifest = exact(raw, (int) uncompressed);
                    } finally {
                        inflater.end();
                    }
                } else if (method == ZipEntry.STORED && packed.length == uncompressed) {
                    manifest = packed;
                } else {
                    throw invalid();
                }
                CRC32 crc = new CRC32();
                crc.update(manifest);
                if (crc.getValue() != u32(directory, position + 16)) throw invalid();
                return ApkVersion.fromManifest(manifest);
            }
            position += entryLength;
        }
        throw invalid();
    }

    private static IOException invalid() {
        return new IOException("Update metadata unavailable");
    }

    private static final class Part {
        final byte[] data;
        final long start;
        final long total;
        final String tag;

        Part(byte[] data, long start, long total, String tag) {
            this.data = data;
            this.start = start;
            this.total = total;
            this.tag = tag;
        }
    }
}
