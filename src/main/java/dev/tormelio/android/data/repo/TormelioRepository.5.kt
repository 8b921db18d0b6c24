package dev.tormelio.android.data.repo

import dev.tormelio.android.data.api.UploadPart
import dev.tormelio.android.data.model.ScheduledAction
import dev.tormelio.android.data.model.UploadedFile
import dev.tormelio.android.data.security.HostConnector
import dev.tormelio.android.data.store.HostStore

/**
 * Every call reloads the saved hosts from the store, so a host added or signed out since the last
 * call is seen at once.
 */
class TormelioRepository(
    private val store: HostStore,
    internal val connector: HostConnector
) {
    // Looks up the saved host and its token, then cancels the schedule remotely;
    // on success the schedule list is refreshed.
    suspend fun cancelSchedule(hostId: String, id: String): Result<ScheduledAction> {
        // If several saved hosts share the id, the first one is used.
        val host = store.load().firstOrNull { it.id == hostId } ?: return Result.failure(IllegalArgumentException("Server not found"))
        val token = host.token ?: return Result.failure(IllegalStateException("Sign in before changing schedules"))
        val result = capture {
            connector.api(host.profile).cancelSchedule(token, id)
        }
        // Schedules are refreshed only after a successful cancel, and the caller still gets the
        // cancel result itself.
        if (result.isSuccess) refreshSchedules()
        return result
    }

    suspend fun transcribeVoice(
        hostId: String,
        audio: ByteArray,
        fileName: String,
        mimeType: String
    ): Result<String> {
        val host = store.load().firstOrNull { it.id == hostId } ?: return Result.failure(IllegalArgumentException("Server not found"))
        val token = host.token ?: return Result.failure(IllegalStateException("Sign in before using voice input"))
        return capture {
            connector.api(host.profile).transcribeVoice(
                token,
                audio,
                fileName,
                mimeType
            )
        }
    }

    /**
     * All parts go in one request with one token; an empty list is not rejected here.
     */
    suspend fun uploadFiles(hostId: String, files: List<UploadPart>): Result<List<UploadedFile>> {
        val host = store.load().firstOrNull { it.id == hostId } ?: return Result.failure(IllegalArgumentException("Server not found"))
        val token = host.token ?: return Result.failure(IllegalStateException("Sign in before uploading files"))
        return capture {
            connector.api(host.profile).uploadFiles(token, files)
        }
    }
}
