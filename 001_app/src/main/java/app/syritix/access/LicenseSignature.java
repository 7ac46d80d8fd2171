/*
 * Checks a SHA-256 ECDSA signature over an ASCII payload against an X.509-encoded EC public key,
 * and answers false instead of throwing on any failure.
 */
package app.syritix.access;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public final class LicenseSignature {
  public static boolean verify(String alg, String payload, String signature, byte[] spki) {
    try {
      if (!"ES256-DER".equals(alg) || payload.length() > 16000) return false;
      PublicKey key = KeyFactory.getInstance("EC")
          .generatePublic(new X509EncodedKeySpec(spki));
      Signature s = Signature.getInstance("SHA256withECDSA");
      s.initVerify(key);
      s.update(payload.getBytes(StandardCharsets.US_ASCII));
      // The signature arrives as URL-safe Base64 of a DER-encoded value, and malformed Base64
      // throws and so ends as false.
      return s.verify(Base64.getUrlDecoder().decode(signature));
    } catch (Exception ignored) {
      return false;
    }
  }
  private LicenseSignature() {}
}
