/*
 * Turns a PackageInstaller result intent into one decision for the caller: next is IGNORE,
 * CONFIRM, READY, SEQUENTIAL or ERROR, error holds a short code, detail a message, and
 * confirmation the system prompt to launch. Intents whose nonce or session id do not match the
 * expected install are ignored, so unrelated broadcasts never change the outcome. Known failure
 * statuses map to codes, and the lowercase status message can override them.
 */
package app.syritix.install;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.util.Locale;

public final class InstallOutcome {
    /**
     * Set only through read; error is empty unless next is ERROR.
     */
    public final String next, error, detail;
    public final Intent confirmation;

    private InstallOutcome(String next, String error, String detail, Intent confirmation) {
        this.next = next; this.error = error; this.detail = detail; this.confirmation = confirmation;
    }

    public static InstallOutcome read(Intent intent, String expectedNonce, int expectedSession,
                                      boolean allowSequentialFallback) {
        // A missing session extra reads as -1, and any mismatch yields IGNORE.
        if (!expectedNonce.equals(intent.getStringExtra("install_nonce"))
                || expectedSession != intent.getIntExtra("install_session", -1)) {
            return new InstallOutcome("IGNORE", "", "", null);
        }
        // A missing status counts as a generic failure and so maps to INSTALL.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (message == null) message = "";
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) return new InstallOutcome("ERROR", "VERIFY", "Missing Android confirmation", null);
            return new InstallOutcome("CONFIRM", "", message, confirm);
        }
        if (status == PackageInstaller.STATUS_SUCCESS) return new InstallOutcome("READY", "", message, null);
        String code;
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_BLOCKED: code = "PERMISSION_DENIED"; break;
            case PackageInstaller.STATUS_FAILURE_ABORTED: code = "CANCELLED"; break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT: code = "CONFLICT"; break;
            case PackageInstaller.STATUS_FAILURE_STORAGE: code = "STORAGE"; break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: code = "INCOMPATIBLE"; break;
            default: code = "INSTALL"; break;
        }
        String normalized = message.toLowerCase(Locale.ROOT);
        // Signature-mismatch messages override whatever code the status gave, so STATUS_FAILURE
        // with such a message becomes CONFLICT.
        if (normalized.contains("install_failed_update_incompatible")
                || normalized.contains("signatures do not match")) {
            code = "CONFLICT";
        } else if (allowSequentialFallback && code.equals("INSTALL")
                && (normalized.contains("multi") || normalized.contains("unsupported"))) {
            // A generic failure that mentions multi-package support falls back to sequential installs.
            return new InstallOutcome("SEQUENTIAL", "", message, null);
        }
        // detail keeps the raw numeric status ahead of the message.
        return new InstallOutcome("ERROR", code, "Android status=" + status + " " + message, null);
    }

    private InstallOutcome() {
        throw new AssertionError();
    }
}
