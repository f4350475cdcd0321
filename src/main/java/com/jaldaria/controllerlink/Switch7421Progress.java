/*
 * Tracks how far one switch operation has got and turns that into a status label and a detail
 * text. start resets it for a new action, snapshot folds in a server report, and stage, uploaded,
 * verified, localComplete and failed move the phase. uncertain marks a lost link, and clear hides
 * it all. Elapsed time is kept as seconds measured at observedAt and, while ticking, grows by the
 * milliseconds between observedAt and the caller's now. Because of this, label, detail and delayed
 * all depend on the now the caller passes in.
 */
package com.jaldaria.controllerlink;

final class Switch7421Progress {
    private boolean active;
    private boolean ticking;
    private boolean finished;
    private boolean disconnected;
    private boolean measurementAvailable;
    private String action = "";
    private String phase = "";
    /**
     * -1 means no trusted percentage is shown.
     */
    private int percent = -1;
    /**
     * NaN means elapsed time is unknown, and the label then shows its time-pending text.
     */
    private double elapsedSeconds = Double.NaN;
    private double ageSeconds = Double.NaN;
    private long observedAt;

    /**
     * Gets a job's elapsed seconds from the first source that applies. A complete job's valid
     * reported elapsed comes first. Next, a final progress record decides alone, giving its value
     * or NaN. A complete job whose status is neither completed nor failed gives NaN. Otherwise the
     * result is the end time minus createdAt, where the end is finishedAt when complete and
     * serverTime when not. Example: createdAt 100 and serverTime 145 on a running job give 45. A
     * createdAt of 0, or an end before createdAt, gives NaN.
     */
    static double snapshotElapsed(
            boolean complete,
            double reportedElapsed,
            boolean finalProgressPresent,
            double finalProgressElapsed,
            String status,
            double createdAt,
            double finishedAt,
            double serverTime
    ) {
        if (complete && validSeconds(reportedElapsed)) return reportedElapsed;
        if (finalProgressPresent) {
            return validSeconds(finalProgressElapsed) ? finalProgressElapsed : Double.NaN;
        }
        if (complete && !"completed".equals(status) && !"failed".equals(status)) return Double.NaN;
        double endAt = complete ? finishedAt : serverTime;
        return createdAt > 0 && validSeconds(createdAt) && validSeconds(endAt)
                && endAt >= createdAt ? endAt - createdAt : Double.NaN;
    }

    void start(String nextAction, long now) {
        action = nextAction;
        // upload starts as queued, activate as activating, and any other action as checking.
        // Elapsed starts at 0 and ticks from now.
        phase = "upload".equals(action) ? "queued"
                : "activate".equals(action) ? "activating" : "checking";
        percent = -1;
        elapsedSeconds = 0;
        ageSeconds = Double.NaN;
        observedAt = now;
        active = true;
        ticking = true;
        finished = false;
        disconnected = false;
        measurementAvailable = false;
    }

    void snapshot(
            String actionName,
            String reportedPhase,
            int reportedPercent,
            String phaseSource,
            long acknowledgedBytes,
            long requestedBytes,
            boolean acknowledgedMeasurementAvailable,
            double nextElapsed,
            double nextAge,
            long now,
            boolean observationSettled
    ) {
        action = actionName;
        // Names outside the known set become unknown. Phases that cannot occur for the action are
        // also downgraded: activate cannot be transferring, awaiting_response or upload_confirmed,
        // and upload cannot be activating or waiting_restart.
        phase = knownPhase(reportedPhase) ? reportedPhase : "unknown";
        if ("activate".equals(action) && ("transferring".equals(phase)
                || "awaiting_response".equals(phase) || "upload_confirmed".equals(phase))) {
            phase = "unknown";
        } else if ("upload".equals(action) && ("activating".equals(phase)
                || "waiting_restart".equals(phase))) {
            phase = "unknown";
        }
        // Server success phases are shown as verifying, and a server failed becomes unknown. The
        // ready, verified and failed phases are set only by uploaded, verified and failed.
        if ("upload_confirmed".equals(phase) || "completed".equals(phase)) {
            phase = "verifying";
        } else if ("failed".equals(phase)) {
            phase = "unknown";
        }
        percent = -1;
        // Only trust a percentage that matches the acknowledged byte count of the expected firmware image
        if ("upload".equals(action) && ("transferring".equals(phase)
                || "awaiting_response".equals(phase))
                && "firmware_tcp_acked".equals(phaseSource)
                && requestedBytes == 631066L
                && acknowledgedBytes >= 0
                && acknowledgedBytes <= requestedBytes
                && reportedPercent >= 0
                && reportedPercent <= 100
                && reportedPercent == (int) Math.floor(acknowledgedBytes * 100.0 / requestedBytes)) {
            // Example: 315533 of 631066 acknowledged bytes gives floor(50.0) = 50, so only a
            // reported 50 is kept. Any other value leaves percent at -1.
            percent = reportedPercent;
        }
        // Negative, NaN or infinite values are stored as NaN.
        elapsedSeconds = validSeconds(nextElapsed) ? nextElapsed : Double.NaN;
        ageSeconds = validSeconds(nextAge) ? nextAge : Double.NaN;
        observedAt = now;
        active = true;
        // A settled observation stops the clock, so elapsed stays at nextElapsed instead of
        // growing.
        ticking = !observationSettled;
        finished = false;
        disconnected = false;
        measurementAvailable = acknowledgedMeasurementAvailable;
    }

