/*
 * Builds the app's top-level Compose screens. The root either hosts a web-based interface in an
 * AndroidView or, once that interface hands over to native tools, a Scaffold of native tabs. The
 * native root keeps the selected tab and the page behind its last tab, shows messages through a
 * snackbar, and lays dialogs over every tab for an SSH host-key decision and a panel 2FA code
 * whenever ManagerState asks for them. Screens read ManagerState and report choices through
 * ManagerActions, mostly as dispatch calls carrying a command name and a JSON string.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.SyncAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

/**
 * Chooses the root by activity.nativeTools. While it is false, the AndroidView factory creates the
 * page once and routes its file chooser, document saving and the switch to native tools back to
 * the activity. Once it is true, the native screens take the page's place and onRelease tears the
 * page down.
 */
@Composable
fun mainContent(activity: MainActivity, state: ManagerState) {
    MaterialTheme(colorScheme = uiScheme) {
        if (!activity.nativeTools) {
            AndroidView(
                factory = {
                    UnifiedBrowser(
                        activity,
                        activity.manager,
                        activity.unified,
                        chooseFile = { callback, params ->
                            activity.fileCallback = callback
                            activity.picker.launch(params.createIntent())
                        },
                        saveFile = activity::saveDocument,
                        nativeTools = {
                            activity.nativeTools = true
                            activity.manager.useUnifiedInterface(false)
                        },
                    )
                },
                modifier = Modifier.fillMaxSize(),
                // The page and its bridge must not outlive the switch to the native screens.
                onRelease = { it.release() },
            )
        } else {
            NativeScreens(activity.manager, state)
        }
    }
}

/**
 * Native shell: indices 0 to 3 are fixed screens, and any other index shows the page named in
 * page, which starts as the tools screen. Both survive activity recreation through
 * rememberSaveable.
 */
@Composable
private fun NativeScreens(actions: ManagerActions, state: ManagerState) {
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val page = rememberSaveable { mutableStateOf("tools") }
    val snackbar = remember { SnackbarHostState() }
    val clipboard = LocalClipboardManager.current
    // Keyed on both error and notice, so a change to either restarts the effect and shows the
    // newest message, while an unchanged pair is not shown again.
    LaunchedEffect(state.error, state.notice) { showAppMessage(state, snackbar, clipboard, actions) }
    Scaffold(
        containerColor = uiBg,
        bottomBar = { AppUiNavigationBar(tab, page)() },
        snackbarHost = { AppUiSnackbar(snackbar)() },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (tab.intValue) {
                0 -> ServersUi(state, actions)
                1 -> DashboardUi(state, actions)
                2 -> InboundsUi(state, actions)
                3 -> ClientsUi(state, actions)
                else -> when (page.value) {
                    "routing" -> RoutingUi(state, actions)
                    "backups" -> BackupCenterUi(state, actions)
                    else -> ToolsUi(state, actions)
                }
            }
        }
    }
    // Drawn after the Scaffold so it covers any open tab. The dismiss request does nothing, so the
    // dialog stays until the manager clears hostKey.
    state.hostKey?.let { prompt ->
        AlertDialog(
            onDismissRequest = {},
            modifier = Modifier.trackDialogInput(),
            // Only the two buttons answer, so a stray tap never decides about a server key.
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
            icon = { HostKeyIcon(prompt) },
            title = { HostKeyTitle(prompt) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // prompt.changed picks the text: a fingerprint that differs from the stored
                    // one gets a warning that the server may have been replaced, while a first
                    // connection only asks the user to compare the fingerprint.
                    Text(
                        if (prompt.changed) {
                            "Отпечаток ключа ${prompt.host} не совпадает с сохранённым. Это бывает после переустановки сервера, " +
                                "но может означать подмену. Доверяйте новому ключу, только если сверили его с сервером."
                        } else {
                            "Первое подключение к ${prompt.host}. Сверьте отпечаток ключа SSH с сервером."
                        },
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                    HostKeyFingerprint(prompt)
                }
            },
            confirmButton = { ApproveHostKeyButton(actions, prompt) },
            dismissButton = { RejectHostKeyButton(actions) },
        )
    }
    // The code dialog stays up for as long as the state asks for a code.
    if (state.otpRequired) LoginOtpUi(state, actions)
}

