/*
 * Renders the Xray-core block of a Compose column: installed and catalog versions, a status line,
 * a refresh button and, when allowed, a version picker with an install button. Picking writes
 * coreDialogVersion and the button only sets confirmAction to "core", leaving the install to
 * whoever observes that state.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import org.json.JSONObject

@Composable
internal fun ColumnScope.VersionsContent(
    xray: JSONObject?,
    installed: Boolean,
    latest: String?,
    catalog: CoreVersion?,
    state: ManagerState,
    current: CoreVersion?,
    actions: ManagerActions,
    readOnly: Boolean,
    panel: Boolean,
    coreDialogVersion: MutableState<String>,
    verb: String?,
    confirmAction: MutableState<String?>,
    ready: Boolean,
) {
    Text("Xray-core", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    // Falls back to the not-installed text only when xray data exists and installed is false; a
    // null xray gives the unknown-version text.
    val xrayLabel = xray?.optString("version")?.takeIf { it.isNotBlank() }
        ?: if (xray != null && !installed) "Не установлен"
        else "Версия неизвестна"
    InfoRow("Установлено", xrayLabel)
    if (latest != null) InfoRow("Последний в каталоге", latest)

    // Branches run in order, so the version comparisons below only see a non-null current and
    // catalog, compared by CoreVersion ordering.
    val status = when {
        catalog == null -> if (state.busy) "Проверяем версии…" else "Нет данных о доступной версии"
        xray == null -> "Состояние Xray неизвестно"
        !installed -> "Доступна установка"
        current == null -> "Не удалось определить установленную версию"
        current == catalog -> "Установлена актуальная версия"
        current > catalog -> "Установленная версия новее версии в каталоге"
        else -> "Доступно обновление до $latest"
    }
    // Green only when both versions are present and equal.
    Text(status, color = if (current == catalog && current != null) uiGreen else uiCyan, fontWeight = FontWeight.Medium)
    TextButton({ actions.dispatch("versions") }, enabled = !state.busy) { Text("Проверить обновления") }

    // Needs a non-empty version list, write access, and either panel mode or a true update
    // capability; each version serves as both value and label.
    if (state.versions.isNotEmpty() && !readOnly && (panel || state.capabilities.optBoolean("update"))) {
        ChoiceField(
            "Версия для установки",
            coreDialogVersion.value,
            state.versions.map { it to it },
        ) {
            coreDialogVersion.value = it
        }
        if (verb != null) {
            Button(
                { confirmAction.value = "core" },
                modifier = Modifier.fillMaxWidth(),
                enabled = ready,
            ) { VersionsButtonLabel(verb, coreDialogVersion) }
        }
    }
}
