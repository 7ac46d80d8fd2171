/*
 * Shows patching progress and install results in a web panel and sends the panel's actions back to
 * the patcher view model. Patch outcome, progress, installer status, log text and the
 * leave-confirmation flag are packed into one JSON object that is rebuilt on each recomposition
 * and passed to MivoWebPanel. Panel actions either call the view model, open launchers, or finish
 * the host activity. In one-tap mode the screen also writes phase and progress into
 * MivoOneTapState. After a successful patch it hands off to MivoOneTapActivity instead of
 * installing here. The screen is kept awake while it is shown.
 */
package app.pelbetix.manager.mivo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import app.pelbetix.manager.data.room.apps.installed.InstallType
import app.pelbetix.manager.ui.viewmodel.PatcherViewModel
import app.pelbetix.manager.util.EventEffect
import org.json.JSONObject

@Composable
fun MivoSetupScreen(vm: PatcherViewModel) {
    val context = LocalContext.current
    val oneTap = (context as Activity).intent.getBooleanExtra("mivo_one_tap", false)
    // Null while patching is still running, then true or false once the patcher reports a result.
    val succeeded by vm.patcherSucceeded.observeAsState(null)
    // Saveable so that a configuration change after success does not start a second install.
    var installAttempted by rememberSaveable { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }
    // Activity launches requested by the view model go through this launcher, and their results
    // return to handleActivityResult.
    val startLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(), vm::handleActivityResult
    )
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"), vm::saveLogs
    )
    EventEffect(vm.launchActivityFlow) { startLauncher.launch(it) }
    DisposableEffect(Unit) {
        // The flag is set on entering composition and removed in onDispose, so it only lasts while
        // this screen is shown.
        val window = context.window; window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    // Picks the text matching the web panel's language; Russian is the fallback.
    fun tr(context: Context, ru: String, az: String, en: String) = when (mivoLanguage(context)) {
        "az" -> az
        "en" -> en
        else -> ru
    }

    // Re-runs on every change of succeeded, including the initial null. In one-tap mode each run
    // records the worker id, and a false result also marks phase ERROR with error PATCH.
    LaunchedEffect(succeeded) {
        if (oneTap) MivoOneTapState.change(context) {
            it.put("worker", vm.mivoPatchWorkerId())
            if (succeeded == false) it.put("phase", "ERROR").put("error", "PATCH")
        }
        // installAttempted guards against installing twice for one success.
        if (succeeded == true && !installAttempted) {
            installAttempted = true
            if (oneTap) {
                // 0.85 is the top of the patching span. The one-tap activity takes over and this
                // one closes.
                MivoOneTapState.change(context) { it.put("phase", "READY").put("progress", 0.85) }
                context.startActivity(Intent(context, MivoOneTapActivity::class.java))
                context.finish()
            } else vm.install(InstallType.DEFAULT)
        }
    }
    // In one-tap mode patching covers the 45%..85% span of the overall progress.
    LaunchedEffect(vm.progress) {
        // Worked example: progress 0.5 gives 0.45 + 0.4 * 0.5 = 0.65. Updates stop once succeeded
        // is set, so they cannot overwrite READY or ERROR.
        if (oneTap && succeeded == null) MivoOneTapState.change(context) {
            it.put("progress", 0.45 + 0.4 * vm.progress.coerceIn(0f, 1f))
        }
    }
    LaunchedEffect(vm.installedPackageName) {
        // Only an install of exactly this package name opens mivoVideo and closes the screen.
        if (vm.installedPackageName == "app.pelbetix.android.youtube") {
            mivoVideo(context)
            context.finish()
        }
    }
    BackHandler {
        // While patching, back only raises the confirmation. After a result, back is ignored
        // during installation and otherwise leaves.
        if (succeeded == null) confirmLeave = true
        else if (!vm.isInstalling) { vm.onBack(); context.finish() }
    }
    // Statuses below 1 give no message; these include STATUS_SUCCESS (0) and
    // STATUS_PENDING_USER_ACTION (-1). Any other failure code falls to the generic text, and the
    // raw code is appended, as in "… (Android: 3)" for an aborted install.
    val statusMessage = vm.packageInstallerStatus?.takeIf { it >= 1 }?.let { status ->
        val text = when (status) {
            PackageInstaller.STATUS_FAILURE_BLOCKED -> tr(
                context,
                "Установка заблокирована Android. Проверьте разрешение установки для MIVO Tube.",
                "Quraşdırma Android tərəfindən bloklandı. MIVO Tube üçün quraşdırma icazəsini yoxlayın.",
                "Android blocked installation. Check the install permission for MIVO Tube."
            )
            PackageInstaller.STATUS_FAILURE_ABORTED -> tr(
                context,
                "Установка отменена. Готовый APK сохранён; нажмите «Установить», чтобы повторить без новой подготовки.",
                "Quraşdırma ləğv edildi. Hazır APK saxlanılıb; yenidən hazırlamadan təkrar quraşdırın.",
                "Installation was cancelled. The prepared APK is saved; tap Install to retry without patching again."
            )
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> tr(
                context,
                "Этот APK несовместим с устройством.",
                "Bu APK cihazla uyğun deyil.",
                "This APK is not compatible with this device."
            )
            PackageInstaller.STATUS_FAILURE_CONFLICT -> tr(
                context,
                "Подпись установленного плеера отличается. Обновление не выполнено; данные сохранены.",
                "Quraşdırılmış pleyerin imzası fərqlidir. Yenilənmədi; məlumatlar saxlanıldı.",
                "The installed player has a different signature. Update failed; your data is preserved."
            )
            PackageInstaller.STATUS_FAILURE_STORAGE -> tr(
                context,
                "Недостаточно места для установки.",
                "Quraşdırma üçün yaddaşda yer çatmır.",
                "Not enough storage for installation."
            )
            else -> tr(
                context,
                "Не удалось установить APK.",
                "APK quraşdırılmadı.",
                "Could not install the APK."
            )
        }
        "$text (Android: $status)"
    }
    // On one-tap success, succeeded is sent as JSON null so the panel keeps its preparing state
    // during the handoff. The log is cut to its last 70,000 characters.
    val prepare = JSONObject()
        .put("oneTap", oneTap)
        .put("stage", if (oneTap) tr(context, "Подготовка приложения", "Tətbiq hazırlanır", "Preparing the app") else "")
        .put("succeeded", if (oneTap && succeeded == true) JSONObject.NULL else succeeded)
        .put("installing", vm.isInstalling)
        .put("progress", if (oneTap) 0.45 + 0.4 * vm.progress.coerceIn(0f, 1f) else vm.progress.coerceIn(0f, 1f))
        .put("log", vm.logPreviewText.takeLast(70_000))
        .put("error", statusMessage ?: "")
        .put("confirmLeave", confirmLeave)
    // Unknown actions throw IllegalArgumentException.
    MivoWebPanel("prepare", JSONObject().put("lang", mivoLanguage(context)).put("preparation", prepare)) { action, _ ->
        when (action) {
            "prepare.save" -> saveLauncher.launch(vm.logFileName())
            "prepare.leave" -> confirmLeave = true
            "prepare.retry" -> {
                // Retry records a PATCH error, restarts the one-tap state with false, opens the
                // one-tap activity and closes this one.
                MivoOneTapState.error(context, "PATCH")
                MivoOneTapState.start(context, false)
                context.startActivity(Intent(context, MivoOneTapActivity::class.java))
                context.finish()
            }
            "prepare.install" -> {
                // The stored installer status is cleared first, so the old error is gone before
                // the new install runs.
                vm.dismissPackageInstallerDialog()
                vm.install(InstallType.DEFAULT)
            }
            "prepare.continue" -> confirmLeave = false
            "prepare.stop", "back", "close" -> {
                // Back and close only ask for confirmation while patching or installing, whereas
                // stop always leaves.
                if ((succeeded == null || vm.isInstalling) && action != "prepare.stop") confirmLeave = true
                else {
                    vm.onBack()
                    context.finish()
                }
            }
            else -> throw IllegalArgumentException()
        }
    }
}
