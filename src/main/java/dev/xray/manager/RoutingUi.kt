/*
 * Lets the user edit the DNS, outbound and routing-rule sections of a selected server's JSON
 * config as a local text copy, then check or apply it through dispatched actions. RoutingUi owns
 * that copy and the dialog states. Cards and editors never change the copy directly; they hand
 * edits to mutate or mutateArray, which re-parse the current text, change it and store it back
 * pretty-printed. A dialog opens when an index-and-object pair is set, where index -1 means
 * append, and closes when the pair is cleared. Nothing reaches the server until the user confirms,
 * when the edited text is sent together with the state's revision.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders three tabs over one parsed view of the edited text. The document is re-parsed whenever
 * source changes, so each successful edit redraws every card from the new text. The indexes that
 * cards capture refer to the array as it was last drawn.
 */
@Composable
fun RoutingUi(state: ManagerState, actions: ManagerActions) {
    // Keyed on the server config and the selected id, so loading a new config or switching servers
    // discards local edits and starts again from the server's text.
    val source = remember(state.config, state.selectedId) { mutableStateOf(state.config) }
    val tab = remember { mutableIntStateOf(0) }
    // Non-null while an editor dialog is open. The Int is the entry's position in its array, or -1
    // for a new entry to append.
    val outboundEditor = remember { mutableStateOf<Pair<Int, JSONObject>?>(null) }
    val ruleEditor = remember { mutableStateOf<Pair<Int, JSONObject>?>(null) }
    val dnsEditor = remember { mutableStateOf<Pair<Int, String>?>(null) }
    val fullDns = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Null when the text does not parse as a JSON object. The page then shows only the load prompt
    // instead of the tabs.
    val document = remember(source.value) { runCatching { JSONObject(source.value) }.getOrNull() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start,
    ) {
        PageHeading("Маршрутизация и DNS", "Изменения сохраняются после применения")
        if (document == null) {
            EmptyUi(Icons.Rounded.Route, "Загрузите конфигурацию", "Настройки будут прочитаны с выбранного сервера.", "Загрузить") { actions.dispatch("config") }
            // Ends the column here, so no tab or apply controls are drawn without a parsed config.
            return@Column
        }
        PrimaryTabRow(selectedTabIndex = tab.intValue, containerColor = uiBg) {
            listOf("DNS", "Выходы", "Правила").forEachIndexed { index, title ->
                Tab(selected = tab.intValue == index, onClick = { tab.intValue = index }, text = { tabLabel(title) })
            }
        }
        when (tab.intValue) {
            0 -> {
                val dns = document.optJSONObject("dns") ?: JSONObject()
                // The options are the three known strategies plus the current value, deduplicated,
                // so an unknown strategy already in the config stays selectable under its raw
                // name. The edit writes into an existing dns object. When dns is absent or not an
                // object, it puts a new one holding only this key.
                ChoiceField("Тип DNS-запросов", dns.optString("queryStrategy", "UseIP"), listOf("UseIP", "UseIPv4", "UseIPv6").plus(dns.optString("queryStrategy", "UseIP")).distinct().map { it to when (it) { "UseIP" -> "IPv4 и IPv6"; "UseIPv4" -> "Только IPv4"; "UseIPv6" -> "Только IPv6"; else -> it } }) { value ->
                    mutate(source, error) { root -> root.optJSONObject("dns")?.put("queryStrategy", value) ?: root.put("dns", JSONObject().put("queryStrategy", value)) }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("DNS-серверы", fontWeight = FontWeight.Bold)
                    // Appends a fixed starting address to dns.servers, creating dns and the array
                    // when they are missing. The user then edits the new entry in place.
                    TextButton(onClick = { mutateArray(source, error, "dns", "servers") { it.put("1.1.1.1") } }) { AddButtonContent() }
                }
                val servers = dns.optJSONArray("servers") ?: JSONArray()
                if (servers.length() == 0) Text("DNS-серверы не заданы. Добавьте адрес или сохраните системное разрешение имён.", color = uiMuted, fontSize = 12.sp, lineHeight = 20.sp)
                for (index in 0 until servers.length()) UiCard { RoutingUiServerItem(servers.opt(index), index, source, error, dnsEditor) }
                // Opens the whole dns object as indented JSON. Saving replaces the dns section
                // entirely, including keys the form does not show.
                TextButton(onClick = { fullDns.value = dns.toString(2) }) { DnsParamsText() }
            }
            1 -> {
                Text("Исходящие подключения определяют, куда Xray отправляет трафик. Первое обычно используется по умолчанию.", color = uiMuted, fontSize = 12.sp, lineHeight = 20.sp)
                val outbounds = document.optJSONArray("outbounds") ?: JSONArray()
                // The template has an empty tag, so the editor's tag check makes the user name the
                // outbound before it can be saved.
                OutlinedButton(onClick = { outboundEditor.value = -1 to JSONObject().put("tag", "").put("protocol", "freedom").put("settings", JSONObject()) }, modifier = Modifier.fillMaxWidth()) { AddOutboundButtonContent() }
                // Entries that are not JSON objects are skipped but keep their index. The indexes
                // passed to cards therefore still match positions in the stored array.
                for (index in 0 until outbounds.length()) outbounds.optJSONObject(index)?.let { outbound ->
                    UiCard { outboundCard(index, outbound, source, outboundEditor, error, outbounds) }
                }
            }
            2 -> {
                val routing = document.optJSONObject("routing") ?: JSONObject()
                ChoiceField("Обработка доменов", routing.optString("domainStrategy", "AsIs"), listOf("AsIs", "IPIfNonMatch", "IPOnDemand").plus(routing.optString("domainStrategy", "AsIs")).distinct().map { it to it }) { value ->
                    mutate(source, error) { root -> root.optJSONObject("routing")?.put("domainStrategy", value) ?: root.put("routing", JSONObject().put("domainStrategy", value)) }
                }
                Text("Правила проверяются сверху вниз. Первое совпавшее определяет исходящее подключение.", color = uiMuted, fontSize = 12.sp, lineHeight = 20.sp)
                OutlinedButton(onClick = { ruleEditor.value = -1 to JSONObject().put("type", "field") }, modifier = Modifier.fillMaxWidth()) { AddRuleButtonContent() }
                val rules = routing.optJSONArray("rules") ?: JSONArray()
                for (index in 0 until rules.length()) rules.optJSONObject(index)?.let { rule -> UiCard { ruleCard(index, rule, source, ruleEditor, error, rules) } }
                if (rules.length() == 0) Text("Правила не заданы: используется исходящее подключение по умолчанию.", color = uiMuted, fontSize = 12.sp)
            }
        }
        if (error.value.isNotBlank()) Text(error.value, color = uiRed, fontSize = 12.sp)
        HorizontalDivider(color = uiLine)
        // The comparison is textual. mutate stores the config re-indented with two spaces, so an
        // edit that restores a value still counts as a change when the server's text was formatted
        // differently.
        Text(if (source.value != state.config) "Есть несохранённые изменения" else "Совпадает с конфигурацией сервера", color = if (source.value != state.config) uiAmber else uiMuted, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Sends the edited text for checking without applying it. It works even while the text
            // matches the server's copy.
            OutlinedButton(onClick = { actions.dispatch("validateConfig", JSONObject().put("config", source.value).toString()) }, modifier = Modifier.weight(1f), enabled = !state.busy) { Text("Проверить") }
            // Enabled only when nothing is busy and the text differs from the server's copy. It
            // opens the confirmation dialog rather than applying.
            Button(onClick = { confirm.value = true }, modifier = Modifier.weight(1f), enabled = !state.busy && source.value != state.config) { Text("Применить") }
        }
        // Restores the server's text, and the document is re-parsed from it on the next
        // composition.
        if (source.value != state.config) TextButton(onClick = { source.value = state.config }) { Text("Отменить изменения") }
    }
    outboundEditor.value?.let { (index, outbound) ->
        OutboundEditorUi(outbound, { outboundEditor.value = null }) { value ->
            mutateArray(source, error, null, "outbounds") { outbounds -> if (index < 0) outbounds.put(value) else outbounds.put(index, value) }
            outboundEditor.value = null
        }
    }
    ruleEditor.value?.let { (index, rule) ->
        val tags = (document?.objects("outbounds") ?: emptyList()).map { it.optString("tag") }
        RuleEditorUi(rule, tags, { ruleEditor.value = null }) { value ->
            mutateArray(source, error, "routing", "rules") { rules -> if (index < 0) rules.put(value) else rules.put(index, value) }
            ruleEditor.value = null
        }
    }
    // Saves the edited server object over the entry at its index in dns.servers.
    dnsEditor.value?.let { (index, server) -> JsonObjectEditorUi("DNS-сервер", server, { dnsEditor.value = null }) { value ->
        mutateArray(source, error, "dns", "servers") { it.put(index, value) }; dnsEditor.value = null } }
    fullDns.value?.let { JsonObjectEditorUi("Все параметры DNS", it, { fullDns.value = null }) { value -> mutate(source, error) { root -> root.put("dns", value) }; fullDns.value = null } }
    // The dialog closes before the dispatch, and the edited config is sent together with
    // state.revision.
    if (confirm.value) ConfirmUi(
        "Применить маршрутизацию и DNS?",
        "Сервер: ${state.selected?.name}\nБудет применена отредактированная конфигурация с сохранением остальных разделов. Сначала сервер создаст резервную копию и проверит настройки. VPN-соединения могут прерваться.",
        onDismiss = { confirm.value = false },
        onConfirm = {
            confirm.value = false
            actions.dispatch("applyConfig", JSONObject().put("config", source.value).put("revision", state.revision).toString())
        },
        "Применить",
    )
}

