/*
 * Renders the routing geo-database section inside a Compose column and picks one of three branches
 * from the backend's reported capabilities. When "geoUpdate" is true it shows a file picker and an
 * update button. Both only write into the caller's MutableState holders, so the update itself runs
 * elsewhere after a confirmation keyed "geo". Otherwise it offers agent installation, keyed
 * "agent", or a short explanatory note.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import org.json.JSONObject

internal class VersionsUiBlock(
    private val state: ManagerState,
    private val files: List<String>,
    private val allLabel: String,
    private val fileState: MutableState<String>,
    private val confirmState: MutableState<String?>,
    private val ready: Boolean,
    private val panel: Boolean,
    private val xray: JSONObject?,
    private val readOnly: Boolean,
) {
    /**
     * Declared as an operator extension on ColumnScope, so a caller inside a Column can write
     * block() to place these rows in that column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text("Геобазы для маршрутизации", fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(
            "GeoIP содержит диапазоны IP-адресов, GeoSite — списки доменов.",
            color = uiMuted,
            fontSize = 12.sp,
        )
        if (state.capabilities.optBoolean("geoUpdate")) {
            ChoiceField(
                "Какие файлы обновить",
                fileState.value,
                files.map { it to it } + ("all" to allLabel),
            ) { fileState.value = it }
            OutlinedButton(
                onClick = { confirmState.value = "geo" },
                enabled = ready && (panel || xray?.optBoolean("running") == true),
            ) { Text("Обновить геобазы", color = Color.White) }
            // Shown only for the xray reason; a false ready disables the button without this hint.
            if (!panel && xray?.optBoolean("running") != true) {
                Text(
                    "Запустите Xray, чтобы определить каталог баз службы.",
                    color = uiMuted,
                )
            }
        } else if (state.backend == "standalone" && !state.capabilities.has("geoUpdate") && xray?.optString("mode") != "docker") {
            TextButton(onClick = { confirmState.value = "agent" }, enabled = ready) {
                Text("Установить агент обновления", color = Color.White)
            }
        } else {
            Text(
                if (readOnly) {
                    "Для обновления нужны права управления."
                } else {
                    "Для этой установки обновление геобаз недоступно."
                },
                color = uiMuted,
            )
        }
    }
}
