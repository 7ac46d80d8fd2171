/*
 * Validates and stores the UI language code in the private "mivo_home" preferences under
 * "language"; reading is lenient, while saving is strict.
 */
package app.syritix.web;

import android.content.Context;

import java.util.Locale;

/** Shared, strict UI-language persistence. */
public final class MivoLanguageStore {
  public static String requireSupported(String language) {
    if ("az".equals(language) || "ru".equals(language) || "en".equals(language)) {
      return language;
    }
    throw new IllegalArgumentException("Unsupported MIVO language");
  }

  public static String fallback(String language) {
    // Maps anything other than "az" or "en" to "ru", so null or "de" yields "ru".
    return "az".equals(language) || "en".equals(language) ? language : "ru";
  }

  public static String read(Context context) {
    // With nothing stored, the device language is used instead, so "az" stays "az" and "fr"
    // becomes "ru".
    return fallback(context.getSharedPreferences("mivo_home", Context.MODE_PRIVATE)
        .getString("language", Locale.getDefault().getLanguage()));
  }

  public static String save(Context context, String language) {
    String normalized = requireSupported(language);
    // commit writes synchronously and returns false on failure, which is turned into an exception
    // rather than lost.
    if (!context.getSharedPreferences("mivo_home", Context.MODE_PRIVATE)
        .edit().putString("language", normalized).commit()) {
      throw new IllegalStateException("MIVO language was not saved");
    }
    return normalized;
  }

  private MivoLanguageStore() {}
}