    /**
     * Sets the phase without checking it against the known names. Elapsed and ticking are left
     * unchanged.
     */
    void stage(String nextPhase) {
        phase = nextPhase;
        percent = -1;
        finished = false;
        disconnected = false;
    }

    /**
     * An elapsed value measured for another action is dropped. active is set first because finish
     * does nothing when inactive. percent is set after finish because finish resets it to -1.
     */
    void uploaded(long now) {
        if (!"upload".equals(action)) elapsedSeconds = Double.NaN;
        action = "upload";
        active = true;
        finish("ready", now);
        percent = 100;
    }

    void verified(long now) {
        if (!"activate".equals(action)) elapsedSeconds = Double.NaN;
        action = "activate";
        active = true;
        finish("verified", now);
    }

    void localComplete(long now) {
        finish("local_complete", now);
    }

    void failed(long now) {
        finish("failed", now);
    }

    /**
     * Does nothing when inactive. For upload and activate the timer keeps running and the progress
     * stays unfinished. For other actions the elapsed time is frozen and the progress is marked
     * finished.
     */
    void uncertain(long now) {
        if (!active) return;
        disconnected = true;
        if (!job()) {
            elapsedSeconds = elapsed(now);
            observedAt = now;
            ticking = false;
            finished = true;
        }
    }

    /**
     * Leaves elapsed, age and the disconnected flag as they are; the next start or snapshot
     * overwrites them.
     */
    void clear() {
        active = false;
        ticking = false;
        finished = false;
        percent = -1;
        action = "";
        phase = "";
    }

    boolean active() {
        return active;
    }

    boolean job() {
        return "upload".equals(action) || "activate".equals(action);
    }

    boolean finished() {
        return finished;
    }

    /**
     * Example: awaiting_response with percent 80 is not determinate; only a live transferring
     * phase with a trusted percent is.
     */
    boolean determinate() {
        return active && !finished && !disconnected && "transferring".equals(phase) && percent >= 0;
    }

    int percent() {
        return percent;
    }

    /**
     * Elapsed is computed before ticking is cleared. Clearing it first would drop the time since
     * observedAt.
     */
    private void finish(String nextPhase, long now) {
        if (!active) return;
        elapsedSeconds = elapsed(now);
        observedAt = now;
        phase = nextPhase;
        percent = -1;
        ticking = false;
        finished = true;
        disconnected = false;
    }

    /**
     * Example: elapsedSeconds 12, observedAt 1000 and now 4500 while ticking give 12 + 3.5 = 15.5.
     * A clock that moves backwards adds 0.
     */
    double elapsed(long now) {
        if (!validSeconds(elapsedSeconds)) return Double.NaN;
        return elapsedSeconds + (ticking ? Math.max(0, now - observedAt) / 1000.0 : 0);
    }

    /**
     * Age is how old the last server sample was, and it grows while ticking. Example: an age of 8
     * seconds plus 2.5 seconds since observedAt gives 10.5, which is over 10, so the progress
     * counts as delayed. A disconnect counts as delayed until finished.
     */
    boolean delayed(long now) {
        return !finished && (disconnected || (validSeconds(ageSeconds)
                && ageSeconds + (ticking ? Math.max(0, now - observedAt) / 1000.0 : 0) > 10));
    }

