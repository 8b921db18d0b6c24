/*
 * Renames a tab by its id through the given API and token.
 */
package dev.tormelio.android.data.repo

import dev.tormelio.android.data.api.TormelioApi

internal suspend fun renameTabWith(api: TormelioApi, token: String, tabId: String, label: String) {
    api.renameTab(token, tabId, label)
}
