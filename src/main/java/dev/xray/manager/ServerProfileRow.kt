/*
 * Draws one tappable row for a saved server profile. Tapping the row either closes the surrounding
 * view and asks the actions object to connect by profile id, or passes the profile to the edit
 * callback. The trailing edit button always edits. Manager state only drives the highlighting and
 * status badges.
 */
package dev.xray.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ServerProfileRow(
    profile: ServerProfile,
    onDismiss: () -> Unit,
    actions: ManagerActions,
    onEdit: (ServerProfile) -> Unit,
    state: ManagerState,
) {
    Row(
        // Profiles without a login open the editor instead of connecting.
        modifier = Modifier.fillMaxWidth().clickable {
            if (profile.hasLogin) {
                // Dismiss runs before connect, so the container is told to close before the
                // connection request starts.
                onDismiss()
                actions.connect(profile.id)
            } else {
                onEdit(profile)
            }
        }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is purple only when this profile's id equals the selected id, and muted
        // otherwise.
        Icon(Icons.Rounded.Dns, null, tint = if (profile.id == state.selectedId) uiPurple else uiMuted)
        // The weight lets the text column take the leftover width, which keeps the edit button at
        // the right edge.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(profile.name, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${profile.host}:${profile.port}", color = uiMuted, fontSize = 11.sp)
            // This badge needs both a remembered login and an existing login.
            if (profile.rememberLogin && profile.hasLogin) Text("Вход сохранён", color = uiCyan, fontSize = 10.sp)
            // The status shows only for the selected profile, and only when the connection string
            // is exactly "connected".
            if (profile.id == state.selectedId && state.connection == "connected") Text("Подключён", color = uiGreen, fontSize = 10.sp)
        }
        IconButton(onClick = { onEdit(profile) }) { Icon(Icons.Rounded.Edit, null) }
    }
}