// Parses the edited config, applies the edit and stores it back pretty-printed; failures are shown as an error.
private fun mutate(source: MutableState<String>, error: MutableState<String>, edit: (JSONObject) -> Unit) {
    // Each edit parses source afresh instead of reusing the parsed document, so edits build on the
    // latest stored text.
    runCatching {
        val root = JSONObject(source.value)
        edit(root)
        // Assigning the new text changes source, which re-parses the document in RoutingUi and
        // redraws from it. If parsing or the edit throws, nothing is stored and the exception
        // message is shown.
        source.value = root.toString(2)
    }.onFailure { error.value = it.message ?: "Проверьте настройки" }
}

// Edits the array `name`, either at the config root or inside the (created if missing) object `section`.
internal fun mutateArray(source: MutableState<String>, error: MutableState<String>, section: String?, name: String, edit: (JSONArray) -> Unit) {
    mutate(source, error) { root ->
        val parent = if (section == null) root else root.optJSONObject(section) ?: JSONObject().also { root.put(section, it) }
        // A missing array is created detached, so the put after the edit is what attaches it. For
        // an existing array, that put just reassigns the same reference.
        val array = parent.optJSONArray(name) ?: JSONArray()
        edit(array)
        parent.put(name, array)
    }
}

/**
 * Builds the multi-line text on a rule card from five match keys in a fixed order. For
 * {"domain":["geosite:cn","x.com"],"network":"tcp"} it yields "Домены: geosite:cn, x.com" and
 * "Сеть: tcp" on two lines. A rule with none of these keys, or only blank ones, gets the fallback
 * text.
 */
