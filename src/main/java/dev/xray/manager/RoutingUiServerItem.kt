/*
 * Renders one entry of the draft's dns.servers array as a header row with a delete button, then
 * either a summary of an object entry or a text field for a plain entry. All edits go through
 * mutateArray with the shared error state. Object entries open in a separate editor through
 * dnsEditor.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * index is the entry's position in dns.servers, and server is the value at that position, which
 * can be a JSONObject, a plain value or null.
 */
@Composable
internal fun ColumnScope.RoutingUiServerItem(
    server: Any?,
    index: Int,
    draft: MutableState<String>,
    error: MutableState<String>,
    dnsEditor: MutableState<Pair<Int, String>?>,
) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text("Сервер ${index + 1}", fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // The handler is remembered per draft and index, so after a deletion shifts later rows,
        // each button removes its row's current position.
        IconButton(
            onClick = remember(draft, index) { { mutateArray(draft, error, "dns", "servers") { it.remove(index) } } },
            content = { Icon(Icons.Default.Delete, null) },
        )
    }
    // Structured DNS entries are kept as JSON and edited in a separate editor
    if (server is JSONObject) {
        // A missing or blank address falls back to a generic label.
        val address = server.optString("address").ifBlank { "Расширенный DNS-сервер" }
        Text(address, color = uiCyan, fontSize = 13.sp)
        Text(
            "Параметры доменов и другие поля сохранены.",
            Modifier.padding(top = 6.dp),
            color = uiMuted,
            fontSize = 11.sp,
        )
        // Opens the editor with this entry's index and its JSON pretty-printed at a two-space
        // indent.
        TextButton(
            onClick = remember(index, server) { { dnsEditor.value = index to server.toString(2) } },
            content = { Text("Параметры JSON") },
        )
    } else {
        // A null entry shows as an empty field. Each edit writes the whole text back at the same
        // index.
        FormField(
            value = server?.toString().orEmpty(),
            onValueChange = remember(draft, index) { { value -> mutateArray(draft, error, "dns", "servers") { it.put(index, value) } } },
            label = "Адрес DNS",
            supportingText = "IP, localhost или URL DNS-over-HTTPS",
        )
    }
}
