/*
 * Renders an agent's one-line title plus an optional muted location line, both emitted straight
 * into whatever layout the caller provides.
 */
package dev.tormelio.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import dev.tormelio.android.data.model.Agent

@Composable
fun AgentTitle(agent: Agent, location: String) {
    // The title falls back from name to id, then to the literal "Agent" when both are null.
    Text(
        agent.name ?: agent.id ?: "Agent",
        style = MaterialTheme.typography.titleLarge,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    // An empty location emits no second Text at all.
    if (location.isNotEmpty()) {
        Text(
            location,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