private fun ruleSummary(rule: JSONObject) = listOf("domain", "ip", "inboundTag", "network", "port").mapNotNull { key ->
    rule.opt(key)?.let { value ->
        val text = if (value is JSONArray) (0 until value.length()).joinToString(", ") { value.optString(it) } else value.toString()
        text.takeIf { it.isNotBlank() }?.let { "${when (key) { "domain" -> "Домены"; "ip" -> "IP"; "inboundTag" -> "Вход"; "network" -> "Сеть"; else -> "Порты" }}: $it" }
    }
}.joinToString("\n").ifBlank { "Все соединения / расширенные условия" }

// The first outbound takes all traffic no rule matches, so moving an entry also changes the default.
@Composable
private fun outboundCard(index: Int, outbound: JSONObject, source: MutableState<String>, outboundEditor: MutableState<Pair<Int, JSONObject>?>, error: MutableState<String>, outbounds: JSONArray) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(outbound.optString("tag").ifBlank { "Без tag" }, fontWeight = FontWeight.Bold)
            // Position 0 gets the default label. After a reorder or delete, whichever entry lands
            // first is labelled instead.
            Text(outbound.optString("protocol").uppercase() + if (index == 0) " · по умолчанию" else "", color = uiCyan, fontSize = 12.sp)
        }
        // Deletes by position without confirmation. Rules that name this outbound's tag are left
        // unchanged.
        IconButton(onClick = { mutateArray(source, error, null, "outbounds") { it.remove(index) } }) { DeleteOutboundIcon() }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Passes the card's own object, and the editor copies it before changing anything.
        TextButton(onClick = { outboundEditor.value = index to outbound }) { EditOutboundIcon(); Spacer(Modifier.width(6.dp)); EditParamsText() }
        orderButtons(index, outbounds.length(), source, error, null, "outbounds")
    }
}

