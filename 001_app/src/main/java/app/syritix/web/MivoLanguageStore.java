/*
 * Stores the UI language code in the private "mivo_home" preferences under the key "language".
 * requireSupported throws for anything other than az, ru or en, while fallback maps every other
 * code to ru. read falls back to the device locale and then applies fallback, so an unsaved
 * English device reads en and a German one reads ru.
 */
package app.syritix.web;

import android.content.Context;

import java.util.Locale;

public final class MivoLanguageStore {
    public static String requireSupported(String language) {
        if ("az".equals(language) || "ru".equals(language) || "en".equals(language)) return language;
        throw new IllegalArgumentException("Unsupported MIVO language");
    }

    public static String fallback(String language) {
        if ("az".equals(language) || "en".equals(language)) return language;
        return "ru";
    }

    public static String read(Context context) {
        return fallback(context.getSharedPreferences("mivo_home", Context.MODE_PRIVATE)
                .getString("language", Locale.getDefault().getLanguage()));
    }

    public static String save(Context context, String language) {
        String supported = requireSupported(language);
        // commit writes synchronously and reports success, so a failed write becomes an exception
        // instead of a lost choice.
        boolean committed = context.getSharedPreferences("mivo_home", Context.MODE_PRIVATE)
                .edit()
                .putString("language", supported)
                .commit();
        if (!committed) throw new IllegalStateException("MIVO language was not saved");
        return supported;
    }

    private MivoLanguageStore() {
    }
}
