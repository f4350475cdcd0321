/*
 * Polls an update feed on one worker thread and, when it reports an APK for this package with a
 * higher version code than the running build, shows the entry button; tapping it opens a dialog
 * that fetches the file, shows progress and hands it to the system installer. Scheduling lives on
 * the main looper: start arms a delayed check, the worker posts each result back, and that
 * callback sets offered, picks the next delay and reschedules. offered, download, checking and
 * nextCheck change only in main-thread callbacks, while cleaned is used only on the worker. close
 * ends scheduling, dismisses any dialog and shuts the worker down.
 */
package com.jaldaria.controllerlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Periodically checks for a newer APK and downloads it when the user asks. */
final class AppUpdates {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * One Runnable instance is kept so removeCallbacks can match and drop the pending post.
     */
    private final Runnable check = this::check;
    private final Activity home;
    private final Button entry;
    private final UpdateFeed feed;
    /**
     * Non-null while a download dialog is open; the dismiss listener clears it, and the click
     * listener refuses to start a second one meanwhile.
     */
    private Download download;
    private ApkVersion offered;
    private boolean active;
    private boolean checking;
    private boolean cleaned;
    /**
     * Volatile because cancelled() may read it off the main thread during a transfer.
     */
    private volatile boolean closed;
    /**
     * Deadline on the elapsedRealtime clock; the initial zero makes the first start check at once.
     */
    private long nextCheck;

