/*
 * Builds the backup-and-transfer screen: a lazy list with a header, action buttons, optional
 * notices, a file-import card or a source-server card chosen by mode, a restore preview, restore
 * job progress and the backup list. The composables keep only local form state. All work is sent
 * through actions.dispatch as a command string with a JSON-encoded argument, and results are read
 * back from ManagerState fields such as vpnPreview, jobs, error, busy and sourceOtpRequired. A
 * restore runs in order: pick a file or a source, inspect or fetch it so that state.vpnPreview is
 * filled, then confirm in RestorePreviewUi, which dispatches applyVpnRestore. Export is a dialog
 * that checks a password, opens a system save picker and dispatches exportVpnFile with the chosen
 * URI. The export, agent-update, profile-editor and 2FA dialogs are drawn after the list, so they
 * cover it.
 */
package dev.xray.manager

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Holds the screen-level state shared by list items and overlay dialogs, so a button inside a row
 * can open a dialog composed outside the LazyColumn.
 */
@Composable
fun BackupCenterUi(state: ManagerState, actions: ManagerActions) {
    // "file" shows the import card, "server" shows the source card, and the empty string shows
    // neither. It is saveable, unlike the dialog flags below, so after recreation the chosen card
    // stays but open dialogs close.
    val modeState = rememberSaveable { mutableStateOf("") }
    val mode by modeState
    // Set together with showExport by the actions row or a backup row; ExportVpnUi sends it as
    // backupId, with null turned into an empty string.
    val exportId = remember { mutableStateOf<String?>(null) }
    val exportBackupId by exportId
    val exportOpen = remember { mutableStateOf(false) }
    var showExport by exportOpen
    val updateState = remember { mutableStateOf(false) }
    var showUpdate by updateState
    var editProfile by remember { mutableStateOf<ServerProfile?>(null) }
    // Id of the profile chosen as transfer source; it is saveable and stays empty until the user
    // picks a profile or saves a new one.
    var sourceId by rememberSaveable { mutableStateOf("") }
    // Id of the last profile saved from the editor; onDismiss selects it as source once it shows
    // up in state.profiles.
    var savedProfileId by remember { mutableStateOf("") }
    // Nothing else reads the list, so it is loaded whenever the page opens on a connected server.
    LaunchedEffect(state.selectedId, state.connection) { if (state.connection == "connected") actions.dispatch("backups") }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { BackupCenterHeading(state, actions)(this) }
        // The actions row sets the export id (null for the current VPN) and opens the export
        // dialog.
        item { BackupActionsItem(state, actions, modeState, exportId, exportOpen)(this) }
        // optBoolean returns false for a missing key, so a standalone backend without a
        // "vpnArchive" capability gets the notice; the notice can raise the update confirmation
        // through showUpdate.
        if (state.backend == "standalone" && !state.capabilities.optBoolean("vpnArchive")) {
            item { ServiceUpdateItem(state, updateState)(this) }
        }
        // Only one input card can show at a time, because mode holds a single value.
        if (mode == "file") {
            item { ImportVpnFileUi(state, actions) }
        }
        if (mode == "server") {
            item {
                // Callbacks in order: change the selection; add, which opens the editor on a blank
                // ServerProfile; edit, which opens it on the profile matching sourceId. If no
                // profile matches, firstOrNull gives null and no editor opens.
                SourceVpnUi(
                    state,
                    actions,
                    sourceId,
                    { sourceId = it },
                    {
                        // Cleared before a new profile is created, so an id left from an earlier
                        // edit is not taken as the new source when the editor closes.
                        savedProfileId = ""
                        editProfile = ServerProfile()
                    },
                    { editProfile = state.profiles.firstOrNull { it.id == sourceId } },
                )
            }
        }
        // The preview item exists only after an inspect or fetch has filled state.vpnPreview, and
        // it sits below the input cards.
        state.vpnPreview?.let { preview ->
            item { RestorePreviewUi(state, actions, preview) }
        }
        // Only the first job whose type is "restore" is shown; other jobs are not rendered here.
        state.jobs.firstOrNull { it.optString("type") == "restore" }?.let {
            item { RestoreJobItem(it)(this) }
        }
        item { BackupListTitle() }
        item { with(BackupCenterNote(state)) { Content() } }
        // When the list is empty the placeholder is emitted and items adds nothing, so the two
        // never show together.
        if (state.backups.isEmpty()) item { ManagerEmptyBackupList() }
        // Items are keyed by the backup's "id". LazyColumn keys must be unique, so each backup
        // needs a distinct id, and optString gives "" when the id is missing.
        items(state.backups.size, key = { state.backups[it].optString("id") }) { index ->
            with(BackupCenterItemContent(state.backups, state, modeState, actions, exportId, exportOpen)) { Content(index) }
        }
    }
    // Each dialog is controlled only by its flag; dismissing clears the flag, which removes the
    // dialog from composition.
    if (showExport) {
        ExportVpnUi(state, actions, exportBackupId) { showExport = false }
    }
    if (showUpdate) {
        val text = "Сервер: ${state.selected?.name}\n" +
            "Управляющая служба перезапустится. Конфигурация Xray и клиенты сохраняются."
        // Arguments are title, body, dismiss, confirm and the confirm label. Confirm clears the
        // flag before dispatching "updateAgent", so the dialog closes at once instead of waiting
        // for the command.
        ConfirmUi(
            "Обновить Xray Manager?",
            text,
            { showUpdate = false },
            {
                showUpdate = false
                actions.dispatch("updateAgent")
            },
            "Обновить",
        )
    }
    // The editor is shown while editProfile is non-null. onSave records the id and forwards the
    // profile, and leaves editProfile set itself. onDismiss switches the source to the saved
    // profile only if state.profiles already contains it, then closes. onDelete removes by the id
    // of the profile the editor was opened with.
    editProfile?.let { profile ->
        ProfileEditorUi(
            initial = profile,
            state = state,
            onDismiss = {
                // A profile saved from the editor becomes the selected source.
                if (state.profiles.any { it.id == savedProfileId }) sourceId = savedProfileId
                editProfile = null
            },
            onSave = {
                savedProfileId = it.id
                actions.saveProfile(it)
            },
            onDelete = {
                actions.removeProfile(profile.id)
                editProfile = null
            },
        )
    }
    // Shown while state.sourceOtpRequired is true. Both the outside tap and Cancel dispatch
    // "cancelSource" instead of clearing a local flag, so the dialog goes away only when that
    // state changes.
    if (state.sourceOtpRequired) {
        // Remembered inside the if block, so the typed code is dropped each time the dialog leaves
        // composition and starts empty the next time.
        var code by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { actions.dispatch("cancelSource") },
            title = { Text("Код 2FA") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "Введите текущий код 2FA панели источника. " +
                            "Если 2FA выключена, проверьте её логин и пароль в профиле.",
                        fontSize = 13.sp,
                    )
                    // Keeps digits only, at most 8; pasting "12 34-56" gives "123456". Confirm is
                    // enabled from 6 digits while not busy and sends {"code": code}.
                    FormField(
                        code,
                        { code = it.filter(Char::isDigit).take(8) },
                        "Одноразовый код",
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        actions.dispatch(
                            "sourceOtp",
                            JSONObject().put("code", code).toString(),
                        )
                    },
                    enabled = code.length >= 6 && !state.busy,
                ) { Text("Подтвердить") }
            },
            dismissButton = {
                TextButton(onClick = { actions.dispatch("cancelSource") }) { Text("Отмена") }
            },
        )
    }
}

