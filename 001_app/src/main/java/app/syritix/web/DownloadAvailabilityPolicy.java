/*
 * Reports a download.* feature as unavailable only when the bundle explicitly sets
 * downloadsEnabled to false; a null bundle or a missing key leaves it available.
 */
package app.syritix.web;

import android.os.Bundle;

/**
 * Decides whether a download feature is switched off by the response's
 * "downloadsEnabled" flag.
 */
public final class DownloadAvailabilityPolicy {
    private DownloadAvailabilityPolicy() {}
    public static boolean unavailable(String feature, Bundle fragment) {
        return feature != null && feature.startsWith("download.") && fragment != null &&
                fragment.containsKey("downloadsEnabled") && !fragment.getBoolean("downloadsEnabled");
    }
}
