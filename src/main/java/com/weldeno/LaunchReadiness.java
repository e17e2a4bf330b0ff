/*
 * Decides whether the launch splash stays up, moving one way from initializing, to frame pending
 * once a probe reports ready, to ready once a frame is prepared. Destroyed is final. At most one
 * probe is in flight at a time.
 */
package com.weldeno;

final class LaunchReadiness {
    private enum Phase {
        INITIALIZING,
        FRAME_PENDING,
        READY,
        DESTROYED
    }

    private Phase phase = Phase.INITIALIZING;
    private boolean probeInFlight;

    boolean shouldKeepSplash() {
        return phase == Phase.INITIALIZING || phase == Phase.FRAME_PENDING;
    }

    boolean needsProbe() {
        return phase == Phase.INITIALIZING && !probeInFlight;
    }

    boolean beginProbe() {
        if (!needsProbe()) return false;
        probeInFlight = true;
        return true;
    }

    boolean completeProbe(boolean ready) {
        // A result that arrives after destroy, after the failure shortcut, or with no probe
        // started returns false, so the caller waits for no frame.
        if (phase != Phase.INITIALIZING || !probeInFlight) return false;
        probeInFlight = false;
        // A not-ready result stays initializing with the flag cleared, so needsProbe turns true
        // again.
        if (!ready) return false;
        phase = Phase.FRAME_PENDING;
        return true;
    }

    void framePrepared() {
        if (phase == Phase.FRAME_PENDING) phase = Phase.READY;
    }

    void nativeFailureVisible() {
        if (phase != Phase.DESTROYED) phase = Phase.READY;
    }

    void destroy() {
        phase = Phase.DESTROYED;
        probeInFlight = false;
    }
}
