/*
 * Runs the in-app update flow and publishes its progress through state. check asks AppUpdateClient
 * for the newest release and offers it only if it is newer than this build and not dismissed.
 * download fetches the APK for the release held in state and reports bytes as they arrive. install
 * hands the saved file to the system installer through a FileProvider URI. The fields
 * dismissedVersionCode and downloadedFile are shared by these calls, and install works only after
 * a download has succeeded. Cancellation is rethrown, and any other error turns into the idle
 * state or FAILED.
 */
package dev.tormelio.android.data.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import dev.tormelio.android.BuildConfig
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppUpdateManager(context: Context) {
    private val appContext = context.applicationContext
    private val client = AppUpdateClient(
        baseUrl = BuildConfig.TORMELIO_UPDATE_BASE_URL,
        cacheDir = File(context.cacheDir, "tormelio-updates"),
    )
    private val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    /**
     * Held only in memory, so a dismissal lasts as long as this manager instance.
     */
    private var dismissedVersionCode: Int? = null
    /**
     * Set only after a download succeeds, and cleared whenever the offered release changes, is
     * dismissed or fails to download.
     */
    private var downloadedFile: File? = null

    suspend fun check() {
        if (!client.isConfigured) return
        // A running download is not interrupted by a new check.
        if (_state.value.stage == UpdateStage.DOWNLOADING) return
        // Captured before CHECKING overwrites state, so a READY result can be restored after the
        // check.
        val preservedReady = _state.value

        _state.value = UpdateUiState(stage = UpdateStage.CHECKING)
        val latest = try {
            client.latest()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            // A failed check falls back to the idle state.
            _state.value = UpdateUiState()
            return
        }
        try {
            // Nothing to offer when no release is newer than this build or the user dismissed this
            // version.
            if (latest == null || latest.versionCode <= BuildConfig.VERSION_CODE || latest.versionCode == dismissedVersionCode) {
                downloadedFile = null
                _state.value = UpdateUiState()
                return
            }

            // An APK already downloaded for this release stays ready.
            if (preservedReady.stage == UpdateStage.READY &&
                preservedReady.release?.versionCode == latest.versionCode &&
                downloadedFile?.exists() == true
            ) {
                // Keeps the READY stage and byte counts, and refreshes only the release metadata.
                _state.value = preservedReady.copy(release = latest)
                return
            }

            downloadedFile = null
            _state.value = UpdateUiState(
                stage = UpdateStage.AVAILABLE,
                release = latest,
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            _state.value = UpdateUiState()
        }
    }

    suspend fun download() {
        // Needs a release already in state, so it does nothing until check has offered one.
        val release = _state.value.release ?: return
        if (_state.value.stage == UpdateStage.DOWNLOADING) return
        // totalBytes starts at the advertised size until the client reports its own total.
        _state.value = UpdateUiState(
            stage = UpdateStage.DOWNLOADING,
            release = release,
            totalBytes = release.sizeBytes,
        )
        try {
            // Each progress callback copies the current state, so the stage and release are kept.
            val file = client.download(release) { downloaded, total ->
                _state.value = _state.value.copy(downloadedBytes = downloaded, totalBytes = total)
            }
            downloadedFile = file
            // downloadedBytes takes the last reported total, and totalBytes is raised to at least
            // the advertised size.
            _state.value = _state.value.copy(
                stage = UpdateStage.READY,
                downloadedBytes = _state.value.totalBytes,
                totalBytes = _state.value.totalBytes.coerceAtLeast(release.sizeBytes),
                error = null,
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            downloadedFile = null
            // copy keeps the release, so download can be called again to retry.
            _state.value = _state.value.copy(
                stage = UpdateStage.FAILED,
                error = error.message ?: "Could not download update",
            )
        }
    }

    fun dismiss() {
        // Remembered so later checks skip this version code.
        _state.value.release?.let { dismissedVersionCode = it.versionCode }
        downloadedFile = null
        _state.value = UpdateUiState()
    }

    fun install() {
        val file = downloadedFile
        // Throws IllegalStateException when no downloaded APK exists on disk.
        check(file != null && file.exists()) { "Update APK is not ready" }
        // Without install permission it opens the system settings screen and returns, so install
        // must be called again once the permission is granted.
        if (!appContext.packageManager.canRequestPackageInstalls()) {
            appContext.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${appContext.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return
        }
        // FileProvider requires this authority to match a provider configured for the app.
        val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", file)
        appContext.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is needed because the activity starts from the application context, and
                // the read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
        )
    }
}
