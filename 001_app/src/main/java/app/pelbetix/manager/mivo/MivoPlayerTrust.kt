/*
 * Pins the SHA-256 of the "app.pelbetix.android.youtube" signing certificate in private
 * preferences and checks callers against it. recordSignedOutput pins it from a freshly signed APK.
 * restoreLocalTrust pins it from the installed app when no pin exists and a manager keystore key
 * matches. requirePlayer needs that pin and compares it with the installed signer.
 */
package app.pelbetix.manager.mivo

import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder
import app.pelbetix.library.ApkSigner
import java.io.File
import java.security.MessageDigest

object MivoPlayerTrust {
    /**
     * Gives lowercase hex with two characters per byte, so a 32-byte digest becomes 64 characters
     * that compare equal across all three methods.
     */
    private fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }

    fun recordSignedOutput(context: Context, apk: File) {
        val info = checkNotNull(
            context.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
        ) { "MIVO: signed player metadata is missing" }
        check(info.packageName == "app.pelbetix.android.youtube")
        val signers = requireNotNull(info.signingInfo).apkContentsSigners
        // Exactly one content signer is required, so the pinned value is unambiguous.
        check(signers.size == 1)
        val signer = hash(signers.single().toByteArray())
        val trust = context.getSharedPreferences("mivo_player_trust", Context.MODE_PRIVATE)
        // commit writes synchronously and returns false on failure, which check turns into an
        // exception.
        check(trust.edit().putString("signer", signer).commit())
    }

    fun restoreLocalTrust(context: Context): Boolean {
        val trust = context.getSharedPreferences("mivo_player_trust", Context.MODE_PRIVATE)
        if (trust.contains("signer")) return true
        // Any exception, such as the player not being installed, yields false.
        return runCatching {
            val keystore = File(context.getDir("signing", Context.MODE_PRIVATE), "manager.keystore")
            // This return leaves restoreLocalTrust itself, because runCatching inlines its lambda.
            if (!keystore.isFile) return false
            val ks = keystore.inputStream().use { ApkSigner.readKeyStore(it, null) }
            val signers = context.packageManager.getPackageInfo(
                "app.pelbetix.android.youtube",
                PackageManager.GET_SIGNING_CERTIFICATES,
            ).signingInfo?.apkContentsSigners
            val signer = signers?.singleOrNull()?.toByteArray()?.let(::hash) ?: return false
            // Trust the installed player only if it is signed with one of the manager's own keys
            val match = ks.aliases().asSequence().any { alias ->
                ks.isKeyEntry(alias) && ks.getCertificate(alias)?.encoded?.let(::hash) == signer
            }
            // commit's result becomes the method's result, and an unmatched signer stores nothing.
            if (match) trust.edit().putString("signer", signer).commit() else false
        }.getOrDefault(false)
    }

    fun requirePlayer(context: Context) {
        val callingPackages = context.packageManager.getPackagesForUid(Binder.getCallingUid())?.toSet()
        check(callingPackages == setOf("app.pelbetix.android.youtube")) { "Only the MIVO player may use inline downloads" }
        // Called only for its side effect, because the preference is read again below.
        restoreLocalTrust(context)
        val expected = context.getSharedPreferences("mivo_player_trust", Context.MODE_PRIVATE)
            .getString("signer", null)
            ?: throw SecurityException("Complete player setup in MIVO Tube first")
        val actual = context.packageManager.getPackageInfo(
            "app.pelbetix.android.youtube",
            PackageManager.GET_SIGNING_CERTIFICATES,
        ).signingInfo?.apkContentsSigners
            ?.singleOrNull()
            ?.toByteArray()
            ?.let(::hash)
        // A missing, multi-signer or different certificate makes actual null or unequal, which
        // rejects the call.
        if (actual != expected) throw SecurityException("Player signing certificate does not match this MIVO installation")
    }
}
