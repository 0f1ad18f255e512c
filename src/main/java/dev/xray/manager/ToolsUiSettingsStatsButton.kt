/*
 * Renders the traffic-accounting section of the settings screen: a feature row, an explanatory
 * note and a button. The button only raises the shared statsConfirm flag, so whatever observes
 * that flag performs the change.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QueryStats
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.SettingsStatsButton(state: ManagerState, statsConfirm: MutableState<Boolean>) {
    FeatureRow(Icons.Rounded.QueryStats, "Учёт трафика Xray", "Для квот нужен доступ к статистике ядра")
    Text("В самостоятельном режиме можно включить локальный API статистики и политики учёта. Изменение проверяется и применяется на сервере.",
        color = uiMuted, fontSize = 12.sp, lineHeight = 19.sp)
    // Disabled while an operation is busy and for the "panel" and "3x-ui" backends, so the request
    // can start only in other modes.
    OutlinedButton({ statsConfirm.value = true }, modifier = Modifier.padding(top = 10.dp),
        enabled = !state.busy && state.backend !in listOf("panel", "3x-ui")) { Text("Включить учёт трафика") }
}
