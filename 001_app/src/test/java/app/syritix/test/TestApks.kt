/*
 * Test helper: builds small real APKs (Debian's aapt for the manifest, extra entries such as
 * classes.dex, signed by apksig through the ApkSigner stand-in).
 */
package app.syritix.test

import app.pelbetix.library.ApkSigner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object TestApks {
    /** A key store with one fresh key under alias "mivo" and an empty password, as the manager's. */
    fun keyStore(): KeyStore {
        // The new BKS store is written to a buffer and loaded back, so callers get a loaded
        // KeyStore; every call makes a new key.
        val bytes = ByteArrayOutputStream().also { ApkSigner.newKeyStore(it, "mivo", CharArray(0)) }.toByteArray()
        return ApkSigner.readKeyStore(ByteArrayInputStream(bytes), CharArray(0))
    }

    /**
     * The signer default runs keyStore() on each call, so two builds that omit it get different
     * keys; pass one KeyStore where APKs must share a signature.
     */
    fun build(
        dir: File, packageName: String, versionCode: Long, versionName: String,
        entries: Map<String, ByteArray> = emptyMap(), signer: KeyStore = keyStore(),
    ): File {
        val work = File(dir, "apk-${System.nanoTime()}").apply { mkdirs() }
        File(work, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
                android:versionCode="$versionCode" android:versionName="$versionName">
                <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34"/><application/></manifest>""",
        )
        val bare = File(work, "bare.apk")
        // aapt must be on the PATH and the framework resources at this path; with stderr merged, a
        // non-zero exit fails the check with aapt's output.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", File(work, "AndroidManifest.xml").path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", bare.path).redirectErrorStream(true).start()
        check(aapt.waitFor() == 0) { aapt.inputStream.bufferedReader().readText() }
        val unsigned = File(work, "unsigned.apk")
        // The bare entries are copied first; a name in entries that aapt already wrote makes
        // putNextEntry throw for the duplicate.
        ZipOutputStream(unsigned.outputStream()).use { out ->
            ZipFile(bare).use { zip -> zip.entries().asSequence().forEach { entry ->
                out.putNextEntry(ZipEntry(entry.name)); zip.getInputStream(entry).use { it.copyTo(out) }; out.closeEntry()
            } }
            entries.forEach { (name, bytes) -> out.putNextEntry(ZipEntry(name)); out.write(bytes); out.closeEntry() }
        }
        return File(dir, "$packageName-$versionCode-${System.nanoTime()}.apk").also {
            // The signer must hold its key under "mivo" with an empty password, as keyStore()
            // does.
            ApkSigner.signApk(unsigned, it, signer, "mivo", CharArray(0))
            work.deleteRecursively()
        }
    }
}
