/*
 * Builds a PRO renewal request in Russian, English or Azerbaijani and appends the email, rejecting
 * bad input instead of falling back.
 */
package app.syritix.web;

/** Builds the localized PRO renewal request text for a verified email. */
public final class ExpiredAccessMessage {
  public static String renewal(String language, String email) {
    if (email == null || email.length() > 254 || !email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) {
      throw new IllegalArgumentException("Verified email required");
    }
    String text;
    // Unknown codes throw, and a null language throws NullPointerException from the string switch.
    switch (language) {
      case "ru": text = "Доброго времени, я хочу продлить PRO на 30 дней. Моя почта: "; break;
      case "en": text = "Hello, I would like to renew PRO for 30 days. My email: "; break;
      case "az": text = "Salam, PRO abunəliyimi 30 gün uzatmaq istəyirəm. E-poçtum: "; break;
      default: throw new IllegalArgumentException("Unsupported language");
    }
    return text + email;
  }

  private ExpiredAccessMessage() {}
}
