/*
 * Checks a license's schema, trial interval and trial length, throwing IllegalArgumentException at
 * the first rule that is broken and returning normally otherwise.
 */
package app.syritix.access;

public final class SignedTrialPolicy {
  public static final long DAY_MS = 86_400_000L;

  public static void validate(int schema, int trialPolicy, String status,
      long trialStartMs, long trialEndMs) {
    if (schema != 1 && schema != 2) {
      throw new IllegalArgumentException("Unsupported license schema");
    }
    if (trialStartMs < 0 || trialEndMs < trialStartMs) {
      throw new IllegalArgumentException("Invalid Trial interval");
    }
    // Schema 2 may carry no trial at all, with both times zero, for EXPIRED or PRO, while other
    // statuses still need a valid policy.
    if (schema == 2 && trialStartMs == 0 && trialEndMs == 0
        && ("EXPIRED".equals(status) || "PRO".equals(status))) {
      return;
    }
    long expected;
    if ((schema == 1 && trialPolicy == 1) || (schema == 2 && trialPolicy == 1)) {
      expected = 3 * DAY_MS;
    } else if (schema == 2 && trialPolicy == 2) {
      expected = DAY_MS;
    } else {
      throw new IllegalArgumentException("Unsupported Trial policy");
    }
    // Example: policy 1 needs exactly 259,200,000 ms, so a start of 0 with an end of 259,200,001
    // fails.
    if (trialEndMs - trialStartMs != expected) {
      throw new IllegalArgumentException("Invalid signed Trial duration");
    }
  }

  private SignedTrialPolicy() {}
}
