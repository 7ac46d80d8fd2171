/*
 * Reads or sets the UI language through a content-provider call after the manager check in
 * MivoAccess has passed. A null argument asks for the current value, and a non-null one stores
 * that language. Both the value sent and the reply must pass requireSupported; a missing reply
 * bundle raises IllegalStateException.
 */
package app.syritix.player;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import app.syritix.web.MivoLanguageStore;

final class DialogLanguage implements PlayerWebDialog.Languages {
    private String exchange(Activity activity, String lang) throws Exception {
        MivoAccess.verifyManager(activity);
        Bundle result = activity.getContentResolver().call(
                Uri.parse("content://app.syritix.tube.inline"),
                "ui.language", lang, null);
        if (result == null) throw new IllegalStateException("MIVO language unavailable");
        return MivoLanguageStore.requireSupported(result.getString("lang"));
    }

    @Override public String read(Activity activity) throws Exception {
        return exchange(activity, null);
    }

    @Override public String save(Activity activity, String selected) throws Exception {
        return exchange(activity, MivoLanguageStore.requireSupported(selected));
    }
}
