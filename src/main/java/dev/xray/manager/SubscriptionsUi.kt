/*
 * Renders the subscription-settings editor for the selected server from `state.subscriptions`, a
 * JSONObject whose keys `SubscriptionFields` groups into sections. User edits are held as string
 * drafts per key, converted back to the original value types, checked by a trial merge, and sent
 * as a request carrying "changes" and "expected" objects. One `confirmation` string picks which
 * dialog is shown: save, restart or agent update. Each confirmed dialog dispatches one named
 * action through `ManagerActions`. Writing needs a connected server whose capabilities don't
 * report read-only.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun SubscriptionsUi(state: ManagerState, actions: ManagerActions) {
    val payload = state.subscriptions
    val panel = state.backend == "panel"
    // When this is false, booleans render as read-only text fields, and the save, paste and
    // restart controls are hidden.
    val canWrite = !state.capabilities.optBoolean("readOnly") && state.connection == "connected"
    // Keyed on server, lock state and connection, so an open dialog is cleared when any of them
    // changes instead of applying to another server.
    var confirmation by remember(state.selectedId, state.locked, state.connection) { mutableStateOf("") }
    // Drafts are discarded when the server or the payload object changes, for example when a fresh
    // payload arrives after a save.
    val edits = remember(state.selectedId, payload) { mutableStateMapOf<String, String>() }
    val sections = listOf(
        "Маршрутизация Happ",
        "Основные",
        "Адрес и TLS",
        "Формат JSON",
        "Clash / Mihomo",
        "Клиент Happ",
        "Клиент Incy",
        "Дополнительно"
    )
    // Resets only on a server change; a stale section missing from the current payload is handled
    // by the fallback where `activeSection` is chosen.
    var section by remember(state.selectedId) { mutableStateOf(sections.first()) }
    val clipboard = LocalClipboardManager.current
    // Yields an empty list when no payload is loaded, so `availableSections` is empty and the
    // unavailable card is shown.
    val keys = payload?.keys()?.asSequence()?.toList().orEmpty()
    // Keeps the fixed order of `sections` and drops any section that has no field in this payload.
    val availableSections = sections.filter { group -> keys.any { SubscriptionFields.section(it) == group } }
    // Edited values are converted back to the original field type; the request is validated by a trial merge.
    val (changed, request, editError) = run {
        val changed = JSONObject()
        val expected = JSONObject()
        var error: String? = null
        payload?.let { original ->
            edits.forEach { (key, draft) ->
                val previous = original.get(key)
                // A draft equal to the original's text is skipped, so typing a value back to its
                // original removes it from the changes; for example, Boolean true compares against
                // "true".
                if (draft == previous.toString()) return@forEach
                // Numbers must parse as Int, so "1.5" or a value outside Int range fails. Booleans
                // accept only "true" or "false", and any other type is sent as the raw string.
                val value = when (previous) {
                    is Boolean -> draft.toBooleanStrictOrNull()
                    is Number -> draft.toIntOrNull()
                    else -> draft
                }
                // A failing field is left out of `changed`. A later failing field overwrites the
                // message, so only one field is named.
                if (value == null) {
                    error = "Проверьте поле «${SubscriptionFields.titles[key] ?: key}»."
                    return@forEach
                }
                changed.put(key, value)
                // `expected` records the original value each change was based on, alongside the
                // new value.
                expected.put(key, previous)
            }
        }
        val request = JSONObject().put("changes", changed).put("expected", expected)
        // The trial merge runs only when there is no conversion error, a payload exists, and at
        // least one field changed. Any exception's message then becomes the error.
        val validation = if (error != null || payload == null || changed.length() == 0) {
            null
        } else {
            runCatching { SubscriptionFields.merge(payload, request) }.exceptionOrNull()?.message
        }
        Triple(changed, request, error ?: validation)
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Non-panel backends without the `subscriptionSettings` capability are only offered the
        // agent update.
        if (!panel && !state.capabilities.optBoolean("subscriptionSettings")) {
            UiCard {
                Text("Для настройки подписок обновите службу управления на сервере.")
                TextButton({ confirmation = "agent" }, enabled = canWrite && !state.busy) { Text("Обновить службу с настройками HappXray") }
            }
        } else if (payload == null || availableSections.isEmpty()) {
            UiCard {
                Text(if (state.busy) "Загружаем настройки подписок…" else "Настройки подписок недоступны")
                if (!state.busy) TextButton({ actions.dispatch("subscriptions") }) { Text("Повторить") }
            }
        } else {
            // Falls back to the first available section when the remembered one has no fields in
            // this payload.
            val activeSection = if (section in availableSections) section else availableSections.first()
            // Recomputed only when the section or key list changes, and it keeps only keys present
            // in the payload that belong to the active section.
            val fields = remember(activeSection, keys) {
                (SubscriptionFields.titles.keys + keys.sorted())
                    .filter { it in keys && SubscriptionFields.section(it) == activeSection }
            }
            ChoiceField(
                label = "Раздел настроек",
                value = activeSection,
                choices = availableSections.map { it to it },
                onChange = { section = it }
            )
            UiCard {
                Text(activeSection, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                if (activeSection == sections.first()) {
                    Text("Клиенты получат эти правила при следующем обновлении подписки.", color = uiMuted, fontSize = 12.sp)
                }
                fields.forEach { key ->
                    key(key) {
                        val original = payload.get(key)
                        // Shows the pending edit if one exists, otherwise the original value as
                        // text.
                        val draft = edits[key] ?: original.toString()
                        // On non-panel backends, `subURI` gets a label describing the HTTPS
                        // address placed before /sub/.
                        val label = if (panel || key != "subURI") SubscriptionFields.titles[key] ?: key else "HTTPS-адрес перед /sub/"
                        // Editable booleans become switches that store "true" or "false" as
                        // drafts; read-only booleans fall through to a text field.
                        if (original is Boolean && canWrite) {
                            SwitchRow(label, draft.toBoolean(), { edits[key] = it.toString() })
                        } else {
                            val isRoutingRules = key == "subRoutingRules"
                            OutlinedTextField(
                                draft,
                                { edits[key] = it },
                                Modifier.fillMaxWidth().padding(top = 7.dp),
                                readOnly = !canWrite,
                                label = { Text(label) },
                                minLines = if (isRoutingRules) 3 else 1,
                                maxLines = if (isRoutingRules) 5 else 4,
                                placeholder = if (isRoutingRules) { { Text("Вставьте правила маршрутизации") } } else null
                            )
                            if (isRoutingRules) {
                                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    if (canWrite) {
                                        // Pasted text is trimmed, and an empty clipboard leaves
                                        // the draft unchanged.
                                        TextButton({ clipboard.getText()?.text?.let { edits[key] = it.trim() } }) { Text("Вставить") }
                                    }
                                    TextButton({ clipboard.setText(AnnotatedString(draft)) }, enabled = draft.isNotEmpty()) { Text("Скопировать") }
                                }
                                Text("Символов: ${draft.length}", color = uiMuted, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
            editError?.let { Text(it, color = uiRed, fontSize = 12.sp) }
            if (canWrite) {
                // Enabled only with at least one change, no error, and no operation in progress.
                Button(
                    { confirmation = "save" },
                    Modifier.fillMaxWidth(),
                    enabled = changed.length() > 0 && editError == null && !state.busy
                ) { Text("Сохранить изменения") }
            }
            // Shown on panels when a restart is pending or the last section is open.
            if (panel && canWrite && (state.subscriptionRestartPending || activeSection == sections.last())) {
                UiCard {
                    Text("Для применения настроек выдачи 3x-UI может потребоваться перезапуск панели.", color = uiMuted, fontSize = 12.sp)
                    // Disabled while unsaved changes exist, so they are saved before the panel
                    // restarts.
                    TextButton({ confirmation = "restart" }, enabled = !state.busy && changed.length() == 0) { Text("Перезапустить 3x-UI") }
                }
            }
        }
    }
    // Each confirm clears `confirmation` before dispatching. Save rechecks the error and change
    // count at that moment and sends the request as JSON text.
    when (confirmation) {
        "save" -> ConfirmUi(
            "Сохранить настройки подписок?",
            "Сервер ${state.selected?.name.orEmpty()}. Изменено полей: ${changed.length()}. Эти параметры общие для подписок сервера.",
            { confirmation = "" },
            { confirmation = ""; if (editError == null && changed.length() > 0) actions.dispatch("saveSubscriptions", request.toString()) },
            "Сохранить"
        )
        "restart" -> ConfirmUi(
            "Перезапустить 3x-UI?",
            "Панель ${state.selected?.name.orEmpty()} временно отключится. VPN-соединения могут прерваться.",
            { confirmation = "" },
            { confirmation = ""; actions.dispatch("restartSubscriptions") },
            "Перезапустить",
            danger = true
        )
        "agent" -> ConfirmUi(
            "Обновить службу управления?",
            "На сервере ${state.selected?.name.orEmpty()} будет установлена версия с настройками подписок.",
            { confirmation = "" },
            { confirmation = ""; actions.dispatch("updateAgent") },
            "Обновить"
        )
    }
}
