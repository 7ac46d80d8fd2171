/*
 * Robolectric host fill-in: Robolectric parses an APK archive but collects no signing
 * certificates. Android reads them from the APK signature block, which apksig verifies here, so
 * getPackageArchiveInfo answers with the signers as a device does. Registered in
 * robolectric.properties.
 */
package app.syritix.test

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ArchiveSignatures : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val signatureFlags = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and signatureFlags.inv()) ?: return null
        if (flags and signatureFlags == 0) return info
        val result = ApkVerifier.Builder(File(archiveFilePath)).build().verify()
        if (!result.isVerified) return null
        val signatures = result.signerCertificates.map { Signature(it.encoded) }.toTypedArray()
        info.signatures = signatures
        info.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signatures) }
        return info
    }
}
