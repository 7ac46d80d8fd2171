/*
 * Stand-in for the signing library (not served), on BouncyCastle and apksig: the manager's key
 * store (BKS) with one RSA key and its self-signed certificate, and APK signing with that key.
 */
package app.pelbetix.library

import com.android.apksig.ApkSigner as Signer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object ApkSigner {
    private val provider = BouncyCastleProvider()

    fun readKeyStore(input: InputStream, password: CharArray?): KeyStore =
        KeyStore.getInstance("BKS", provider).apply { load(input, password) }

    /** Writes a new key store holding one 2048-bit RSA key under alias, valid for 30 years. */
    fun newKeyStore(output: OutputStream, alias: String, password: CharArray) {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=$alias")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), Date(now), Date(now + 30L * 365 * 86_400_000), name, pair.public,
        ).build(JcaContentSignerBuilder("SHA256withRSA").build(pair.private))
        val certificate = JcaX509CertificateConverter().getCertificate(holder)
        KeyStore.getInstance("BKS", provider).apply {
            load(null, password)
            setKeyEntry(alias, pair.private, password, arrayOf(certificate))
            store(output, password)
        }
    }

    /** Signs input into output (v1 and v2 schemes) with the key under alias. */
    fun signApk(input: File, output: File, keyStore: KeyStore, alias: String, password: CharArray) {
        val key = keyStore.getKey(alias, password) as PrivateKey
        val certificate = keyStore.getCertificate(alias) as X509Certificate
        Signer.Builder(listOf(Signer.SignerConfig.Builder(alias, key, listOf(certificate)).build()))
            .setInputApk(input)
            .setOutputApk(output)
            .setMinSdkVersion(26)
            .build()
            .sign()
    }
}
