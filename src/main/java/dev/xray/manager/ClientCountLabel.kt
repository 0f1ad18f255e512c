package dev.xray.manager

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun ClientCountLabel(label: String, state: ManagerState, id: String) {
    var count = 0
    for (client in state.clients) {
        // "all" counts every client; addExact throws on overflow instead of wrapping.
        if (id == "all" || ClientTools.status(client) == id) count = Math.addExact(count, 1)
    }
    Text("$label · $count", fontSize = 11.sp)
}