// The panel refused the password login; it is repeated with the current 2FA code.
@Composable
private fun LoginOtpUi(state: ManagerState, actions: ManagerActions) {
    // Plain remember: the typed code is lost when the dialog leaves composition, so every new
    // request starts empty.
    var code by remember { mutableStateOf("") }
    AlertDialog(
        // Closing drops the half-made connection, which also clears the request for a code.
        onDismissRequest = actions::disconnect,
        modifier = Modifier.trackDialogInput(),
        title = { Text("Код 2FA") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Введите текущий код 2FA панели. Если 2FA выключена, проверьте логин и пароль панели в профиле.",
                    fontSize = 13.sp,
                )
                // Only digits are kept, at most eight: typing 12-34 56789 leaves 12345678. Confirm
                // stays disabled below six digits or while busy, and sends {"code": ...} under
                // loginOtp.
                FormField(code, { code = it.filter(Char::isDigit).take(8) }, "Одноразовый код", keyboard = KeyboardType.Number)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { actions.dispatch("loginOtp", JSONObject().put("code", code).toString()) },
                enabled = code.length >= 6 && !state.busy,
            ) { Text("Подтвердить") }
        },
        dismissButton = { TextButton(onClick = actions::disconnect) { Text("Отмена") } },
    )
}

/**
 * Full-screen lock view. The button starts activity.authenticate, and the activity's last error
 * text shows under it whenever that text is not blank.
 */