@Composable
private fun ruleCard(index: Int, rule: JSONObject, source: MutableState<String>, ruleEditor: MutableState<Pair<Int, JSONObject>?>, error: MutableState<String>, rules: JSONArray) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Правило ${index + 1}", fontWeight = FontWeight.Bold)
            // Shows outboundTag, or balancerTag when outboundTag is blank or absent. An arrow with
            // nothing after it means neither is set.
            Text("→ " + rule.optString("outboundTag").ifBlank { rule.optString("balancerTag") }, color = uiCyan, fontSize = 12.sp)
        }
        IconButton(onClick = { ruleEditor.value = index to rule }) { EditRuleIcon() }
        // Removes the rule at this position from routing.rules, creating routing when it is
        // missing.
        IconButton(onClick = { mutateArray(source, error, "routing", "rules") { it.remove(index) } }) { DeleteRuleIcon() }
    }
    Text(ruleSummary(rule), color = uiMuted, fontSize = 12.sp, lineHeight = 19.sp)
    Row(verticalAlignment = Alignment.CenterVertically) { orderButtons(index, rules.length(), source, error, "routing", "rules") }
}

// Swaps an entry with its neighbour; rules are matched top-down, so the order decides the result.
@Composable
private fun RowScope.orderButtons(index: Int, count: Int, source: MutableState<String>, error: MutableState<String>, section: String?, name: String) {
    // Produces one button for the neighbour above and one for the neighbour below.
    listOf(index - 1, index + 1).forEach { other ->
        TextButton(onClick = { mutateArray(source, error, section, name) { val item = it.get(index); it.put(index, it.get(other)); it.put(other, item) } }, enabled = other in 0 until count) {
            if (other < index) AboveText() else BelowText()
        }
    }
}

