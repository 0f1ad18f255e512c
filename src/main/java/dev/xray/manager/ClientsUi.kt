/*
 * Client management screen: a searchable, filterable and sortable list of clients held as JSON
 * objects, with a selection mode for bulk commands. Dialogs handle editing, sharing, traffic reset
 * and deletion. Each dialog is driven by a remembered holder that a row or the heading sets and
 * closing clears, and changes are sent through ManagerActions.dispatch with a JSON payload. The
 * editor checks its input locally before sending, keeps the stored quota and expiry when their
 * fields are untouched, and closes through a confirmed-save ticket. Sharing shows links as QR
 * codes and builds links from the client's inbounds when the server gave none.
 */
package dev.xray.manager

import android.graphics.Bitmap
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/** Names of the inbounds a client is bound to; an inbound missing from the list shows its id. */
fun clientsUiTags(inboundNames: Map<String, String>, client: JSONObject): List<String> =
    ClientTools.inboundIds(client).map { inboundNames[it] ?: it }

/**
 * The state holders are handed to the row and item builders, which set them to open the matching
 * dialog. selectedIds holds client ids, and bulkAction holds the pending bulk command, with blank
 * meaning none.
 */
@Composable
fun ClientsUi(state: ManagerState, actions: ManagerActions) {
    val search = remember { mutableStateOf("") }
    val sortOpen = remember { mutableStateOf(false) }
    val order = remember { mutableStateOf("name") }
    val filter = remember { mutableStateOf("all") }
    val selecting = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(setOf<String>()) }
    val bulkAction = remember { mutableStateOf("") }
    val sharing = remember { mutableStateOf<JSONObject?>(null) }
    val editor = remember { mutableStateOf<JSONObject?>(null) }
    val individualReset = remember { mutableStateOf<JSONObject?>(null) }
    val deleting = remember { mutableStateOf<JSONObject?>(null) }
    // Maps inbound id to display name, with a numbered label when the tag is blank. It is used
    // both for search and for the row tags.
    val inboundNames = state.inbounds.associate { it.optString("id") to it.optString("tag").ifBlank { "Подключение " + it.optString("id") } }
    val query = search.value.trim()
    // A client is shown when its status equals the chip's id (or the filter is all) and the
    // trimmed query occurs, ignoring case, in its email or any bound inbound name. In expiry order
    // a zero expiresAt maps to Long.MAX_VALUE, so expiries 500, 0 and 200 sort as 200, 500, 0.
    val visible = state.clients.filter { client ->
        (filter.value == "all" || ClientTools.status(client) == filter.value) &&
            (query.isEmpty() || client.optString("email").contains(query, true) || clientsUiTags(inboundNames, client).any { it.contains(query, true) })
    }.let { list ->
        when (order.value) {
            "usage" -> list.sortedByDescending { it.optLong("usedBytes") }
            // Clients without an expiry go last.
            "expiry" -> list.sortedBy { it.optLong("expiresAt").takeIf { expiry -> expiry > 0 } ?: Long.MAX_VALUE }
            else -> list.sortedBy { it.optString("email").lowercase(Locale.ROOT) }
        }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            PageHeading("Клиенты", "Всего: ${state.clients.size}", "Добавить") {
                // A new client has no id, and the editor treats a blank id as new. It starts with
                // a random UUID and a generated password, bound to the first inbound when one
                // exists or to an empty list otherwise.
                editor.value = JSONObject().put("email", "").put("enabled", true).put("uuid", UUID.randomUUID().toString())
                    .put("password", ClientTools.password()).put("inboundIds", JSONArray(listOfNotNull(state.inbounds.firstOrNull()?.optString("id"))))
            }
        }
        item { SearchSortRow(search, sortOpen, listOf("name" to "По имени", "usage" to "По трафику", "expiry" to "По сроку действия"), order) }
        item {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                listOf("all" to "Все", "active" to "Активные", "disabled" to "Отключённые", "expired" to "Срок истёк", "quota" to "Лимит исчерпан").forEach { (id, label) ->
                    FilterChip(selected = filter.value == id, onClick = { filter.value = id }, label = { ClientCountLabel(label, state, id) })
                }
                // Entering or leaving selection mode clears the selection, so every round starts
                // empty.
                TextButton(onClick = { selecting.value = !selecting.value; selectedIds.value = emptySet() }) {
                    Text(if (selecting.value) "Готово" else "Выбрать")
                }
            }
        }
        // The bulk bar appears only while selecting with at least one client picked.
        if (selecting.value && selectedIds.value.isNotEmpty()) item { with(BulkActionsItem(selectedIds, bulkAction)) { invoke() } }
        if (visible.isEmpty()) item { with(NoClientsItem(search)) { invoke() } }
        // Client ids are the item keys, so they must be unique in the list. They let a row keep
        // its state when sorting or filtering moves it.
        items(visible, key = { it.optString("id") }) { client ->
            UiCard { ClientRowContent(client, selecting, selectedIds, inboundNames, actions, state, sharing, editor, individualReset, deleting)(this) }
        }
    }
    // Closing sets editor to null, which removes the editor from composition and drops its
    // remembered fields.
    editor.value?.let { client -> ClientEditorUi(client, state, actions) { editor.value = null } }
    sharing.value?.let { shared -> ClientShareUi(shared, state, actions, sharing) }
    individualReset.value?.let { client ->
        ConfirmUi(
            "Сбросить трафик?",
            "Счётчик трафика клиента «${client.optString("email")}» будет обнулён.",
            onDismiss = { individualReset.value = null },
            onConfirm = {
                individualReset.value = null
                actions.dispatch("resetClientStats", JSONObject().put("id", client.optString("id")).toString())
            },
            "Сбросить",
        )
    }
    deleting.value?.let { client ->
        ConfirmUi(
            "Удалить клиента?",
            "«${client.optString("email")}» потеряет доступ к VPN, его ссылки перестанут работать.",
            onDismiss = { deleting.value = null },
            onConfirm = {
                deleting.value = null
                actions.dispatch("deleteClient", JSONObject().put("id", client.optString("id")).toString())
            },
            "Удалить",
            danger = true,
        )
    }
    // A blank action means no dialog. days is remembered inside this branch, so it starts at 30
    // each time the dialog opens.
    bulkAction.value.takeIf { it.isNotBlank() }?.let { action ->
        val days = remember { mutableStateOf("30") }
        AlertDialog(
            onDismissRequest = { bulkAction.value = "" },
            // Dialogs are windows of their own, so their taps reach the idle lock only through this.
            modifier = Modifier.trackDialogInput(),
            title = { Text("Выбрано клиентов: ${selectedIds.value.size}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An action other than the four named ones gets the delete text, and only
                    // delete paints the confirm button red.
                    Text(when (action) {
                        "enable" -> "Включить выбранных клиентов?"
                        "disable" -> "Отключить выбранных клиентов? Они не смогут подключиться."
                        "resetTraffic" -> "Обнулить счётчики трафика выбранных клиентов?"
                        "extend" -> "Продлить срок действия выбранных клиентов."
                        else -> "Удалить выбранных клиентов с сервера?"
                    })
                    // The payload is {"ids": [...], "action": ...}, and extend adds days as an
                    // integer, with 0 for text that isn't one. After dispatch the dialog,
                    // selection and selection mode are all cleared.
                    if (action == "extend") FormField(days.value, { days.value = it }, "На сколько дней", keyboard = KeyboardType.Number)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val payload = JSONObject().put("ids", JSONArray(selectedIds.value.toList())).put("action", action)
                    if (action == "extend") payload.put("days", days.value.trim().toIntOrNull() ?: 0)
                    actions.dispatch("bulkClients", payload.toString())
                    bulkAction.value = ""
                    selectedIds.value = emptySet()
                    selecting.value = false
                }) { Text("Выполнить", color = if (action == "delete") uiRed else Color.Unspecified) }
            },
            dismissButton = { TextButton(onClick = { bulkAction.value = "" }) { Text("Отмена") } },
        )
    }
}

