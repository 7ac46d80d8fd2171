/*
 * Builds the text of a PRO renewal request: it checks the email, picks an az, en or ru opening
 * sentence, and appends the email to it.
 */
package app.syritix.web;

public final class ExpiredAccessMessage {
    public static String renewal(String language, String email) {
        if (email == null || email.length() > 254
                || !email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) {
            throw new IllegalArgumentException("Verified email required");
        }
        String subject;
        // A null language makes the string switch throw NullPointerException before the default
        // case is reached.
        switch (language) {
            case "az":
                subject = "Salam, PRO abunəliyimi 30 gün uzatmaq istəyirəm. E-poçtum: ";
                break;
            case "en":
                subject = "Hello, I would like to renew PRO for 30 days. My email: ";
                break;
            case "ru":
                subject = "Доброго времени, я хочу продлить PRO на 30 дней. Моя почта: ";
                break;
            default:
                throw new IllegalArgumentException("Unsupported language");
        }
        return subject + email;
    }

    private ExpiredAccessMessage() {
    }
}