@Composable
private fun OutboundEditorUi(outbound: JSONObject, onDismiss: () -> Unit, onSave: (JSONObject) -> Unit) {
    // A deep copy made through text, so form edits never alter the object shown on the card. It
    // keeps the keys the form has no field for.
    val base = remember { mutableStateOf(JSONObject(outbound.toString())) }
    // The states are remembered without keys, so they are filled once when the dialog opens and
    // kept until it closes.
    val tag = remember { mutableStateOf(outbound.optString("tag")) }
    val protocol = remember { mutableStateOf(outbound.optString("protocol", "freedom")) }
    val settings = remember { mutableStateOf(outbound.optJSONObject("settings")?.toString(2) ?: "{}") }
    val stream = remember { mutableStateOf(outbound.optJSONObject("streamSettings")?.toString(2) ?: "{}") }
    val rawMode = remember { mutableStateOf(false) }
    val raw = remember { mutableStateOf(outbound.toString(2)) }
    val error = remember { mutableStateOf("") }
    // Rebuilt only when onSave changes. It reads the field states when clicked, so it sees the
    // current input.
    val submit = remember<() -> Unit>(onSave) { {
        runCatching {
            // In form mode the result starts from the copy of the original and overwrites tag
            // (trimmed), protocol and settings. streamSettings is written only when its text is
            // not "{}" or the original already had it, so an outbound that never had transport
            // settings gains no empty object. Invalid JSON in a parsed field throws, and its
            // message is shown.
            val value = if (rawMode.value) JSONObject(raw.value) else JSONObject(base.value.toString()).put("tag", tag.value.trim()).put("protocol", protocol.value).put("settings", JSONObject(settings.value)).also { result -> if (stream.value != "{}" || base.value.has("streamSettings")) result.put("streamSettings", JSONObject(stream.value)) }
            // The check applies in both modes and tests only for a blank tag.
            if (value.optString("tag").isBlank()) throw IllegalArgumentException("Укажите уникальный tag выхода")
            onSave(value)
        }.onFailure { error.value = it.message ?: "Проверьте JSON" }
    } }
    EditorUi("Исходящее подключение", onDismiss, submit) {
        SwitchRow("Полный JSON выхода", rawMode.value, { enabled ->
            if (enabled) {
                // Entering raw mode serialises the current form, including streamSettings even
                // when it is "{}". If a field does not parse, the previous raw text is kept and
                // the mode still switches.
                raw.value = runCatching { JSONObject(base.value.toString()).put("tag", tag.value).put("protocol", protocol.value).put("settings", JSONObject(settings.value)).put("streamSettings", JSONObject(stream.value)).toString(2) }.getOrElse { raw.value }
            } else runCatching {
                // Leaving raw mode loads the parsed object into base and every field. Keys edited
                // only in the raw text therefore survive the return to the form.
                val document = JSONObject(raw.value)
                base.value = document; tag.value = document.optString("tag"); protocol.value = document.optString("protocol")
                settings.value = document.optJSONObject("settings")?.toString(2) ?: "{}"
                stream.value = document.optJSONObject("streamSettings")?.toString(2) ?: "{}"
            }.onFailure { error.value = it.message ?: "Проверьте JSON"; return@SwitchRow }
            rawMode.value = enabled
        })
        if (rawMode.value) JsonField(raw.value, { raw.value = it }, "Объект outbound", 14)
        else {
            FormField(tag.value, { tag.value = it }, "Tag / название выхода")
            // The list holds the known protocols plus the current one, so an unlisted protocol
            // from the config stays selected. freedom and blackhole get descriptive labels, and
            // the others show their name in upper case.
            ChoiceField("Протокол выхода", protocol.value, listOf("freedom", "blackhole", "vless", "vmess", "trojan", "shadowsocks", "socks", "http", "wireguard").plus(protocol.value).distinct().map { it to when (it) { "freedom" -> "DIRECT · прямое соединение"; "blackhole" -> "BLOCK · блокировать"; else -> it.uppercase() } }) { protocol.value = it }
            Text(when (protocol.value) { "freedom" -> "Отправляет трафик напрямую с сервера."; "blackhole" -> "Блокирует трафик, направленный в этот выход."; else -> "Укажите параметры сервера назначения и транспорта по схеме выбранного протокола." }, color = uiMuted, fontSize = 12.sp, lineHeight = 19.sp)
            // Every protocol except freedom and blackhole gets the address form, which rewrites
            // the settings text in place.
            if (protocol.value !in listOf("freedom", "blackhole")) OutboundAddressUi(protocol.value, settings.value) { settings.value = it }
            // Remembered inside the form branch, so it is forgotten while raw mode is shown and
            // starts collapsed again afterwards.
            val extra = remember { mutableStateOf(false) }
            TextButton(onClick = { extra.value = !extra.value }) { advancedLabel(extra) }
            // Protocols outside the eight listed, such as wireguard, always show the settings and
            // streamSettings JSON fields. The address form covers only address, port and
            // credentials.
            if (extra.value || protocol.value !in listOf("freedom", "blackhole", "vless", "vmess", "trojan", "shadowsocks", "socks", "http")) {
                JsonField(settings.value, { settings.value = it }, "settings", 7)
                JsonField(stream.value, { stream.value = it }, "streamSettings", 7)
            }
        }
        if (error.value.isNotBlank()) Text(error.value, color = uiRed, fontSize = 12.sp)
    }
}

