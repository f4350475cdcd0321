/*
 * Holds the client state of one switch mode change: device identity, chosen mode, the current job,
 * the last confirmed upload, and flags for connection, preparation and job progress. connected
 * binds it to one device and select changes the mode. begin, acceptJob and uploaded record a job's
 * life, communicationLost marks doubt, and cleaned resets the cycle. canUpload and canActivate
 * read the flags to gate each action.
 */
package com.jaldaria.controllerlink;

final class Switch7421State {
    String serial = "";
    String fingerprint = "";
    String mode = "all_open";
    String jobId = "";
    String jobAction = "";
    String jobMode = "";
    String uploadHash = "";
    String uploadSession = "";
    boolean connected;
    boolean prepared;
    boolean pending;
    boolean uncertain;
    /**
     * Within this class it is set by begin and acceptJob and cleared only by cleaned. It blocks
     * upload and mode changes.
     */
    boolean attempted;
    boolean noRunningJob;
    boolean recoveryPending;

    static boolean allowedModel(String value) {
        return "M20S".equals(value);
    }

    static boolean allowedHost(String value) {
        // The pattern allows up to three digits in the third part, so the parse check rejects
        // values from 256 to 999.
        if (value == null || !value.matches("10\\.21\\.[0-9]{1,3}\\.103")) return false;
        String[] parts = value.split("\\.");
        return Integer.parseInt(parts[2]) <= 255;
    }

    static boolean allowedMode(String value) {
        return "all_open".equals(value) || "all_closed".equals(value);
    }

    void connected(String nextSerial, String nextFingerprint) {
        // The first connection records the identity. Later connections must report the same serial
        // and fingerprint, or device_changed is thrown. Each successful connection also drops
        // preparation and the stored upload.
        if (!serial.isEmpty() && (!serial.equals(nextSerial)
                || !fingerprint.equals(nextFingerprint))) {
            throw new IllegalStateException("device_changed");
        }
        serial = nextSerial;
        fingerprint = nextFingerprint;
        connected = true;
        prepared = false;
        clearUpload();
    }

    void select(String nextMode) {
        // The mode is locked once a job is pending, uncertain or attempted. Choosing a different
        // mode discards the stored upload, while choosing the same mode keeps it.
        if (!allowedMode(nextMode) || pending || uncertain || attempted) {
            throw new IllegalStateException("mode_locked");
        }
        if (!mode.equals(nextMode)) {
            mode = nextMode;
            clearUpload();
        }
    }

    /**
     * More than 10 seconds must remain. Example: serverTime 1000 and expiresAt 1010 leave exactly
     * 10, so the lease is invalid.
     */
    static boolean validLease(double serverTime, double expiresAt) {
        return serverTime > 0 && Double.isFinite(serverTime)
                && Double.isFinite(expiresAt)
                && expiresAt - serverTime > 10;
    }

    boolean liveUploadMatches(
            String hash,
            String session,
            String currentHash,
            String currentSession,
            String currentSerial,
            String currentMode,
            boolean confirmed,
            boolean activationPending,
            double serverTime,
            double expiresAt
    ) {
        // Serial and mode are compared with the stored fields, but the hash and session come from
        // the arguments, not from uploadHash and uploadSession.
        return !session.isEmpty()
                && session.equals(currentSession)
                && hash.equals(currentHash)
                && serial.equals(currentSerial)
                && mode.equals(currentMode)
                && confirmed
                && !activationPending
                && validLease(serverTime, expiresAt);
    }

    void clearUpload() {
        uploadHash = "";
        uploadSession = "";
    }

    boolean canUpload() {
        return connected && prepared && noRunningJob
                && !pending && !uncertain && !attempted;
    }

    /**
     * Unlike canUpload it does not check attempted, so activation stays possible after an upload
     * job as long as uploaded stored a hash and session.
     */
    boolean canActivate() {
        return allowedMode(mode) && connected && prepared && noRunningJob
                && !pending && !uncertain
                && !uploadHash.isEmpty()
                && !uploadSession.isEmpty();
    }

    void begin(String action) {
        if (("upload".equals(action) && !canUpload())
                || ("activate".equals(action) && !canActivate())
                || !("upload".equals(action) || "activate".equals(action))) {
            throw new IllegalStateException("operation_not_ready");
        }
        jobId = "";
        jobAction = action;
        jobMode = mode;
        // pending and uncertain are both raised until acceptJob confirms a job. Activate clears
        // the stored upload, so a second activate call fails canActivate.
        pending = true;
        uncertain = true;
        attempted = true;
        noRunningJob = false;
        if ("activate".equals(action)) clearUpload();
    }

    boolean matchesJob(
            String candidateJobId,
            String action,
            String candidateSerial,
            String selectedMode,
            String uploadHash,
            String expectedUploadHash
    ) {
        // Job ids must be 32 lowercase hex characters. An empty stored id, action or mode accepts
        // any candidate for that field. The uploadHash parameter shadows the field, so the last
        // line compares the two arguments.
        if (candidateJobId == null || !candidateJobId.matches("[a-f0-9]{32}")
                || !serial.equals(candidateSerial)) return false;
        if (!"upload".equals(action) && !"activate".equals(action)) return false;
        if (!jobId.isEmpty() && !jobId.equals(candidateJobId)) return false;
        if (!jobAction.isEmpty() && !jobAction.equals(action)) return false;
        if (!jobMode.isEmpty() && !jobMode.equals(selectedMode)) return false;
        if ("upload".equals(action) && !mode.equals(selectedMode)) return false;
        return expectedUploadHash.equals(uploadHash);
    }

    void acceptJob(String id, String action) {
        jobId = id;
        jobAction = action;
        jobMode = mode;
        pending = true;
        uncertain = false;
        attempted = true;
        noRunningJob = false;
    }

    void uploaded(
            String hash,
            String session,
            String uploadMode,
            boolean fullFirmwareConfirmed,
            boolean automaticActivation
    ) {
        pending = false;
        uncertain = false;
        // The upload is kept only for a fully confirmed firmware with no automatic activation, the
        // current mode, a 64-character lowercase hex hash and a non-empty session. Anything else
        // clears it, which makes canActivate false.
        if (fullFirmwareConfirmed && !automaticActivation && mode.equals(uploadMode)
                && hash.matches("[a-f0-9]{64}")
                && session != null && !session.isEmpty()) {
            uploadHash = hash;
            uploadSession = session;
        } else {
            clearUpload();
        }
    }

    void communicationLost() {
        // uncertain is raised only when a job was pending or attempted.
        if (pending || attempted) uncertain = true;
        noRunningJob = false;
        clearUpload();
    }

    /**
     * Returns to the state before preparation. The connection, serial, fingerprint and mode are
     * kept.
     */
    void cleaned() {
        prepared = false;
        pending = false;
        uncertain = false;
        attempted = false;
        recoveryPending = false;
        noRunningJob = true;
        jobId = "";
        jobAction = "";
        jobMode = "";
        clearUpload();
    }
}