    String label(long now) {
        String base = disconnected ? "进度待确认" : phaseLabel();
        // While connected, awaiting_response with a trusted percent replaces the phase label with
        // a transferred-percent text. Otherwise a percent is appended, with a prefix when
        // disconnected and an extra note when there is no live measurement and the progress is
        // unfinished.
        if (!disconnected && "awaiting_response".equals(phase) && percent >= 0) {
            base = "数据已传输 " + percent + "% · 等待交换机确认";
        } else if (percent >= 0) {
            base += (disconnected ? " · 上次上传 " : " ") + percent + "%"
                    + (!measurementAvailable && !finished && !disconnected ? "（上次确认）" : "");
        }
        double seconds = elapsed(now);
        // Elapsed is truncated to whole seconds before formatting.
        return base + "  ·  " + (validSeconds(seconds) ? "已用 " + duration((long) seconds) : "用时待更新");
    }

    String detail(long now) {
        // The disconnected text overrides every phase, and the delay note is not added to it.
        if (disconnected) {
            return "连接暂时中断。当前显示上次进度，请查询确认，勿重复提交或断电。";
        }
        String detail = switch (phase) {
        case "transferring" -> percent >= 0
                ? (measurementAvailable
                        ? "上传百分比按交换机已确认接收的固件字节统计，不代表刷写完成。"
                        : "当前采样不可用，显示最后确认的上传量，不代表刷写完成。")
                : "上传中，进度暂不可读取；设备未提供可用百分比。";
        case "awaiting_response" -> "等待设备写入并返回结果；设备未提供写入百分比，请勿断电。";
        case "activating" -> "已进入生效流程，等待设备响应；没有可读取的刷写百分比。";
        case "waiting_restart" -> "等待交换机重启恢复；设备未提供重启百分比。";
        case "verifying" -> "upload".equals(action)
                ? "正在核对上传结果与当前会话；核对通过后仍需单独确认生效。"
                : "正在核对交换机版本；版本匹配不代表已验证实际端口效果。";
        case "ready" -> "上传已确认。点击“确认生效”后才会重启交换机。";
        case "verified" -> "目标镜像版本已核对，请现场确认实际端口效果。";
        case "failed" -> "本次操作未确认成功。请查看下方说明，不会自动重复提交。";
        case "unknown" -> "阶段暂不可读取，请查询任务结果，勿重复提交或断电。";
        // Gives text only for the prepare action, whose local label matches, and an empty string
        // otherwise.
        case "local_complete" -> localLabel().equals("准备管理") ? "管理通道检查已完成。" : "";
        default -> job() ? "正在准备本次任务，请保持机器人供电稳定。" : "正在检查设备和管理通道。";
        };
        if (delayed(now)) detail += "  进度更新延迟。";
        return detail;
    }

    private String phaseLabel() {
        return switch (phase) {
        case "queued" -> "等待开始";
        case "checking" -> job() ? "准备与检查" : localLabel();
        case "connecting" -> "连接交换机";
        case "transferring" -> "上传固件";
        case "awaiting_response" -> "等待设备写入／确认";
        case "upload_confirmed", "verifying" -> "upload".equals(action) ? "核对上传结果" : "校验目标版本";
        case "activating" -> "提交生效";
        case "waiting_restart" -> "等待重启恢复";
        case "ready" -> "上传已确认";
        case "verified" -> "版本校验通过";
        case "local_complete" -> localLabel() + "完成";
        case "failed" -> "操作结果待处理";
        default -> "等待任务状态";
        };
    }

    /**
     * Maps local action names. Any other name, including upload and activate, falls back to the
     * device-check label.
     */
    private String localLabel() {
        return "deploy".equals(action) ? "准备管理组件"
                : "prepare".equals(action) ? "准备管理"
                : "cleanup".equals(action) ? "清理管理通道" : "检查设备";
    }

    /**
     * Includes the server phases completed and failed, which snapshot then rewrites. Excludes
     * ready, verified and local_complete, so a snapshot cannot set them.
     */
    private static boolean knownPhase(String value) {
        return "queued".equals(value) || "checking".equals(value)
                || "connecting".equals(value) || "transferring".equals(value)
                || "awaiting_response".equals(value) || "upload_confirmed".equals(value)
                || "activating".equals(value) || "waiting_restart".equals(value)
                || "verifying".equals(value) || "completed".equals(value)
                || "failed".equals(value) || "unknown".equals(value);
    }

    /**
     * Zero counts as valid; negatives, NaN and infinities do not.
     */
    private static boolean validSeconds(double value) {
        return Double.isFinite(value) && value >= 0;
    }

    /**
     * Example: 3725 gives 1 hour 2 minutes and drops the seconds; 125 gives 2 minutes 5 seconds.
     */
    private static String duration(long seconds) {
        if (seconds >= 3600) return seconds / 3600 + "小时" + (seconds % 3600) / 60 + "分";
        return seconds / 60 + "分" + seconds % 60 + "秒";
    }
}