@Composable
private fun OutboundAddressUi(protocol: String, settingsText: String, update: (String) -> Unit) {
    // No address fields are drawn when the settings text does not parse. The JSON field is then
    // the only way to repair it.
    val settings = runCatching { JSONObject(settingsText) }.getOrNull() ?: return
    // vless and vmess keep their targets under vnext; every other protocol uses servers. Only the
    // first entry and its first user are shown and edited.
    val listName = if (protocol in listOf("vless", "vmess")) "vnext" else "servers"
    val entry = settings.optJSONArray(listName)?.optJSONObject(0) ?: JSONObject()
    FormField(entry.optString("address"), { value -> updateFirstServer(settingsText, listName, update) { it.put("address", value) } }, "Адрес сервера назначения")
    // The field shows 443 when no port is stored, but nothing is written until it is edited. Text
    // that is not a number is stored as port 0.
    FormField(entry.optInt("port", 443).toString(), { value -> updateFirstServer(settingsText, listName, update) { it.put("port", value.toIntOrNull() ?: 0) } }, "Порт назначения", keyboard = KeyboardType.Number)
    if (protocol in listOf("vless", "vmess")) {
        val user = entry.optJSONArray("users")?.optJSONObject(0) ?: JSONObject()
        FormField(user.optString("id"), { value -> updateFirstUser(settingsText, listName, protocol, update) { it.put("id", value) } }, "UUID пользователя", monospace = true)
        // The empty choice stands for the default flow. Selecting it stores an empty flow string
        // rather than removing the key.
        if (protocol == "vless") ChoiceField("Поток VLESS", user.optString("flow"), listOf("" to "По умолчанию", "xtls-rprx-vision" to "XTLS Vision")) { value ->
            updateFirstUser(settingsText, listName, protocol, update) { user -> user.put("flow", value) }
        }
    } else if (protocol in listOf("trojan", "shadowsocks")) {
        FormField(entry.optString("password"), { value -> updateFirstServer(settingsText, listName, update) { it.put("password", value) } }, "Пароль протокола", isSecret = true)
        // Shows aes-128-gcm when no method is stored. As with the port default, the value is
        // written only after an edit.
        if (protocol == "shadowsocks") FormField(entry.optString("method", "aes-128-gcm"), { value -> updateFirstServer(settingsText, listName, update) { it.put("method", value) } }, "Метод шифрования")
    }
}

/**
 * Applies an edit to the first entry of listName, creating the list and the entry when absent, and
 * leaves later entries as they are. The result goes back through update as indented text, which
 * becomes the form's settings state.
 */
private fun updateFirstServer(source: String, listName: String, update: (String) -> Unit, edit: (JSONObject) -> Unit) {
    val document = JSONObject(source)
    val list = document.optJSONArray(listName) ?: JSONArray()
    val entry = list.optJSONObject(0) ?: JSONObject()
    // put(0, …) replaces the first element, or adds it when the list is empty. The list is put
    // back because a newly created list is not yet attached.
    edit(entry); list.put(0, entry); document.put(listName, list)
    update(document.toString(2))
}

