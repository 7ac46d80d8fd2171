/*
 * The patch screen's state. Once the Patcher entry's saved state holds its parameters ("args"),
 * it enqueues the patch run as the unique work "patching" (or follows the run already going) and
 * mirrors its progress, log and result. install hands the prepared player to the system package
 * installer and reports the session's status; a confirmation the installer asks for goes out
 * through launchActivityFlow.
 */
package app.pelbetix.manager.ui.viewmodel

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.pelbetix.manager.data.room.apps.installed.InstallType
import app.pelbetix.manager.mivo.newWorkerId
import app.pelbetix.manager.patcher.PatcherParams
import app.pelbetix.manager.patcher.PatcherWorker
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PatcherViewModel(application: Application, savedStateHandle: SavedStateHandle) : AndroidViewModel(application) {
    private val work = WorkManager.getInstance(application)
    /**
     * install streams this file into the session as base.apk and declares output.length() as its
     * size; a missing file makes inputStream throw, which the catch in install turns into
     * STATUS_FAILURE.
     */
    private val output = File(application.filesDir, "ui_ephemeral/installer/output.apk")
    /**
     * The buffered channel lets the receiver's trySend succeed while no screen is collecting;
     * receiveAsFlow then hands each queued intent to one collector once.
     */
    private val launches = Channel<Intent>(Channel.BUFFERED)

    /**
     * Stays null while the run is going and becomes true or false only when the work finishes;
     * onBack reads null as "still running".
     */
    val patcherSucceeded = MutableLiveData<Boolean?>(null)
    var progress by mutableFloatStateOf(0f)
        private set
    var logPreviewText by mutableStateOf("")
        private set
    var isInstalling by mutableStateOf(false)
        private set
    var installedPackageName by mutableStateOf<String?>(null)
        private set
    var packageInstallerStatus by mutableStateOf<Int?>(null)
        private set
    val launchActivityFlow = launches.receiveAsFlow()

    private val results = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent without EXTRA_STATUS defaults to STATUS_FAILURE and so lands in the else
            // branch.
            when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                // isInstalling stays true here, because the session goes on once the user answers
                // the confirmation; a cancelled answer is handled in handleActivityResult.
                PackageInstaller.STATUS_PENDING_USER_ACTION ->
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { launches.trySend(it) }
                PackageInstaller.STATUS_SUCCESS -> {
                    isInstalling = false
                    // Falls back to PLAYER when the installer sends no package name, so a success
                    // always leaves a non-null name.
                    installedPackageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME) ?: PLAYER
                }
                else -> {
                    isInstalling = false
                    packageInstallerStatus = status
                }
            }
        }
    }

    init {
        // The receiver is registered before any install can start and is unregistered in
        // onCleared. Being not exported, it receives only broadcasts sent with this app's
        // identity, and the status PendingIntent built in install is one of them.
        ContextCompat.registerReceiver(application, results, IntentFilter(INSTALL_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED)
        viewModelScope.launch {
            // Suspends until the Patcher entry's saved state holds non-null "args"; only the first
            // value is used, so later changes to "args" start no second run.
            val params = savedStateHandle.getStateFlow<PatcherParams?>("args", null).filterNotNull().first()
            val request = OneTimeWorkRequestBuilder<PatcherWorker>().setInputData(workDataOf("source" to params.sourcePath)).build()
            // KEEP follows a run that is still going instead of starting a second one.
            work.enqueueUniqueWork("patching", ExistingWorkPolicy.KEEP, request)
            // If mivoPatchWorkerId finds an id, that job is followed. An empty result falls back
            // to the id of the request just built.
            val id = withContext(Dispatchers.IO) { mivoPatchWorkerId() }.ifEmpty { request.id.toString() }
            // first keeps collecting and updating state on every emission; it stops only once the
            // predicate returns true for a finished state.
            work.getWorkInfoByIdFlow(UUID.fromString(id)).filterNotNull().first { info ->
                val data = if (info.state.isFinished) info.outputData else info.progress
                // Missing keys keep the last value, so an update without "progress" or "log" does
                // not reset the display.
                progress = data.getFloat("progress", progress)
                logPreviewText = data.getString("log") ?: logPreviewText
                if (info.state.isFinished) patcherSucceeded.value = info.state == WorkInfo.State.SUCCEEDED
                info.state.isFinished
            }
        }
    }

    /** The id of the unfinished job of the unique work "patching", or "". */
    fun mivoPatchWorkerId(): String = newWorkerId(work)

    /**
     * The millisecond timestamp keeps the names of successive saved logs from clashing.
     */
    fun logFileName() = "mivo-patcher-${System.currentTimeMillis()}.log"

    fun saveLogs(uri: Uri?) {
        if (uri == null) return
        // The text is read on the main thread before the switch to IO; a null from
        // openOutputStream silently writes nothing.
        val text = logPreviewText
        viewModelScope.launch(Dispatchers.IO) {
            getApplication<Application>().contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
        }
    }

    /** The installer's confirmation screen came back; a cancelled one ends the install as aborted. */
    fun handleActivityResult(result: ActivityResult) {
        // The isInstalling check makes a cancel that arrives after the receiver has already ended
        // the install change nothing.
        if (result.resultCode == android.app.Activity.RESULT_CANCELED && isInstalling) {
            isInstalling = false
            packageInstallerStatus = PackageInstaller.STATUS_FAILURE_ABORTED
        }
    }

    fun install(type: InstallType) {
        // A second call while a session is running is ignored. Otherwise two sessions would race
        // on the same output file and status fields.
        if (isInstalling) return
        isInstalling = true
        // Clears the status of a previous attempt so its dialog does not show over the new one.
        packageInstallerStatus = null
        val application = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val installer = application.packageManager.packageInstaller
                // setAppPackageName ties the session to PLAYER, so the installer fails a base.apk
                // with any other package name.
                val session = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                    .apply { setAppPackageName(PLAYER) })
                installer.openSession(session).use { writer ->
                    writer.openWrite("base.apk", 0, output.length()).use { out ->
                        output.inputStream().use { it.copyTo(out) }
                        // fsync flushes the written bytes to the session before commit hands it to
                        // the installer.
                        writer.fsync(out)
                    }
                    // Naming this app's package makes the broadcast explicit, so it reaches the
                    // receiver registered in init.
                    val status = Intent(INSTALL_STATUS).setPackage(application.packageName)
                    // The session id serves as the request code, so each session gets its own
                    // PendingIntent. It is mutable because the installer adds the status extras to
                    // it.
                    writer.commit(PendingIntent.getBroadcast(application, session, status, PendingIntent.FLAG_MUTABLE).intentSender)
                }
            } catch (failure: Exception) {
                // Compose state is written back on the main thread, just as the receiver and the
                // other methods write it.
                withContext(Dispatchers.Main) {
                    isInstalling = false
                    packageInstallerStatus = PackageInstaller.STATUS_FAILURE
                }
            }
        }
    }

    fun dismissPackageInstallerDialog() {
        packageInstallerStatus = null
    }

    /** Leaving the screen stops a run that is still going. */
    fun onBack() {
        // Cancels only while patcherSucceeded is still null; leaving after a result keeps the
        // finished work untouched.
        if (patcherSucceeded.value == null) work.cancelUniqueWork("patching")
    }

    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(results)
    }

    private companion object {
        const val INSTALL_STATUS = "app.syritix.tube.PATCHER_INSTALL_STATUS"
        const val PLAYER = "app.pelbetix.android.youtube"
    }
}
