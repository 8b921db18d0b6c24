/*
 * Declares the suspending server calls the app makes. Ping, password login and pairing-code
 * pairing need no token, and the last two yield a LoginResult. Every other call takes a token as
 * its first argument, so a login or pairing must succeed first. Those calls cover snapshots,
 * websocket tickets, workspace and tab management, file uploads, schedules, limits and
 * automations, voice transcription, and revoking the caller's own token.
 */
package dev.tormelio.android.data.api

import dev.tormelio.android.data.model.LimitAutomationCreateRequest
import dev.tormelio.android.data.model.LimitAutomationRule
import dev.tormelio.android.data.model.LimitsDocument
import dev.tormelio.android.data.model.ScheduleCreateRequest
import dev.tormelio.android.data.model.ScheduledAction
import dev.tormelio.android.data.model.UploadedFile

interface TormelioApi {
    suspend fun ping(): PingInfo
    suspend fun login(password: String): LoginResult
    suspend fun pair(pairingCode: String, label: String? = null): LoginResult
    /**
     * Returns the snapshot as raw text, and callers do the parsing.
     */
    suspend fun snapshot(token: String): String
    /**
     * Makes ApiException a checked exception for Java callers. Kotlin callers see no change.
     */
    @Throws(ApiException::class)
    suspend fun issueWsTicket(token: String): WsTicket
    suspend fun createWorkspace(token: String, label: String, cwd: String? = null)
    suspend fun renameWorkspace(token: String, workspaceId: String, label: String)
    suspend fun createTab(token: String, workspaceId: String, label: String, cwd: String? = null)
    suspend fun renameTab(token: String, tabId: String, label: String)
    suspend fun focusWorkspace(token: String, workspaceId: String)
    suspend fun focusTab(token: String, tabId: String)
    suspend fun closeWorkspace(token: String, workspaceId: String)
    suspend fun closeTab(token: String, tabId: String)
    suspend fun uploadFiles(token: String, files: List<UploadPart>): List<UploadedFile>
    suspend fun revokeSelf(token: String)
    suspend fun schedules(token: String): List<ScheduledAction>
    suspend fun createSchedule(token: String, request: ScheduleCreateRequest): ScheduledAction
    suspend fun cancelSchedule(token: String, id: String): ScheduledAction
    suspend fun limits(token: String): LimitsDocument
    suspend fun refreshLimits(token: String): LimitsDocument
    suspend fun automations(token: String): List<LimitAutomationRule>
    suspend fun createAutomation(token: String, request: LimitAutomationCreateRequest): LimitAutomationRule
    /**
     * Only the enabled flag can be changed, and the updated rule is returned.
     */
    suspend fun updateAutomation(token: String, id: String, enabled: Boolean): LimitAutomationRule
    suspend fun deleteAutomation(token: String, id: String): LimitAutomationRule
    /**
     * Sends raw audio bytes with a file name and MIME type, and returns the result as a single
     * String.
     */
    suspend fun transcribeVoice(
        token: String,
        audio: ByteArray,
        fileName: String,
        mimeType: String
    ): String
}