/**
 * Works like updateFirstServer one level deeper: it edits users[0] of the first server, creating
 * the users array and the user when missing.
 */
private fun updateFirstUser(source: String, listName: String, protocol: String, update: (String) -> Unit, edit: (JSONObject) -> Unit) {
    updateFirstServer(source, listName, update) { server ->
        val users = server.optJSONArray("users") ?: JSONArray()
        val user = users.optJSONObject(0) ?: JSONObject()
        edit(user)
        // Any edit gives a vless user without an encryption key the value "none". An existing
        // value is kept.
        if (protocol == "vless" && !user.has("encryption")) user.put("encryption", "none")
        users.put(0, user); server.put("users", users)
    }
}

@Composable
private fun RuleEditorUi(rule: JSONObject, outboundNames: List<String>, onDismiss: () -> Unit, onSave: (JSONObject) -> Unit) {
    // A copy of the original rule, so keys without form fields, such as balancerTag, carry through
    // to the saved rule.
    val base = remember { mutableStateOf(JSONObject(rule.toString())) }
    // List fields are edited as text with one entry per line, as ruleArray produces.
    val domains = remember { mutableStateOf(ruleArray(rule, "domain")) }
    val addresses = remember { mutableStateOf(ruleArray(rule, "ip")) }
    val inbounds = remember { mutableStateOf(ruleArray(rule, "inboundTag")) }
    val outbound = remember { mutableStateOf(rule.optString("outboundTag")) }
    val network = remember { mutableStateOf(rule.optString("network")) }
    val ports = remember { mutableStateOf(rule.optString("port")) }
    val rawMode = remember { mutableStateOf(false) }
    val raw = remember { mutableStateOf(rule.toString(2)) }
    val error = remember { mutableStateOf("") }
    // The form branch repeats the steps of ruleBuild.
    val submit = remember<() -> Unit>(onSave) { {
        runCatching {
            val value = if (rawMode.value) JSONObject(raw.value) else JSONObject(base.value.toString()).let {
                it.put("type", "field")
                listOf("domain" to domains.value, "ip" to addresses.value, "inboundTag" to inbounds.value).forEach { (name, text) ->
                    if (text.isBlank()) it.remove(name) else it.put(name, JSONArray(text.split('\n', ',').map(String::trim).filter(String::isNotBlank)))
                }
                // Scalars are stored as trimmed strings, so a port entered as 443 is saved as the
                // string "443". An empty field removes the key.
                listOf("network" to network.value, "port" to ports.value, "outboundTag" to outbound.value).forEach { (name, text) -> if (text.isBlank()) it.remove(name) else it.put(name, text.trim()) }
                // Choosing an outbound drops balancerTag, so a rule saved from the form never
                // keeps both. With no outbound chosen, a balancerTag from the original rule is
                // kept.
                if (outbound.value.isNotBlank()) it.remove("balancerTag")
                it
            }
            // A rule must target an outbound or a balancer. Raw mode is checked the same way.
            if (value.optString("outboundTag").isBlank() && value.optString("balancerTag").isBlank()) throw IllegalArgumentException("Выберите исходящее подключение")
            onSave(value)
        }.onFailure { error.value = it.message ?: "Проверьте правило" }
    } }
    EditorUi("Правило маршрутизации", onDismiss, submit) {
        SwitchRow("Полный JSON правила", rawMode.value, { enabled ->
            if (enabled) raw.value = ruleBuild(base, domains, addresses, inbounds, network, ports, outbound).toString(2)
            else runCatching { val value = JSONObject(raw.value); base.value = value; domains.value = ruleArray(value, "domain"); addresses.value = ruleArray(value, "ip"); inbounds.value = ruleArray(value, "inboundTag"); outbound.value = value.optString("outboundTag"); network.value = value.optString("network"); ports.value = value.optString("port") }.onFailure { error.value = it.message ?: "Проверьте JSON"; return@SwitchRow }
            rawMode.value = enabled
        })
        if (rawMode.value) JsonField(raw.value, { raw.value = it }, "Объект routing.rules", 14)
        else {
            // Offers every outbound tag plus the current target, without blanks or duplicates. A
            // tag that matches no outbound therefore still shows as selected.
            ChoiceField("Отправлять через выход", outbound.value, (outboundNames + outbound.value).filter(String::isNotBlank).distinct().map { it to it }) { outbound.value = it }
            FormField(domains.value, { domains.value = it }, "Домены", supportingText = "По одному на строку: domain:example.com, geosite:category-ads-all", multiline = true, monospace = true)
            FormField(addresses.value, { addresses.value = it }, "IP и сети", supportingText = "По одному на строку: 192.168.0.0/16, geoip:private", multiline = true, monospace = true)
            FormField(inbounds.value, { inbounds.value = it }, "Входящие tag", supportingText = "Через запятую; пусто — любые")
            ChoiceField("Сетевой протокол", network.value, listOf("" to "Любой", "tcp" to "TCP", "udp" to "UDP", "tcp,udp" to "TCP и UDP")) { network.value = it }
            FormField(ports.value, { ports.value = it }, "Порты назначения", supportingText = "Например, 80,443 или 1000-2000; пусто — любые")
        }
        if (error.value.isNotBlank()) Text(error.value, color = uiRed, fontSize = 12.sp)
    }
}

