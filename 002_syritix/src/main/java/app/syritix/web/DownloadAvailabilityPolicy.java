/*
 * Reports an action starting with "download." as unavailable only when settings explicitly hold
 * downloadsEnabled as false. A null action, null settings or a missing key all leave it available.
 */
package app.syritix.web;

import android.os.Bundle;

public final class DownloadAvailabilityPolicy {
    private DownloadAvailabilityPolicy() {}

    public static boolean unavailable(String action, Bundle settings) {
        return action != null
                && action.startsWith("download.")
                && settings != null
                && settings.containsKey("downloadsEnabled")
                && !settings.getBoolean("downloadsEnabled");
    }
}
