/*
 * Opens a socket for a host profile using the given token.
 */
package dev.tormelio.android.data.ws

import dev.tormelio.android.data.model.HostProfile

interface TormelioSocketFactory {
    suspend fun connect(profile: HostProfile, token: String): TormelioSocket
}