@Composable
fun lockDialogContent(activity: MainActivity) {
    MaterialTheme(colorScheme = uiScheme) {
        Surface(Modifier.fillMaxSize(), color = uiBg) {
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Rounded.Lock, null, tint = uiCyan, modifier = Modifier.size(48.dp))
                Text("Приложение заблокировано", fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(
                    "Подтвердите доступ отпечатком пальца, лицом или PIN-кодом телефона, чтобы открыть серверы.",
                    color = uiMuted,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                    textAlign = TextAlign.Center,
                )
                Button(onClick = activity::authenticate) { Text("Разблокировать") }
                if (activity.authenticationError.isNotBlank()) {
                    Text(activity.authenticationError, color = uiRed, fontSize = 13.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/**
 * Not composable. With the lock on it asks the activity to prompt once visible; otherwise it does
 * nothing.
 */
fun lockEffect(activity: MainActivity, state: ManagerState) {
    if (state.locked) activity.promptWhenVisible()
}

// Returns the bar's items, which the bar invokes in its own row scope.
internal fun NavigationBarItems(tab: MutableIntState, page: MutableState<String>): @Composable RowScope.() -> Unit = {
    listOf(
        "Серверы" to Icons.Rounded.Dns,
        "Обзор" to Icons.Rounded.Dashboard,
        "Подключения" to Icons.Rounded.Hub,
        "Клиенты" to Icons.Rounded.People,
    ).forEachIndexed { index, (label, icon) ->
        NavigationBarItem(
            selected = tab.intValue == index,
            onClick = { tab.intValue = index },
            icon = { Icon(icon, null) },
            label = { Text(label, fontSize = 10.sp, maxLines = 1) },
        )
    }
    // The remaining pages don't fit the bar; the menu picks one and the last tab shows it.
    var menu by remember { mutableStateOf(false) }
    NavigationBarItem(
        selected = tab.intValue == 4,
        onClick = { menu = true },
        icon = {
            Box {
                Icon(Icons.Rounded.MoreHoriz, null)
                // Anchored in the Box around the icon, so the menu drops down from the last bar
                // item.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Each entry sets page before switching to tab 4, the index whose branch in
                    // NativeScreens reads page. Tapping the item itself only opens the menu and
                    // leaves the current tab selected.
                    listOf("routing" to "Маршрутизация и DNS", "backups" to "Копии и перенос VPN", "tools" to "Инструменты").forEach { (id, title) ->
                        DropdownMenuItem(text = { Text(title) }, onClick = {
                            menu = false
                            page.value = id
                            tab.intValue = 4
                        })
                    }
                }
            }
        },
        label = { Text("Ещё", fontSize = 10.sp, maxLines = 1) },
    )
}

/**
 * Servers tab. editing holds the profile shown in the editor, with null meaning closed, and a
 * blank ServerProfile() opens the editor for a new server. transfer and logout flag their own
 * dialogs.
 */
@Composable
fun ServersUi(state: ManagerState, actions: ManagerActions) {
    var editing by remember { mutableStateOf<ServerProfile?>(null) }
    var transfer by remember { mutableStateOf(false) }
    var logout by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PageHeading("Серверы", "Профили хранятся в защищённом хранилище устройства", "Добавить") { editing = ServerProfile() }
        // The status card appears only when a profile is selected and the connection is anything
        // but disconnected.
        state.selected?.takeIf { state.connection != "disconnected" }?.let { selected ->
            UiCard {
                Text(selected.name, fontWeight = FontWeight.Bold)
                // Example: ssh with agentMissing reports SSH up without the server service, and
                // connected appends the backend name when there is one. An unknown value shows as
                // its raw text. Only connected is green; every other state is amber.
                Text(
                    when (state.connection) {
                        "connecting" -> "Подключение…"
                        "ssh" -> if (state.agentMissing) "SSH подключён, серверная служба не установлена" else "SSH подключён"
                        "connected" -> "Подключён" + if (state.backend.isNotBlank()) " · ${state.backend}" else ""
                        else -> state.connection
                    },
                    color = if (state.connection == "connected") uiGreen else uiAmber,
                    fontSize = 12.sp,
                )
                DisconnectButton(actions)
            }
        }
        if (state.profiles.isEmpty()) {
            EmptyUi(Icons.Rounded.Dns, "Серверов пока нет", "Добавьте сервер с доступом по SSH или импортируйте файл профилей.", "Добавить сервер") {
                editing = ServerProfile()
            }
        } else {
            UiCard {
                state.profiles.forEachIndexed { index, profile ->
                    if (index > 0) HorizontalDivider(color = uiLine)
                    // A tap on a row opens the editor through the callback that sets editing.
                    ServerProfileRow(profile, {}, actions, { editing = it }, state)
                }
            }
        }
        OutlinedButton(onClick = { transfer = true }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Rounded.SyncAlt, null)
            Spacer(Modifier.size(8.dp))
            Text("Экспорт и импорт профилей")
        }
        UiCard {
            Text("Блокировка приложения", fontWeight = FontWeight.Bold)
            // The switch dispatches lockToggle with {"enabled": true} or false.
            SwitchRow(
                "Запрашивать PIN или биометрию",
                state.lockEnabled,
                { actions.dispatch("lockToggle", JSONObject().put("enabled", it).toString()) },
                "Нужен код блокировки телефона",
            )
            if (state.lockEnabled) {
                Spacer(Modifier.height(6.dp))
                // The field works on strings, so lockIntervals keys are offered as text and the
                // current delay is matched the same way. The chosen key goes back to Int, so a key
                // shown as 300 is sent as {"seconds": 300}.
                ChoiceField("Когда блокировать", state.lockDelaySeconds.toString(), lockIntervals.map { it.key.toString() to it.value }) {
                    actions.dispatch("lockDelay", JSONObject().put("seconds", it.toInt()).toString())
                }
            }
        }
        OutlinedButton(onClick = { logout = true }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.AutoMirrored.Rounded.Logout, null, tint = uiRed)
            Spacer(Modifier.size(8.dp))
            Text("Выйти и забыть сохранённые входы", color = uiRed)
        }
    }
    // Deleting removes the profile by id and closes the editor at once. Saving leaves closing to
    // the editor's confirmed-save ticket.
    editing?.let { profile ->
        ProfileEditorUi(
            initial = profile,
            state = state,
            onDismiss = { editing = null },
            onSave = actions::saveProfile,
            onDelete = {
                actions.removeProfile(profile.id)
                editing = null
            },
        )
    }
    if (transfer) ProfileTransferUi(state, actions) { transfer = false }
    // The flag is cleared before logout is dispatched, so the dialog closes as the command is
    // sent.
    if (logout) ConfirmUi(
        "Выйти?",
        "Соединение закроется, сохранённые пароли и ключи будут удалены с устройства. Профили серверов останутся.",
        { logout = false },
        {
            logout = false
            actions.dispatch("logout")
        },
        "Выйти",
        danger = true,
    )
}

// Closes itself once the vault has taken the profile; a refused profile keeps the editor open
// with the reason below the fields.
@Composable
fun ProfileEditorUi(
    initial: ServerProfile,
    state: ManagerState,
    onDismiss: () -> Unit,
    onSave: (ServerProfile) -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed by initial.id, so opening another profile resets the draft and port texts, while
    // recompositions for the same profile keep what was typed. Ports stay as text so that partial
    // input can be edited, and they are parsed only on save.
    var draft by remember(initial.id) { mutableStateOf(initial) }
    var port by remember(initial.id) { mutableStateOf(initial.port.toString()) }
    var panelPort by remember(initial.id) { mutableStateOf(initial.panelPort.toString()) }
    var helperPort by remember(initial.id) { mutableStateOf(initial.helperPort.toString()) }
    var deleting by remember { mutableStateOf(false) }
    // begin gets the state's completionSequence just before the profile is sent. While pending is
    // true the save button stays disabled, and failure is shown under the fields.
    val ticket = rememberConfirmedSave(state, "saveProfile", initial.id, onDismiss)
    // Only a profile already in the list counts as stored, which gives the plain title and the
    // delete button.
    val stored = state.profiles.any { it.id == initial.id }
    EditorUi(
        title = if (stored) "Сервер" else "Новый сервер",
        onBack = onDismiss,
        onSave = {
            ticket.begin(state.completionSequence)
            // A port that is not a number becomes 0, which the validation refuses with its reason.
            onSave(draft.copy(port = port.toIntOrNull() ?: 0, panelPort = panelPort.toIntOrNull() ?: 0, helperPort = helperPort.toIntOrNull() ?: 0))
        },
        saveEnabled = !state.busy && !ticket.pending,
    ) {
        FormField(draft.name, { draft = draft.copy(name = it) }, "Название")
        FormField(draft.host, { draft = draft.copy(host = it) }, "Адрес сервера", "IP-адрес или домен")
        FormField(port, { port = it }, "Порт SSH", keyboard = KeyboardType.Number)
        FormField(draft.username, { draft = draft.copy(username = it) }, "Пользователь SSH")
        // key shows the private key and passphrase fields; any other choice shows the SSH
        // password.
        ChoiceField("Способ входа", draft.auth, listOf("password" to "Пароль", "key" to "SSH-ключ")) { draft = draft.copy(auth = it) }
        if (draft.auth == "key") {
            FormField(draft.privateKey, { draft = draft.copy(privateKey = it) }, "Приватный ключ", "OpenSSH или PEM", monospace = true, multiline = true)
            FormField(draft.passphrase, { draft = draft.copy(passphrase = it) }, "Парольная фраза ключа", "Если ключ зашифрован", isSecret = true)
        } else {
            FormField(draft.password, { draft = draft.copy(password = it) }, "Пароль SSH", isSecret = true)
        }
        SwitchRow("Запомнить вход", draft.rememberLogin, { draft = draft.copy(rememberLogin = it) }, "Иначе пароли и ключи забываются после отключения")
        ChoiceField(
            "Режим управления",
            draft.mode,
            listOf("auto" to "Определить автоматически", "panel" to "Панель 3x-UI", "standalone" to "Самостоятельный Xray"),
        ) { draft = draft.copy(mode = it) }
        // The modes overlap: auto shows both the panel fields and the helper port, panel shows
        // only the panel fields, and standalone shows only the helper port.
        if (draft.mode != "standalone") {
            FormField(draft.panelUsername, { draft = draft.copy(panelUsername = it) }, "Логин панели")
            FormField(draft.panelPassword, { draft = draft.copy(panelPassword = it) }, "Пароль панели", isSecret = true)
            FormField(draft.panelToken, { draft = draft.copy(panelToken = it) }, "API-токен панели", "Необязательно, вместо логина и пароля", isSecret = true)
            SwitchRow("Найти панель автоматически", draft.panelAutoDetect, { draft = draft.copy(panelAutoDetect = it) }, "Порт, путь и TLS читаются из базы панели на сервере")
            // Manual port, path and TLS appear only while auto-detection is off.
            if (!draft.panelAutoDetect) {
                FormField(panelPort, { panelPort = it }, "Порт панели", keyboard = KeyboardType.Number)
                FormField(draft.panelBasePath, { draft = draft.copy(panelBasePath = it) }, "Путь панели")
                SwitchRow("Панель работает по HTTPS", draft.panelTls, { draft = draft.copy(panelTls = it) })
            }
        }
        if (draft.mode != "panel") {
            FormField(helperPort, { helperPort = it }, "Порт серверной службы", keyboard = KeyboardType.Number)
        }
        ticket.failure?.let { Text(it, color = uiRed, fontSize = 12.sp) }
        if (stored) {
            TextButton(onClick = { deleting = true }) { Text("Удалить профиль", color = uiRed) }
        }
    }
    // The confirmation closes itself before calling onDelete, which also closes the editor.
    if (deleting) ConfirmUi(
        "Удалить профиль?",
        "Профиль ${initial.name} и его сохранённый вход будут удалены с устройства. Сервер не изменится.",
        { deleting = false },
        {
            deleting = false
            onDelete()
        },
        "Удалить",
        danger = true,
    )
}
