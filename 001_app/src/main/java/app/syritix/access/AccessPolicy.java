/*
 * Decides whether a feature may be used by joining the feature sets in FeatureRegistry with a
 * Lease, which is a signed status and time window anchored to one boot's elapsed clock. Access
 * needs a TRIAL or PRO lease whose estimated server time lies in [serverMs, min(accessUntilMs,
 * offlineUntilMs)).
 */
package app.syritix.access;

import java.util.Arrays;

public final class AccessPolicy {
  public static final long MAX_OFFLINE_MS = 86_400_000L;

  public static boolean allows(String feature, Lease lease, long nowElapsedMs, int bootCount) {
    if (FeatureRegistry.isFree(feature)) return true;
    if (!FeatureRegistry.isAvailable(feature) || lease == null) return false;
    // serverNow gives -1 after a reboot or when the clock is behind the anchor, and since serverMs
    // is never negative, access is then denied.
    long server = lease.serverNow(nowElapsedMs, bootCount);
    return server >= lease.serverMs
        && (lease.status.equals("TRIAL") || lease.status.equals("PRO"))
        && server < lease.accessUntilMs
        && server < lease.offlineUntilMs;
  }

  public static boolean allowsPaid(String feature, Lease lease, long nowElapsedMs, int bootCount) {
    if (feature == null) return false;
    // This fixed list is checked here instead of the free set, so other free keys still need a
    // valid lease.
    if (Arrays.asList(new String[]{
        "core.install", "core.updates", "core.security", "core.licenses",
        "core.cancel", "core.mivo_signin", "core.account.youtube", "core.files", "core.brand"
    }).contains(feature)) return true;
    if (!FeatureRegistry.isKnown(feature) || lease == null) return false;
    long server = lease.serverNow(nowElapsedMs, bootCount);
    return server >= lease.serverMs
        && (lease.status.equals("TRIAL") || lease.status.equals("PRO"))
        && server < lease.accessUntilMs
        && server < lease.offlineUntilMs;
  }

  public static final class Lease {
    public final String status;
    public final long serverMs;
    public final long accessUntilMs;
    public final long offlineUntilMs;
    public final long anchorElapsedMs;
    public final int boot;

    public Lease(String status, long serverMs, long accessUntilMs, long offlineUntilMs,
        long anchorElapsedMs, int boot) {
      // offlineUntilMs may lie at most one day past serverMs and never past accessUntilMs.
      if (!status.matches("TRIAL|PRO|EXPIRED") || serverMs < 0 || anchorElapsedMs < 0
          || offlineUntilMs > accessUntilMs || offlineUntilMs > serverMs + MAX_OFFLINE_MS) {
        throw new IllegalArgumentException("Invalid signed lease");
      }
      this.status = status;
      this.serverMs = serverMs;
      this.accessUntilMs = accessUntilMs;
      this.offlineUntilMs = offlineUntilMs;
      this.anchorElapsedMs = anchorElapsedMs;
      this.boot = boot;
    }

    public long serverNow(long nowElapsedMs, int bootCount) {
      if (bootCount != boot || nowElapsedMs < anchorElapsedMs) return -1;
      // Example: serverMs 1000, anchor 500 and now 800 give 1300.
      return serverMs + (nowElapsedMs - anchorElapsedMs);
    }

    public long deadlineElapsed() {
      // Gives the elapsed-clock time at which access ends, and a window that is already closed
      // clamps to the anchor itself.
      long effective = Math.max(0, Math.min(accessUntilMs, offlineUntilMs) - serverMs);
      return anchorElapsedMs + effective;
    }
  }

  private AccessPolicy() {}
}
