/*
 * Tracks one 30-second window starting at grant's timestamp; allows tests a timestamp against it,
 * clear closes it, and callers supply the clock.
 */
package app.syritix.update;

public final class PlayerEntryWindow {
    private static final long TTL_MS = 30_000L;
    private long start = -1;
    private long end = -1;

    public synchronized void grant(long nowMs) {
        // The upper bound keeps end from overflowing.
        if (nowMs < 0 || nowMs > Long.MAX_VALUE - TTL_MS) {
            throw new IllegalArgumentException();
        }
        start = nowMs;
        end = nowMs + TTL_MS;
    }

    public synchronized boolean allows(long nowMs) {
        return start >= 0 && nowMs >= start && nowMs < end;
    }

    public synchronized void clear() {
        start = -1;
        end = -1;
    }
}
