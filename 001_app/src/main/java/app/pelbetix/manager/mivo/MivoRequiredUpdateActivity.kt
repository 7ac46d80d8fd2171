/*
 * Blocks the app behind a required update: the activity asks ReleaseGate whether this build may
 * run, leaves for a return target when it may, and otherwise drives a web page with a JSON state
 * snapshot. The page sends back "app.check" and "app.update". An update re-checks, downloads the
 * release on the IO dispatcher with progress, re-verifies the file before each install attempt and
 * hands it to the system installer, asking for the unknown-sources permission first when needed.
 * The flags busy, checking and installationCheck are shared by these coroutines, all resumed on
 * the main thread, and each state change ends in publish so the page stays in step.
 */
package app.pelbetix.manager.mivo

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import app.syritix.update.ReleaseGate
import app.syritix.web.MivoWebView
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Blocking update gate. The web page only displays the state; download,
 * verification and installation stay in native code.
 */
class MivoRequiredUpdateActivity : AppCompatActivity() {
    private var web: MivoWebView? = null
    private var snapshot: ReleaseGate.Snapshot? = null
    /**
     * Set from the start of a download until the install attempt ends or fails; user-started
     * checks are skipped while it is set, but polling still runs.
     */
    private var busy = false
    private var checking = false
    /**
     * The downloaded APK; while it is non-null publish reports updateInstalling, and only a failed
     * verification clears it.
     */
    private var candidate: File? = null
    /**
     * Keeps a second verify-and-install coroutine from starting while one runs; reset in finally
     * whatever the outcome.
     */
    private var installationCheck = false
    /**
     * Localized message shown by the page; empty means no error.
     */
    private var error = ""
    /**
     * Progress values from ReleaseGate.download; downloadUpdate resets downloaded, while total is
     * seeded from the release size.
     */
    private var downloaded = 0L
    private var total = 0L