/**
 * Every field is seeded once from the client JSON. Edits stay in local state until submit builds
 * the new object.
 */
@Composable
private fun ClientEditorUi(client: JSONObject, state: ManagerState, actions: ManagerActions, onDismiss: () -> Unit) {
    val id = client.optString("id")
    val email = remember { mutableStateOf(client.optString("email")) }
    val bound = remember { mutableStateOf(ClientTools.inboundIds(client)) }
    val uuid = remember { mutableStateOf(client.optString("uuid")) }
    val password = remember { mutableStateOf(client.optString("password")) }
    val flow = remember { mutableStateOf(client.optString("flow")) }
    val enabled = remember { mutableStateOf(client.optBoolean("enabled", true)) }
    // Quota in GiB and days left; a field left as it was keeps the exact stored value.
    val initialQuota = remember { client.optLong("quotaBytes").takeIf { it > 0 }?.let { String.format(Locale.ROOT, "%.2f", it / 1_073_741_824.0).trimEnd('0').trimEnd('.') }.orEmpty() }
    // Days left round up: 90,000 seconds remaining gives (90,000 + 86,399) / 86,400 = 2. A past
    // expiry shows 0.
    val initialDays = remember { client.optLong("expiresAt").takeIf { it > 0 }?.let { ((it - System.currentTimeMillis() / 1000 + 86_399) / 86_400).coerceAtLeast(0).toString() }.orEmpty() }
    val quota = remember { mutableStateOf(initialQuota) }
    val days = remember { mutableStateOf(initialDays) }
    val error = remember { mutableStateOf("") }
    val ticket = rememberConfirmedSave(state, "saveClient", id, onDismiss)
    // Older panels keep each client inside exactly one inbound.
    val multiple = state.capabilities.optBoolean("multiInboundClients")
    // The protocols of the bound inbounds decide which credential fields appear. An id with no
    // matching inbound adds nothing.
    val protocols = bound.value.mapNotNull { inboundId -> state.inbounds.firstOrNull { it.optString("id") == inboundId }?.optString("protocol") }
    // The whole build runs inside runCatching, so the range check and any exception from quota
    // parsing or validate end up in error. A failure without a message gets a generic text.
    val submit: () -> Unit = {
        error.value = ""
        runCatching {
            // Comparing with the initial text keeps the exact stored number, so saving unchanged
            // fields neither rounds the quota to two decimals nor moves the expiry to a whole-day
            // boundary.
            val quotaBytes = if (quota.value == initialQuota) client.optLong("quotaBytes") else ClientTools.quota(quota.value)
            // A new count is measured from now, so 7 gives now + 604,800 seconds. Counts outside 1
            // to 36,500, including 0, and non-numbers throw the message shown under the fields. A
            // blank field stores 0.
            val expiresAt = when {
                days.value == initialDays -> client.optLong("expiresAt")
                days.value.isBlank() -> 0L
                else -> System.currentTimeMillis() / 1000 + 86_400 * (days.value.trim().toLongOrNull()?.takeIf { it in 1..36_500 }
                    ?: throw IllegalArgumentException("Срок действия: целое число дней от 1"))
            }
            // The client is copied through its string form, so fields the editor does not show are
            // kept and the original object stays unchanged.
            val value = JSONObject(client.toString()).put("email", email.value.trim()).put("inboundIds", JSONArray(bound.value))
                .put("uuid", uuid.value.trim()).put("password", password.value).put("flow", flow.value)
                .put("quotaBytes", quotaBytes).put("expiresAt", expiresAt).put("enabled", enabled.value)
            ClientTools.validate(value, state.inbounds, state.clients)
            // The ticket starts only after validation passes, so a draft refused locally never
            // leaves the save pending.
            ticket.begin(state.completionSequence)
            actions.dispatch("saveClient", value.toString())
        }.onFailure { error.value = it.message ?: "Проверьте параметры клиента" }
    }
    EditorUi(if (id.isBlank()) "Новый клиент" else "Клиент", onDismiss, submit, saveEnabled = !state.busy && !ticket.pending) {
        FormField(email.value, { email.value = it }, "Имя клиента", supportingText = "Уникальное имя, например email")
        Text("VPN-подключения", fontWeight = FontWeight.Bold)
        if (state.inbounds.isEmpty()) Text("Сначала создайте VPN-подключение.", color = uiMuted, fontSize = 12.sp)
        state.inbounds.forEach { inbound ->
            val inboundId = inbound.optString("id")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Without multiInboundClients, a check replaces the binding, so bound [a] plus a
                // check on b gives [b]. Unchecking removes the inbound in both modes.
                Checkbox(checked = inboundId in bound.value, onCheckedChange = { checked ->
                    bound.value = when {
                        !checked -> bound.value - inboundId
                        multiple -> bound.value + inboundId
                        else -> listOf(inboundId)
                    }
                })
                Text(inbound.optString("tag").ifBlank { "Подключение $inboundId" } + " · " + inbound.optString("protocol").uppercase(Locale.ROOT) + " · " + inbound.optInt("port"), fontSize = 13.sp)
            }
        }
        if (protocols.any { it == "vless" || it == "vmess" }) {
            FormField(uuid.value, { uuid.value = it }, "UUID", monospace = true)
            TextButton(onClick = { uuid.value = UUID.randomUUID().toString() }) { Text("Создать новый UUID") }
        }
        if (protocols.any { it in setOf("trojan", "shadowsocks", "socks", "http") }) {
            FormField(password.value, { password.value = it }, "Пароль протокола", isSecret = true)
            TextButton(onClick = { password.value = ClientTools.password() }) { Text("Сгенерировать пароль") }
        }
        // The flow choice appears only when a VLESS inbound is bound, and blank stands for the
        // default flow.
        if ("vless" in protocols) ChoiceField("Поток VLESS", flow.value, listOf("" to "По умолчанию", "xtls-rprx-vision" to "XTLS Vision")) { flow.value = it }
        FormField(quota.value, { quota.value = it }, "Лимит трафика, ГиБ", supportingText = "Пусто или 0 — без ограничения", keyboard = KeyboardType.Decimal)
        FormField(days.value, { days.value = it }, "Срок действия, дней", supportingText = "Пусто — бессрочно", keyboard = KeyboardType.Number)
        SwitchRow("Клиент включён", enabled.value, { enabled.value = it })
        // A local error takes precedence over the ticket's failure text.
        val failure = error.value.ifBlank { ticket.failure.orEmpty() }
        if (failure.isNotBlank()) Text(failure, color = uiRed, fontSize = 12.sp)
    }
}

