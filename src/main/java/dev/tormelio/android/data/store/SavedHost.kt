/*
 * Holds one stored host: its profile plus an optional token, token id and expiry.
 */
package dev.tormelio.android.data.store

import dev.tormelio.android.data.model.HostProfile

data class SavedHost(
    val id: String,
    val label: String,
    val profile: HostProfile,
    val token: String? = null,
    val tokenId: String? = null,
    val tokenExpiresAt: Long? = null,
)