/**
 * Export dialog. It checks the file password, asks for a save location and then dispatches
 * exportVpnFile. While the confirmed-save ticket is pending, it blocks closing and shows progress;
 * a failure text is shown under the fields.
 */
@Composable
private fun ExportVpnUi(
    state: ManagerState,
    actions: ManagerActions,
    backupId: String?,
    onDismiss: () -> Unit,
) {
    // Captured once when the dialog opens, so a later change of state.selectedId does not change
    // what is exported; it is empty when nothing is selected.
    val targetId = remember { state.selectedId ?: "" }
    var pass by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // The ticket's pending flag disables both buttons and the outside-tap dismissal, and its
    // failure text is shown under the form.
    val ticket = rememberConfirmedSave(state, "exportVpnFile", "", onDismiss)
    // CreateDocument with a generic binary MIME type; the uri is null when the user cancels, and
    // then nothing is dispatched and the ticket is not started.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        if (uri != null) {
            // begin is called before dispatch, with the completionSequence value from before this
            // export.
            ticket.begin(state.completionSequence)
            // The payload carries the URI string, the captured target, the password, and backupId
            // or "".
            actions.dispatch(
                "exportVpnFile",
                JSONObject()
                    .put("uri", uri.toString())
                    .put("targetId", targetId)
                    .put("password", pass)
                    .put("backupId", backupId ?: "")
                    .toString(),
            )
        }
    }
    // While the ticket is pending, an outside tap or back press does nothing, so the dialog stays
    // up during the export.
    AlertDialog(
        onDismissRequest = { if (!ticket.pending) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    error = when {
                        // The length check comes first, so "abc" against "abd" shows only the
                        // length message; exactly 12 characters passes. The save picker opens with
                        // its suggested name only when both checks leave error blank.
                        pass.length < 12 -> "Пароль должен быть не короче 12 символов"
                        pass != confirmation -> "Пароли не совпадают"
                        else -> ""
                    }
                    if (error.isBlank()) picker.launch("xray-vpn.xraybackup")
                },
                enabled = !state.busy && !ticket.pending,
            ) { Text("Сохранить") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !ticket.pending) { Text("Отмена") }
        },
        title = { Text("Экспорт VPN") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Источник: ${state.selected?.name}\n" +
                        "В копию входят данные VPN. SSH-пароли и SSH-ключи профиля в неё не добавляются.",
                    color = uiMuted,
                    fontSize = 13.sp,
                )
                // Positional arguments are value, change handler, label, hint and password
                // masking.
                FormField(
                    pass,
                    { pass = it },
                    "Пароль файла",
                    "Не менее 12 символов; нужен для восстановления",
                    true,
                )
                FormField(
                    confirmation,
                    { confirmation = it },
                    "Повторите пароль",
                    isSecret = true,
                )
                if (error.isNotBlank()) {
                    Text(error, color = uiRed)
                }
                ticket.failure?.let {
                    Text(it, color = uiRed, fontSize = 12.sp)
                }
                if (ticket.pending) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
    )
}