@Composable
private fun ClientShareUi(shared: JSONObject, state: ManagerState, actions: ManagerActions, sharing: MutableState<JSONObject?>) {
    // The mode comes from an _subscription flag on the object that opened the dialog: true shows
    // the subscription URL, false the connection links.
    val subscription = shared.optBoolean("_subscription")
    // Links fetched by openShare arrive in the state's copy of the client.
    val client = state.clients.firstOrNull { it.optString("id") == shared.optString("id") } ?: shared
    val links = shareLinks(client, subscription, state)
    // Keyed by link count and mode, so the index returns to 0 when either changes. getOrNull still
    // yields an empty link when the list is empty.
    val index = remember(links.size, subscription) { mutableIntStateOf(0) }
    val link = links.getOrNull(index.intValue).orEmpty()
    // The QR image is built once per link text, not on each recomposition.
    val bitmap = remember(link) { qrBitmap(link) }
    Dialog(onDismissRequest = { sharing.value = null }) {
        Surface(Modifier.trackDialogInput(), shape = RoundedCornerShape(20.dp)) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(client.optString("email").ifBlank { "Клиент" }, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(
                    (if (subscription) "Ссылка подписки" else "Ссылка подключения") + if (links.size > 1) " ${index.intValue + 1} из ${links.size}" else "",
                    color = uiMuted, fontSize = 12.sp,
                )
                // Without a link, busy is read as the links still being fetched.
                if (link.isBlank()) Text(if (state.busy) "Получаем ссылки…" else "Ссылка для этого клиента недоступна.", color = uiMuted, fontSize = 12.sp)
                else Box(Modifier.weight(1f, fill = false)) {
                    // The alternate action switches mode: openShare leads from the subscription to
                    // the connection links, and a client with a subscription URL can go the other
                    // way. Next link wraps by modulo, so with 3 links index 2 moves to 0.
                    QrUiContent(
                        when {
                            subscription -> "Ссылки подключения"
                            client.optString("subscriptionUrl").isNotBlank() -> "Ссылка подписки"
                            else -> null
                        },
                        if (subscription) { { actions.openShare(client, sharing) } } else SubscriptionSharingAction(client, sharing),
                        if (links.size > 1) "Следующая ссылка" else null,
                        { index.intValue = (index.intValue + 1) % links.size },
                        bitmap,
                        link,
                        LocalClipboardManager.current,
                        LocalContext.current,
                    )()
                }
                TextButton(onClick = { sharing.value = null }, modifier = Modifier.align(Alignment.End)) { Text("Закрыть") }
            }
        }
    }
}

