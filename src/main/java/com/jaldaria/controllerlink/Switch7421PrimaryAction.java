/*
 * Picks the one primary action a switch-mode screen offers from a Switch7421State and two pending
 * flags, and decides whether its control is enabled. select checks its rules in a fixed priority
 * order, so an earlier match wins.
 */
package com.jaldaria.controllerlink;

final class Switch7421PrimaryAction {
    enum Action {
        NONE("准备切换"),
        LOGIN("准备切换"),
        PREPARE("准备切换"),
        UPLOAD("上传此模式"),
        ACTIVATE("确认生效"),
        QUERY("查询进度"),
        CLEANUP("结束本次切换");

        final String label;

        Action(String label) {
            this.label = label;
        }
    }

    static Action select(
            Switch7421State state,
            boolean queryPending,
            boolean jobObservationScheduled
    ) {
        // A pending query or a lost link short-circuits the rest. A confirmed pending job gives
        // QUERY when connected and NONE when not, and enabled rejects NONE. Anything else gives
        // LOGIN.
        if (queryPending || !state.connected) {
            if (state.pending && !state.uncertain) {
                return state.connected ? Action.QUERY : Action.NONE;
            }
            return Action.LOGIN;
        }
        if (state.pending || state.recoveryPending || jobObservationScheduled) {
            return Action.QUERY;
        }
        // ACTIVATE is tried before UPLOAD, so once an upload hash and session are stored the
        // screen moves on to activation.
        if (state.canActivate()) return Action.ACTIVATE;
        if (state.canUpload()) return Action.UPLOAD;
        if ((state.attempted || state.uncertain) && state.noRunningJob) {
            return Action.CLEANUP;
        }
        if (state.uncertain) return Action.QUERY;
        if (!state.prepared && !state.attempted) {
            return Action.PREPARE;
        }
        return Action.QUERY;
    }

    static boolean enabled(Action action, boolean locked, boolean operationPending) {
        return action != Action.NONE && !locked && !operationPending;
    }
}