/**
 * Lets the user pick a backup file, reads its display name and dispatches inspectVpnFile; the
 * outcome comes back through state.vpnPreview and state.error.
 */
@Composable
internal fun ImportVpnFileUi(state: ManagerState, actions: ManagerActions) {
    // The chosen URI and its label are saveable, so they survive recreation; the password below is
    // plain remember and is cleared.
    var uri by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    val context = LocalContext.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { picked ->
        if (picked != null) {
            uri = picked.toString()
            // The fallback label is set first, so the button shows a non-blank name even if the
            // query fails or returns no row.
            name = "Выбранный файл"
            // runCatching catches any exception thrown by the provider query and keeps the
            // fallback label; "_display_name" is the OpenableColumns.DISPLAY_NAME column.
            runCatching {
                context.contentResolver
                    .query(picked, arrayOf("_display_name"), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            name = cursor.getString(0)
                        }
                    }
            }
            // A new pick clears any preview built from an earlier file, so the preview always
            // matches the file shown on the button.
            actions.dispatch("clearVpnPreview")
        }
    }
    UiCard {
        Text("Файл резервной копии", fontWeight = FontWeight.Bold)
        Text(
            "Поддерживаются .xraybackup, ZIP Xray Manager, база x-ui.db и JSON-конфигурация Xray.",
            modifier = Modifier.padding(top = 8.dp),
            color = uiMuted,
            fontSize = 12.sp,
        )
        OutlinedButton(
            onClick = { picker.launch(arrayOf("*/*")) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            enabled = !state.busy,
        ) { Text(name.ifBlank { "Выбрать файл" }) }
        FormField(
            pass,
            { pass = it },
            "Пароль файла",
            "Для обычных ZIP, DB и JSON оставьте пустым",
            true,
        )
        // Enabled once a file is picked; the password may stay empty for unencrypted formats.
        Button(
            onClick = {
                actions.dispatch(
                    "inspectVpnFile",
                    JSONObject()
                        .put("uri", uri)
                        .put("password", pass)
                        .put("name", name)
                        .toString(),
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            enabled = uri.isNotBlank() && !state.busy,
        ) { Text("Проверить файл") }
        // state.error is shared, and the source card and preview card show the same message.
        state.error?.let {
            Text(it, color = uiRed, fontSize = 12.sp)
        }
    }
}

/**
 * Chooses another saved profile as the transfer source and dispatches fetchSourceVpn, optionally
 * asking to read only a JSON config at a given path on that source.
 */
@Composable
internal fun SourceVpnUi(
    state: ManagerState,
    actions: ManagerActions,
    sourceId: String,
    onSourceChange: (String) -> Unit,
    onAddSource: () -> Unit,
    onEditSource: () -> Unit,
) {
    var configOnly by rememberSaveable { mutableStateOf(false) }
    // The default path is only a starting value; it is sent only when configOnly is on.
    var configPath by rememberSaveable {
        mutableStateOf("/usr/local/etc/xray/config.json")
    }
    // The selected server is the receiver, so it is left out of the sources. If sourceId points at
    // it or at a removed profile, Edit and Connect stay disabled.
    val sources = state.profiles.filterNot { it.id == state.selectedId }
    UiCard {
        Text("Откуда перенести VPN", fontWeight = FontWeight.Bold)
        Text(
            "Получатель остаётся ${state.selected?.name}. " +
                "К источнику открывается отдельное SSH-соединение.",
            modifier = Modifier.padding(top = 8.dp),
            color = uiMuted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(12.dp))
        // With no other profile saved, the chooser is hidden and only Add is offered.
        if (sources.isNotEmpty()) {
            ChoiceField(
                "Сервер-источник",
                sourceId,
                sources.map { it.id to "${it.name} · ${it.host}" },
                onSourceChange,
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            TextButton(onClick = onAddSource, enabled = !state.busy) {
                Text("Добавить")
            }
            if (sources.any { it.id == sourceId }) {
                TextButton(onClick = onEditSource, enabled = !state.busy) {
                    Text("Изменить")
                }
            }
        }
        SwitchRow(
            "Прочитать только JSON по SSH",
            configOnly,
            {
                // Toggling clears the preview, because that preview was produced in the other
                // mode.
                configOnly = it
                actions.dispatch("clearVpnPreview")
            },
            "Для Xray без управляющей службы. " +
                "Лимиты, история и подписки панели в JSON отсутствуют.",
        )
        if (configOnly) {
            FormField(
                configPath,
                {
                    configPath = it
                    // Dispatches the clear only when a preview exists, so typing does not send a
                    // command on every keystroke.
                    if (state.vpnPreview != null) actions.dispatch("clearVpnPreview")
                },
                "Путь к конфигурации на источнике",
            )
        }
        // In full mode the payload is like {"sourceId":"p1","configPath":""}; the path is filled
        // only in config-only mode.
        Button(
            onClick = {
                actions.dispatch(
                    "fetchSourceVpn",
                    JSONObject()
                        .put("sourceId", sourceId)
                        .put("configPath", if (configOnly) configPath else "")
                        .toString(),
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            enabled = sources.any { it.id == sourceId } && !state.busy,
        ) { Text("Подключиться") }
        if (state.busy) {
            Text(
                "Подключение и проверка могут занять некоторое время…",
                color = uiMuted,
                fontSize = 12.sp,
            )
        }
        state.error?.let {
            Text(it, color = uiRed, fontSize = 12.sp)
        }
    }
}

/**
 * Shows the checked copy's summary from the preview JSON. Restore asks a second time and then
 * dispatches applyVpnRestore; Cancel dispatches clearVpnPreview.
 */
@Composable
internal fun RestorePreviewUi(
    state: ManagerState,
    actions: ManagerActions,
    preview: JSONObject,
) {
    // Local flag for the second confirmation; it is lost when the preview item leaves composition.
    var confirm by remember { mutableStateOf(false) }
    UiCard {
        Text(
            "Копия проверена",
            color = uiGreen,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            "${preview.optString("sourceLabel")}\n↓\n" +
                "${preview.optString("targetName")} (${preview.optString("targetHost")})",
            modifier = Modifier.padding(vertical = 12.dp),
            fontSize = 14.sp,
        )
        // has separates a missing key from a zero: a missing key shows the placeholder text, while
        // a value of 0 shows "0".
        InfoRow(
            "Входящие подключения",
            if (preview.has("inbounds")) {
                preview.optString("inbounds")
            } else {
                "Определит панель"
            },
        )
        InfoRow(
            "Клиенты в копии",
            if (preview.has("clients")) {
                preview.optString("clients")
            } else {
                "Определит панель"
            },
        )
        // optInt gives 0 for a missing key, so an absent count reads as zero clients.
        InfoRow("Сейчас у получателя", "${preview.optInt("targetClients")} клиентов")
        if (preview.has("disabledClients")) {
            InfoRow("Отключённые клиенты", preview.optString("disabledClients"))
        }
        // Only kind "xray-config" gets the JSON-config wording; any other or missing kind gets the
        // full-copy wording.
        Text(
            if (preview.optString("kind") == "xray-config") {
                "Будет применён JSON-конфиг. Метаданные совпадающих клиентов и " +
                    "отключённые профили получателя сохраняются. Для точного " +
                    "восстановления лимитов и подписок используйте полную копию."
            } else {
                "UUID, ключи и идентификаторы подписок полной копии сохраняются. " +
                    "Настройки и клиенты получателя будут заменены; перед этим создаётся страховочная копия."
            },
            modifier = Modifier.padding(top = 10.dp),
            color = uiMuted,
            fontSize = 12.sp,
        )
        Text(
            "При смене IP обновите клиентские ссылки или DNS. " +
                "Адреса и пути управляющей службы получателя сохраняются.",
            modifier = Modifier.padding(top = 8.dp),
            color = uiMuted,
            fontSize = 12.sp,
        )
        // optJSONArray gives null when the key is absent or not an array, and then no warnings are
        // drawn; each entry is shown as text through optString.
        val warnings = preview.optJSONArray("warnings")
        if (warnings != null) {
            for (index in 0 until warnings.length()) {
                Text(
                    "• ${warnings.optString(index)}",
                    modifier = Modifier.padding(top = 8.dp),
                    color = uiAmber,
                    fontSize = 12.sp,
                )
            }
        }
        // Only raises the confirm flag; the restore is dispatched from the dialog below.
        Button(
            onClick = { confirm = true },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp),
            enabled = !state.busy,
        ) { Text("Восстановить") }
        TextButton(
            onClick = { actions.dispatch("clearVpnPreview") },
            enabled = !state.busy,
        ) { Text("Отмена") }
        state.error?.let {
            Text(it, color = uiRed, fontSize = 12.sp)
        }
    }
    if (confirm) {
        val text = "Получатель: ${preview.optString("targetName")} " +
            "(${preview.optString("targetHost")})\n" +
            "Источник: ${preview.optString("sourceLabel")}\n\n" +
            "Текущие подключения и клиенты будут заменены. VPN-соединения " +
            "могут прерваться. Исходный сервер сохраняется."
        ConfirmUi(
            "Заменить VPN на получателе?",
            text,
            { confirm = false },
            {
                // The flag is cleared before dispatch, so the dialog closes right away while the
                // restore runs.
                confirm = false
                actions.dispatch("applyVpnRestore")
            },
            "Создать страховочную копию и восстановить",
        )
    }
}

@Composable
internal fun BackupListTitle() {
    Text("Резервные копии", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}

@Composable
internal fun ManagerEmptyBackupList() {
    EmptyUi(Icons.Rounded.Backup, "Копий пока нет", "Создайте копию кнопкой «Создать» вверху экрана.")
}