/**
 * Subscription mode yields the subscription URL alone, or nothing when it is blank. Otherwise the
 * links array comes first, then the single link field, with blanks dropped.
 */
private fun shareLinks(client: JSONObject, subscription: Boolean, state: ManagerState): List<String> {
    if (subscription) return listOf(client.optString("subscriptionUrl")).filter(String::isNotBlank)
    val listed = client.optJSONArray("links")?.let { array -> (0 until array.length()).map { array.optString(it) } }.orEmpty()
    val links = listed.ifEmpty { listOf(client.optString("link")) }.filter(String::isNotBlank)
    // Without links from the server they are built from the client's own inbounds.
    return links.ifEmpty {
        // The client's uuid goes in under id. Bound inbounds missing from the state are skipped,
        // and the host comes from the selected profile, empty if none is selected.
        val raw = JSONObject().put("id", client.optString("uuid")).put("password", client.optString("password"))
            .put("email", client.optString("email")).put("flow", client.optString("flow"))
        ClientTools.inboundIds(client).mapNotNull { inboundId -> state.inbounds.firstOrNull { it.optString("id") == inboundId } }
            .map { ShareLinks.create(state.selected?.host.orEmpty(), it, raw) }.filter(String::isNotBlank)
    }
}

// A link too long for a QR code gives no image; the link text and its buttons still show.
private fun qrBitmap(link: String): Bitmap? = runCatching {
    val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 512, 512, mapOf(EncodeHintType.MARGIN to 1))
    // Row-major fill: pixel i maps to x = i % width and y = i / width, so with width 512 index
    // 1030 is x 6, y 2. Dark modules are opaque black and the rest opaque white.
    val pixels = IntArray(matrix.width * matrix.height) { if (matrix.get(it % matrix.width, it / matrix.width)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
    Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}.getOrNull()