    AppUpdates(Activity home, Button entry) {
        this.home = home;
        this.entry = entry;
        try {
            feed = new UpdateFeed(new URL(UpdateFeed.ADDRESS));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e); // compile-time constant; never shippable if malformed
        }
        // A compound drawable needs its bounds set before setCompoundDrawablesRelative, so the 6
        // dp dot is sized here.
        int dot = GlassUi.dp(home, 6);
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        badge.setColor(0xFFD83A43);
        badge.setBounds(0, 0, dot, dot);
        entry.setCompoundDrawablesRelative(badge, null, null, null);
        entry.setCompoundDrawablePadding(GlassUi.dp(home, 8));
        // Stays hidden until a check finds a newer build.
        entry.setVisibility(View.GONE);
        entry.setOnClickListener(v -> {
            if (offered != null && download == null) {
                download = new Download(offered);
                download.start();
            }
        });
    }

    /**
     * nextCheck is kept across stop, so start resumes the same timetable rather than checking
     * again at once.
     */
    void start() { active = true; schedule(); }

    /**
     * A check already on the worker still completes, but schedule then does nothing because active
     * is false.
     */
    void stop() { active = false; main.removeCallbacks(check); }

    void close() {
        // Set first so that posted callbacks and the transfer's cancelled() see it before the
        // worker is interrupted.
        closed = true;
        stop();
        if (download != null) download.dialog.dismiss();
        worker.shutdownNow();
        // Also drops any result posts still queued, not just the check runnable.
        main.removeCallbacksAndMessages(null);
    }

    private void schedule() {
        // Removing first means repeated calls never queue two checks.
        main.removeCallbacks(check);
        if (!active || closed || checking) return;
        // Past deadlines clamp to zero: a nextCheck five seconds ago runs immediately.
        main.postDelayed(check, Math.max(0, nextCheck - SystemClock.elapsedRealtime()));
    }

    private void check() {
        // State may change between posting and running, so the guards are repeated here.
        if (!active || closed || checking) return;
        checking = true;
        worker.execute(() -> {
            // The cache is cleaned once per instance, on the worker, before the first feed
            // request.
            if (!cleaned) {
                cleanCache();
                cleaned = true;
            }
            ApkVersion detected = null;
            try {
                detected = feed.check();
            } catch (IOException | RuntimeException ignored) {
                // A failed check simply offers no update and retries sooner.
            }
            // Copied into a final local so the main-thread lambda can capture it.
            ApkVersion version = detected;
            main.post(() -> {
                if (closed) return;
                checking = false;
                // With VERSION_CODE 29, a feed entry for this package with code 30 is offered;
                // code 29 or a different package name gives null and hides the button.
                offered = version != null && home.getPackageName().equals(version.packageName)
                        && version.code > BuildConfig.VERSION_CODE ? version : null;
                entry.setVisibility(offered == null ? View.GONE : View.VISIBLE);
                if (offered != null) entry.setContentDescription("有新版本，" + title(offered));
                // A failed or empty check retries after one minute; any parsed answer, even an
                // older version, waits fifteen minutes.
                nextCheck = SystemClock.elapsedRealtime() + (version == null ? 60_000L : 15 * 60_000L);
                schedule();
            });
        });
    }

    private void cleanCache() {
        // listFiles returns null when the directory is missing or unreadable.
        File[] files = UpdatePackage.directory(home).listFiles();
        if (files == null) return;
        // Names like rna-<code>.apk are removed once their code is not above the running build;
        // download-prefixed files older than 24 hours are removed too.
        for (File f : files) {
            String name = f.getName();
            if (name.matches("rna-[0-9]{1,19}\\.apk")) {
                try {
                    // substring(4, length - 4) strips the prefix and extension: rna-29.apk yields
                    // 29, which is deleted at VERSION_CODE 29. Up to 19 digits can exceed the long
                    // range, hence the caught NumberFormatException.
                    if (Long.parseLong(name.substring(4, name.length() - 4))
                            <= BuildConfig.VERSION_CODE) f.delete();
                } catch (NumberFormatException ignored) {
                }
            } else if (name.startsWith("download-") && System.currentTimeMillis()
                    - f.lastModified() > 24 * 60 * 60_000L) f.delete();
        }
    }

    private static String title(ApkVersion version) {
        return version.name.isEmpty() ? "升级应用" : "升级到 " + version.name;
    }

    /**
     * Owns one dialog and one fetch; as a Transfer it receives progress and is polled for
     * cancellation.
     */
    private final class Download implements UpdatePackage.Transfer {
        final ApkVersion target;
        final AlertDialog dialog;
        final TextView note;
        final ProgressBar bar;
        volatile boolean cancelled;
        /**
         * Set only on the main thread after a fetch succeeds while the dialog is still showing.
         */
        File ready;

        Download(ApkVersion target) {
            this.target = target;
            int pad = GlassUi.dp(home, 24);
            LinearLayout content = new LinearLayout(home);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(pad, pad / 2, pad, pad / 2);
            note = new TextView(home);
            note.setTextColor(GlassUi.INK);
            note.setTextSize(15f);
            note.setText("正在下载安装包…");
            content.addView(note);
            bar = new ProgressBar(home, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            // Indeterminate until progress reports a known total.
            bar.setIndeterminate(true);
            LinearLayout.LayoutParams barLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    GlassUi.dp(home, 8));
            barLayout.topMargin = GlassUi.dp(home, 12);
            content.addView(bar, barLayout);
            // Both buttons start with null listeners, so they dismiss by default; start replaces
            // the install button's listener so tapping it no longer dismisses automatically.
            dialog = new AlertDialog.Builder(home)
                    .setTitle(title(target))
                    .setView(content)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("安装更新", null)
                    .create();
        }

        void start() {
            // The listener fires on any dismissal, so cancelling, install and close all mark the
            // transfer cancelled; download is cleared only if it still points at this instance.
            dialog.setOnDismissListener(d -> {
                cancelled = true;
                if (download == this) download = null;
            });
            dialog.show();
            GlassUi.styleDialog(dialog);
            // getButton returns null before show, so this must come after dialog.show().
            Button install = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            install.setVisibility(View.GONE);
            install.setOnClickListener(v -> install());
            worker.execute(() -> {
                try {
                    // Runs on the same single worker as feed checks, so a download queues behind
                    // an in-flight check and the reverse.
                    File apk = UpdatePackage.fetch(home, feed, target, this);
                    main.post(() -> {
                        // A result arriving after dismissal or close is dropped.
                        if (cancelled() || !dialog.isShowing()) return;
                        ready = apk;
                        bar.setVisibility(View.GONE);
                        note.setText("安装包已验证，可以覆盖安装。");
                        install.setVisibility(View.VISIBLE);
                    });
                } catch (Exception ex) {
                    // UpdateError messages are shown as they are; every other failure gets one
                    // generic message.
                    String message = ex instanceof UpdatePackage.UpdateError
                            ? ex.getMessage() : "下载失败，请检查手柄网络后重试";
                    main.post(() -> {
                        if (cancelled() || !dialog.isShowing()) return;
                        bar.setVisibility(View.GONE);
                        note.setText(message);
                        // Zeroing nextCheck makes schedule re-check the feed at once.
                        nextCheck = 0;
                        schedule();
                    });
                }
            });
        }

        @Override public boolean cancelled() {
            // The interrupt check covers shutdownNow from close while fetch runs on the worker.
            return cancelled || closed || Thread.currentThread().isInterrupted();
        }

        @Override public void progress(long n, long total) {
            main.post(() -> {
                if (cancelled() || !dialog.isShowing()) return;
                if (total > 0) {
                    // n = 512 and total = 1024 give 50; min caps overshoot at 100, and 100
                    // switches the note to the verifying text.
                    int percent = (int) Math.min(100.0, n * 100.0 / total);
                    bar.setIndeterminate(false);
                    bar.setProgress(percent);
                    note.setText(percent == 100 ? "正在验证安装包…" : "正在下载 · " + percent + "%");
                } else {
                    // With no known total the byte count is shown in MiB with one decimal: 3145728
                    // bytes shows 3.0.
                    note.setText(String.format(Locale.ROOT,
                            "正在下载 · %.1f MB", n / 1048576.0));
                }
            });
        }

        private void install() {
            // The file can be gone after the fetch, so the dialog closes and the user is told to
            // download again.
            if (ready == null || !ready.isFile()) {
                dialog.dismiss();
                Toast.makeText(home, "安装包已清理，请重新下载", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // From Android 8 the app needs the install-unknown-apps grant; the user is sent to
                // settings and the dialog stays open so they can tap install again on return.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !home.getPackageManager()
                        .canRequestPackageInstalls()) {
                    note.setText("请允许此应用安装更新，返回后点「安装更新」。");
                    home.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + home.getPackageName())));
                    return;
                }
                // The file is passed as a content URI with a read grant so the installer can open
                // it.
                Uri uri = UpdateFileProvider.uri(home, ready);
                home.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                dialog.dismiss();
            } catch (RuntimeException e) {
                // Failures such as no activity handling the intent leave the dialog open with a
                // message.
                note.setText("无法打开系统安装界面，请检查手柄的安装权限。");
            }
        }
    }
}
