/*
 * Lets the user move saved profiles in or out of the app as a password-protected JSON file,
 * switching between export and import with two chips. Export sends the password through actions,
 * waits for state.exportedProfiles to become non-blank, then asks the system for a save location
 * and writes the text there. Import reads a user-picked file into memory, checks that it parses as
 * JSON, and dispatches it together with the password, while the confirmed-save ticket tracks the
 * request. The exported text is cleared through "clearExport" after each save attempt and when the
 * screen leaves composition.
 */
package dev.xray.manager

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EnhancedEncryption
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import org.json.JSONObject

@Composable
fun ProfileTransferUi(
    state: ManagerState,
    actions: ManagerActions,
    onDismiss: () -> Unit
) {
    // Local UI state: importing picks the mode, importText holds the loaded file, and
    // pendingExport keeps the exported text between the state update and the file-picker result.
    var importing by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var importText by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var waitingExport by remember { mutableStateOf(false) }
    var pendingExport by remember { mutableStateOf("") }
    val ticket = rememberConfirmedSave(state, "importProfiles", "", onDismiss)
    val context = LocalContext.current
    // Writes pendingExport to the chosen document in "wt" mode, so an existing file is truncated
    // rather than partly overwritten; a successful write closes the screen.
    val saveFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null && pendingExport.isNotBlank()) {
            runCatching {
                context.contentResolver.openOutputStream(uri, "wt")?.use { stream ->
                    stream.write(pendingExport.toByteArray())
                } ?: throw IllegalStateException("Не удалось записать файл")
            }.onSuccess {
                onDismiss()
            }.onFailure { throwable ->
                error = throwable.message ?: "Не удалось сохранить файл"
            }
        }
        // Runs even when the picker is cancelled (uri is null) or the write fails, so the exported
        // text never stays in local or shared state.
        pendingExport = ""
        actions.dispatch("clearExport")
    }
    val openFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        runCatching {
            val text = context.contentResolver.openInputStream(uri)?.use { stream ->
                val data = ByteArrayOutputStream()
                // The 8 MB cap is checked before each chunk is appended; for example, 8,386,560
                // bytes already held plus a full 8192-byte read gives 8,394,752, which exceeds
                // 8,388,608, so require throws and onFailure clears the import.
                val buffer = ByteArray(8192)
                while (true) {
                    val readCount = stream.read(buffer)
                    if (readCount < 0) break
                    require(data.size() + readCount <= 8 * 1024 * 1024) { "Файл превышает 8 МБ" }
                    data.write(buffer, 0, readCount)
                }
                // The whole file is decoded as UTF-8 only after the loop reaches end of stream
                // (read returns -1).
                data.toString(Charsets.UTF_8.name())
            } ?: throw IllegalStateException("Не удалось прочитать файл")
            // importText is set before validation, and onFailure resets it, so a rejected file
            // leaves no selection.
            importText = text
            // Rejects files that are not valid JSON
            JSONObject(importText)
            error = ""
        }.onFailure { throwable ->
            importText = ""
            error = throwable.message ?: "Не удалось прочитать файл"
        }
    }

    // Keyed on both values so the save picker opens only for an export this screen requested;
    // clearing waitingExport first stops a second launch on recomposition.
    LaunchedEffect(state.exportedProfiles, waitingExport) {
        if (waitingExport && state.exportedProfiles.isNotBlank()) {
            pendingExport = state.exportedProfiles
            waitingExport = false
            saveFile.launch("xray-manager-profiles-${LocalDate.now()}.json")
        }
    }
    // If the export request ends with an error in state while this screen is still waiting, the
    // wait stops and the state error is shown locally.
    LaunchedEffect(state.busy, state.error) {
        if (!state.busy && state.error != null && waitingExport) {
            waitingExport = false
            error = state.error
        }
    }
    // Clears any exported text held in state when the screen is disposed, including when the user
    // backs out before saving.
    DisposableEffect(Unit) {
        onDispose { actions.dispatch("clearExport") }
    }

    EditorUi(
        title = "Перенос профилей",
        onBack = onDismiss,
        onSave = {
            error = ""
            if (importing) {
                if (importText.isBlank()) {
                    error = "Выберите файл профилей"
                } else if (password.isNotBlank()) {
                    // The ticket is started with the current completion sequence before
                    // dispatching, and its pending flag keeps the save button disabled meanwhile.
                    ticket.begin(state.completionSequence)
                    actions.dispatch("importProfiles", JSONObject()
                        .put("text", importText)
                        .put("password", password).toString())
                } else {
                    error = "Введите пароль файла"
                }
            } else if (password.length < 12) {
                error = "Для экспорта задайте пароль не короче 12 символов"
            } else {
                waitingExport = true
                actions.dispatch("exportProfiles", JSONObject().put("password", password).toString())
            }
        },
        saveText = if (importing) "Импортировать профили" else "Создать защищённый файл",
        saveEnabled = !state.busy && !waitingExport && !ticket.pending
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both chips clear the error when switching modes, but the password and any loaded
            // import text are kept.
            FilterChip(
                selected = !importing,
                onClick = { importing = false; error = "" },
                label = { Text("Экспорт") }
            )
            FilterChip(
                selected = importing,
                onClick = { importing = true; error = "" },
                label = { Text("Импорт") }
            )
        }

        UiCard {
            Icon(Icons.Rounded.EnhancedEncryption, null, tint = uiCyan, modifier = Modifier.size(30.dp))
            Spacer(Modifier.height(10.dp))
            Text("Защищённый перенос", fontWeight = FontWeight.Bold)
            Text(
                if (importing) {
                    "Выберите ранее экспортированный файл и введите его пароль. Профили будут добавлены в приложение."
                } else {
                    "Серверы и данные входа шифруются отдельным паролем перед сохранением в выбранную папку. Этот пароль понадобится при импорте на другом устройстве."
                },
                color = uiMuted,
                fontSize = 12.sp,
                lineHeight = 20.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        if (importing) {
            OutlinedButton(
                onClick = {
                    openFile.launch(arrayOf(
                        "application/json",
                        "text/plain",
                        "application/octet-stream",
                        "*/*"
                    ))
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Rounded.UploadFile, null)
                Spacer(Modifier.width(8.dp))
                Text(if (importText.isBlank()) "Выбрать файл" else "Выбран файл профилей")
            }
        } else {
            Text("Будет экспортировано профилей: ${state.profiles.size}", color = uiMuted, fontSize = 12.sp)
        }

        FormField(
            password,
            { password = it },
            if (importing) "Пароль защищённого файла" else "Пароль экспорта",
            if (importing) "Используйте пароль, заданный при экспорте" else "Не короче 12 символов",
            isSecret = true
        )
        if (error.isNotBlank()) Text(error, color = uiRed, fontSize = 12.sp)
        // Failures reported by the ticket are shown separately from local validation and read
        // errors.
        ticket.failure?.let { Text(it, color = uiRed, fontSize = 12.sp) }
        if (waitingExport) {
            Text("Подготавливаем защищённый файл…", color = uiCyan, fontSize = 12.sp)
        }
    }
}
