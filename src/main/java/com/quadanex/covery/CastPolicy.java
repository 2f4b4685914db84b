/*
 * Stateless constants and predicates for cast decisions: a retry delay table, an exact string
 * match that never accepts a null or empty expectation, and tests built on it for ownership,
 * skipping, adoption and whether a request is current.
 */
package com.quadanex.covery;

/** Cast runtime invariants without state or Android dependencies. */
final class CastPolicy {
    static final int TIMEOUT = 21000;
    static final int[] DELAYS = {900, 2500};

    /**
     * Any index outside the table gives -1, so index 2 or above ends the retry sequence.
     */
    static int delay(int index) {
        return index >= 0 && index < DELAYS.length ? DELAYS[index] : -1;
    }

    static boolean same(String expected, String actual) {
        return expected != null && !expected.isEmpty() && expected.equals(actual);
    }

    static boolean belongs(String owner, String requested, String actual) {
        return !owner.isEmpty() && requested != null
                && (same(actual, requested) || PlaybackPolicy.resumeRemote(owner, requested));
    }

    /**
     * With total 3 and absorbed 2, index 1 passes without explicit (2<3 and 2<3); at index 2 only
     * an explicit skip passes.
     */
    static boolean skip(boolean explicit, int index, int total, int absorbed) {
        return (explicit || index + 1 < total) && absorbed < Math.min(4, total);
    }

    static boolean adopt(String current, String remote, String body, String state) {
        return same(current, remote) && same(body, state);
    }

    static boolean current(int request, int active, boolean foreground, boolean restoring) {
        return foreground && !restoring && active == request;
    }
}
