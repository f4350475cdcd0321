package com.jaldaria.controllerlink;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Downloads an update APK into a cache subdirectory and checks that the downloaded file is a newer
 * build of this same app with the same signers. A file already present for the target version code
 * is reused only if it passes that check again. New downloads go to a temporary file that is
 * renamed into place only after verification.
 */
final class UpdatePackage {
    interface Transfer {
        void progress(long received, long total);

        boolean cancelled();
    }

    static final class UpdateError extends IOException {
        UpdateError(String message) {
            super(message);
        }
    }

    static File directory(Context context) {
        return new File(context.getCacheDir(), "apk-updates");
    }

    static File fetch(Context context, UpdateFeed feed, ApkVersion target, Transfer transfer)
            throws Exception {
        File directory = directory(context);
        // The second isDirectory check covers mkdirs failing because the directory appeared in the
        // meantime.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new UpdateError("更新缓存不可用");
        }
        File destination = new File(directory, "rna-" + target.code + ".apk");
        if (destination.isFile()) {
            try {
                verify(context, destination, target.code);
                return destination;
            } catch (IOException invalid) {
                // A stale or invalid cached file is removed so the download can retry. If removal
                // fails, the verification error propagates.
                if (!destination.delete()) throw invalid;
            }
        }
        HttpURLConnection connection = feed.open();
        File partial = File.createTempFile("download-", ".apk", directory);
        try {
            // The connection does not follow redirects, so a redirect also ends up here.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new UpdateError("下载服务暂不可用");
            }
            // The length is -1 when unknown, which passes the space check and skips the exact-size
            // check below.
            long knownSize = connection.getContentLengthLong();
            if (knownSize > directory.getUsableSpace()) {
                throw new UpdateError("手柄存储空间不足");
            }
            long received = 0;
            long reported = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    if (transfer.cancelled()) throw new UpdateError("下载已取消");
                    output.write(buffer, 0, count);
                    received += count;
                    long now = SystemClock.elapsedRealtime();
                    // Progress is throttled to one call per 200 ms. Because reported starts at 0,
                    // the first chunk reports at once.
                    if (now - reported >= 200) {
                        reported = now;
                        transfer.progress(received, knownSize);
                    }
                }
            }
            // An empty body always fails. A known length must match exactly.
            if (received == 0 || knownSize >= 0 && received != knownSize) {
                throw new UpdateError("安装包下载不完整");
            }
            if (transfer.cancelled()) throw new UpdateError("下载已取消");
            // Reporting received as the total marks completion even when the length was unknown.
            transfer.progress(received, received);
            verify(context, partial, target.code);
            if (!partial.renameTo(destination)) throw new UpdateError("保存安装包失败");
            return destination;
        } finally {
            connection.disconnect();
            // After a successful rename the temporary file no longer exists. On any failure it is
            // removed here.
            if (partial.exists()) partial.delete();
        }
    }

    static void verify(Context context, File file, long targetCode)
            throws IOException, PackageManager.NameNotFoundException {
        PackageManager packages = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
        PackageInfo downloaded = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (downloaded == null
                || !installed.packageName.equals(downloaded.packageName)) {
            throw new UpdateError("安装包无效或应用名称不匹配");
        }
        long newCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? downloaded.getLongVersionCode() : downloaded.versionCode;
        long currentCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.getLongVersionCode() : installed.versionCode;
        // For example, installed 41 and target 42 accepts only a download with code 42. A code of
        // 43 means the feed changed after the check.
        if (newCode <= currentCode || newCode != targetCode) {
            throw new UpdateError("下载版本已变化，请重新检查");
        }
        Signature[] expected = signers(installed);
        Signature[] actual = signers(downloaded);
        // Signers are compared as sets, so order and duplicates are ignored, and an empty list on
        // either side is rejected.
        if (expected == null || actual == null || expected.length == 0 || actual.length == 0
                || !new HashSet<>(Arrays.asList(expected))
                .equals(new HashSet<>(Arrays.asList(actual)))) {
            throw new UpdateError("安装包签名不匹配");
        }
    }

    /**
     * On API 28 and later it returns the current APK content signers. Earlier versions use the
     * legacy signatures array.
     */
    private static Signature[] signers(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
                : info.signatures;
    }
}