/**
 * Returns an array's items one per line for the text fields. A missing key, or a value that is not
 * an array, gives an empty field.
 */
private fun ruleArray(rule: JSONObject, name: String): String {
    val array = rule.optJSONArray(name) ?: return ""
    return (0 until array.length()).joinToString("\n") { array.optString(it) }
}

// Rebuilds the rule from the form fields on a copy of the original rule.
private fun ruleBuild(
    base: MutableState<JSONObject>, domains: MutableState<String>, addresses: MutableState<String>,
    inbounds: MutableState<String>, network: MutableState<String>, ports: MutableState<String>,
    outbound: MutableState<String>,
): JSONObject = JSONObject(base.value.toString()).apply {
    // Sets type to "field" whatever the original rule held.
    put("type", "field")
    listOf("domain" to domains.value, "ip" to addresses.value, "inboundTag" to inbounds.value).forEach { (name, text) ->
        if (text.isBlank()) remove(name) else put(name, JSONArray(text.split('\n', ',').map(String::trim).filter(String::isNotBlank)))
    }
    listOf("network" to network.value, "port" to ports.value, "outboundTag" to outbound.value).forEach { (name, text) -> if (text.isBlank()) remove(name) else put(name, text.trim()) }
    if (outbound.value.isNotBlank()) remove("balancerTag")
}

/**
 * Holds the raw text of one JSON object and calls onSave only when the text parses. Otherwise the
 * parse message is shown and the dialog stays open. It serves both a single DNS server and the
 * whole dns section.
 */
@Composable
private fun JsonObjectEditorUi(title: String, initial: String, onDismiss: () -> Unit, onSave: (JSONObject) -> Unit) {
    val value = remember { mutableStateOf(initial) }
    val error = remember { mutableStateOf("") }
    val submit = remember<() -> Unit>(onSave) { {
        runCatching { JSONObject(value.value) }.onSuccess(onSave).onFailure { error.value = it.message ?: "Проверьте JSON" }
    } }
    EditorUi(title, onDismiss, submit) {
        JsonField(value.value, { value.value = it }, "Параметры JSON", 15)
        if (error.value.isNotBlank()) Text(error.value, color = uiRed, fontSize = 12.sp)
    }
}