    /**
     * The settings screen's result code is ignored; only canRequestPackageInstalls decides whether
     * the stored candidate is retried.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (packageManager.canRequestPackageInstalls()) installCandidate() else {
            busy = false
            error = tr(
                "Разрешите установку обновления MIVO Tube.",
                "MIVO Tube yeniləməsinin quraşdırılmasına icazə verin.",
                "Allow MIVO Tube to install its update."
            )
            publish()
        }
    }

    /**
     * Any installer result comes back here as a failure. The re-check that follows clears error
     * first, so if the release is now allowed the screen closes anyway.
     */
    private val installer = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        busy = false
        error = tr(
            "Обновление не установлено. Нажмите «Обновить», чтобы повторить.",
            "Yeniləmə quraşdırılmadı. Yenidən sınamaq üçün «Yenilə» seçin.",
            "The update was not installed. Tap Update to retry."
        )
        publish()
        checkRelease()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = mivoRoot(this)
        // Only the two message names are handled; any other name throws.
        val bridge = MivoWebView(this, MivoWebAssets.source(this), "appupdate", false) { name, _ ->
            when (name) {
                "app.check" -> checkRelease()
                "app.update" -> downloadUpdate()
                else -> throw IllegalArgumentException()
            }
        }
        web = bridge
        root.addView(bridge)
        setContentView(root)
        // Publishes the initial empty state before the first check finishes.
        publish()
        // Back only moves the task behind, so this gate stays alive instead of finishing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                moveTaskToBack(true)
            }
        })
        checkRelease()
        // Re-checks every 60 seconds until lifecycleScope is cancelled on destroy; poll = true
        // lets it run during a download.
        lifecycleScope.launch {
            while (isActive) {
                delay(60_000L)
                checkRelease(poll = true)
            }
        }
    }

    /**
     * Any language other than "az" or "en" falls back to Russian.
     */
    private fun tr(ru: String, az: String, en: String): String = when (mivoLanguage(this)) {
        "az" -> az
        "en" -> en
        else -> ru
    }

    private fun checkRelease(poll: Boolean = false) {
        // Example: a tap on check during a download returns here, but the poll at the same moment
        // proceeds; a second check never overlaps one that is running.
        if (checking || (busy && !poll)) return
        checking = true
        error = ""
        publish()
        lifecycleScope.launch {
            val next = withContext(Dispatchers.IO) { ReleaseGate.check(this@MivoRequiredUpdateActivity) }
            snapshot = next
            MivoAppUpdates.checked(next)
            checking = false
            if (next.allowed) {
                // Go back to the requested screen when it is allowed, otherwise open the main activity.
                val returnIntent = intent.getParcelableExtra<Intent>("return")
                    ?.takeIf { MivoAppUpdates.targetAllowed(it) }
                val target = returnIntent ?: Intent(this@MivoRequiredUpdateActivity, MivoActivity::class.java)
                // The entry is granted for the target's class before it starts; requireNotNull
                // throws if a return intent has no explicit component.
                MivoAppUpdates.grantEntry(requireNotNull(target.component).className)
                // With return_existing the caller's screen is already underneath, so finishing
                // alone returns to it.
                if (!intent.getBooleanExtra("return_existing", false)) {
                    startActivity(target)
                }
                finish()
            } else {
                // Neither allowed nor required means the check itself failed, so a connection
                // error is shown; a required result shows no error.
                if (!next.required) error = tr(
                    "Не удалось проверить версию. Подключитесь к интернету и повторите.",
                    "Versiyanı yoxlamaq mümkün olmadı. İnternetə qoşulub yenidən sınayın.",
                    "Could not check the version. Connect to the internet and retry."
                )
                publish()
            }
        }
    }

    private fun downloadUpdate() {
        if (busy || checking) return
        if (snapshot?.required != true) return
        busy = true
        error = ""
        downloaded = 0L
        publish()
        lifecycleScope.launch {
            try {
                // Checks again so the download uses the release that is current now, not the one
                // from the last check.
                val latest = withContext(Dispatchers.IO) { ReleaseGate.check(this@MivoRequiredUpdateActivity) }
                snapshot = latest
                if (!latest.required) {
                    // The update is no longer required; refresh the state instead of downloading.
                    busy = false
                    checkRelease()
                    return@launch
                }
                val release = latest.release ?: throw IllegalStateException("No verified release")
                // Gives the page a total before the first progress callback arrives.
                total = release.size
                val apk = withContext(Dispatchers.IO) {
                    ReleaseGate.download(this@MivoRequiredUpdateActivity, release) { done, size ->
                        runOnUiThread {
                            downloaded = done
                            total = size
                            publish()
                        }
                    }
                }
                candidate = apk
                installCandidate()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                Log.w("MIVOUpdate", "Verified APK download failed", error)
                busy = false
                this@MivoRequiredUpdateActivity.error = tr(
                    "Не удалось получить проверенное обновление. Проверьте интернет и свободное место, затем повторите.",
                    "Yoxlanılmış yeniləmə alınmadı. İnterneti və boş yaddaşı yoxlayıb yenidən sınayın.",
                    "Could not obtain the verified update. Check your connection and free space, then retry."
                )
                publish()
            }
        }
    }

    private fun installCandidate() {
        val apk = candidate ?: return
        if (installationCheck) return
        // The file is checked again before every install attempt, as it may
        // have changed since the download.
        installationCheck = true
        lifecycleScope.launch {
            try {
                val latest = withContext(Dispatchers.IO) { ReleaseGate.check(this@MivoRequiredUpdateActivity) }
                snapshot = latest
                if (!latest.required) {
                    // The update is no longer required; never install the older candidate.
                    busy = false
                    checkRelease()
                    return@launch
                }
                withContext(Dispatchers.IO) {
                    // Any exception here or from requireNotNull reaches the catch, which drops the
                    // candidate so the user must download again.
                    ReleaseGate.verifyApk(this@MivoRequiredUpdateActivity, apk, requireNotNull(latest.release))
                }
                launchInstaller(apk)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                busy = false
                candidate = null
                error = tr(
                    "Обновление изменилось или не прошло проверку. Скачайте его заново.",
                    "Yeniləmə dəyişib və ya yoxlamadan keçməyib. Yenidən yükləyin.",
                    "The update changed or failed verification. Download it again."
                )
                publish()
            } finally {
                installationCheck = false
            }
        }
    }

    private fun launchInstaller(apk: File) {
        // Without the permission, the settings screen for this package opens and the permission
        // callback resumes; busy stays true meanwhile.
        if (!packageManager.canRequestPackageInstalls()) {
            permission.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse("package:$packageName")))
            return
        }
        // Remember that the player should continue after the update.
        getSharedPreferences("mivo_home", MODE_PRIVATE)
            .edit().putBoolean("continue_player_update", true).commit()
        // getUriForFile throws for a file outside the provider's paths; that exception lands in
        // installCandidate's catch.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apk)
        // EXTRA_RETURN_RESULT asks the installer to return a result, so the installer callback
        // runs.
        installer.launch(
            Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true)
        )
    }

    /**
     * busy is reported true during checks as well. Campaign texts use the "az" entry for
     * Azerbaijani and "ru" otherwise, English included; a missing key gives an empty string.
     */
    private fun publish() {
        web?.update(JSONObject()
            .put("lang", mivoLanguage(this))
            .put("busy", busy || checking)
            .put("checking", checking)
            .put("required", snapshot?.required == true)
            .put("campaignTitle", snapshot?.campaign?.title?.optString(if (mivoLanguage(this) == "az") "az" else "ru", "") ?: "")
            .put("campaignMessage", snapshot?.campaign?.message?.optString(if (mivoLanguage(this) == "az") "az" else "ru", "") ?: "")
            .put("latestVersion", snapshot?.release?.versionName.orEmpty())
            .put("updateDone", downloaded)
            .put("updateTotal", total)
            .put("error", error)
            .put("updateInstalling", candidate != null))
    }

    override fun onDestroy() {
        // Closes the web view before the activity's own teardown.
        web?.close()
        super.onDestroy()
    }
}
