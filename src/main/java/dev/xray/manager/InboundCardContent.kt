/*
 * Renders the body of one inbound's card from its JSON: a header row with title, protocol, port
 * and an enable switch, a row of badges for network, security and client count, and a row of edit,
 * copy and delete buttons. The three MutableState holders are shared with the caller. Switching on
 * calls actions at once, while switching off and the button handlers go through the inbound and a
 * holder instead. The switch is disabled while state.busy is true.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.json.JSONObject

@Composable
internal fun ColumnScope.InboundCardContent(
    inbound: JSONObject,
    actions: ManagerActions,
    state: ManagerState,
    disabling: MutableState<JSONObject?>,
    editor: MutableState<JSONObject?>,
    deleting: MutableState<JSONObject?>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = inbound.optString("tag").ifBlank { "Подключение " + inbound.optString("id") },
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = inbound.optString("protocol").uppercase(Locale.ROOT) + "  ·  порт " + inbound.optInt("port"),
                modifier = Modifier.padding(top = 5.dp),
                color = uiMuted,
                fontSize = 12.sp
            )
        }
        Switch(
            checked = inbound.optBoolean("enabled", true),
            onCheckedChange = { checked ->
                // Turning an inbound off goes through a confirmation first
                if (checked) {
                    actions.setInboundEnabled(inbound, true)
                } else {
                    disabling.value = inbound
                }
            },
            enabled = !state.busy
        )
    }
    val streamSettings = inbound.optJSONObject("streamSettings")
    Row(
        modifier = Modifier.padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // A missing streamSettings and a blank network both show "TCP", and "ws" shows "WS".
        val network = streamSettings?.optString("network")?.ifBlank { "TCP" }?.uppercase(Locale.ROOT) ?: "TCP"
        StatusBadge(network, uiCyan)
        // A blank security becomes "none" and then "NONE", matching the missing-streamSettings
        // case.
        val security = streamSettings?.optString("security")?.ifBlank { "none" }?.uppercase(Locale.ROOT) ?: "NONE"
        StatusBadge(security, uiPurple)
        // Clients may sit at the top level or inside "settings"
        val clientCount = inbound.optJSONArray("clients")?.length()
            ?: inbound.optJSONObject("settings")?.optJSONArray("clients")?.length()
            ?: 0
        // A top-level array wins even when empty, since length 0 is not null. So "settings" is
        // only read when the top-level key is absent. Three clients show "3 клиентов".
        StatusBadge("$clientCount клиентов", uiMuted)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.End
    ) {
        // The edit handler receives this inbound and the editor holder.
        TextButton(onClick = InboundEditAction(inbound, editor)) {
            Text("Изменить")
        }
        // The copy drops "id" so that it is saved as a new inbound, under a "-copy" tag.
        TextButton(onClick = InboundCopyAction(inbound, editor)) {
            Text("Копировать")
        }
        // Deletion is handed to InboundDeleteRequest with the deleting holder, and no action is
        // called here.
        IconButton(onClick = InboundDeleteRequest(inbound, deleting)) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
    }
}
