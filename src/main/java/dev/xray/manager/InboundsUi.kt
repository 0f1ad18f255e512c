package dev.xray.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun InboundsUi(state: ManagerState, actions: ManagerActions) {
    val editor = remember { mutableStateOf<JSONObject?>(null) }
    val deleting = remember { mutableStateOf<JSONObject?>(null) }
    val disabling = remember { mutableStateOf<JSONObject?>(null) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            PageHeading("VPN-подключения", "Подключений на сервере: ${state.inbounds.size}", "Добавить") {
                editor.value = JSONObject().put("tag", "").put("protocol", "vless").put("port", 443).put("listen", "").put("enabled", true)
                    .put("settings", protocolSettings("vless")).put("streamSettings", JSONObject().put("network", "tcp").put("security", "none"))
            }
        }
        if (state.inbounds.isEmpty()) item {
            EmptyUi(Icons.Rounded.Hub, "Подключений нет", "Добавьте VPN-подключение или обновите список с сервера.", "Обновить") { actions.dispatch("inbounds") }
        }
        items(
            state.inbounds.size,
            key = InboundsKeyAt({ (it as JSONObject).optString("id") }, state.inbounds),
            contentType = InboundsContentTypeAt(InboundsNullContentType, state.inbounds),
        ) { index ->
            UiCard { InboundCardContent(state.inbounds[index], actions, state, disabling, editor, deleting) }
        }
    }
    editor.value?.let { inbound -> InboundEditorUi(inbound, state, actions) { editor.value = null } }
    disabling.value?.let { inbound ->
        ConfirmUi(
            "Отключить подключение?",
            "«${inbound.optString("tag")}» перестанет принимать соединения, клиенты не смогут подключиться, пока его не включат снова.",
            onDismiss = { disabling.value = null },
            onConfirm = { disabling.value = null; actions.setInboundEnabled(inbound, false) },
            "Отключить",
            danger = true,
        )
    }
    deleting.value?.let { inbound ->
        ConfirmUi(
            "Удалить подключение?",
            "«${inbound.optString("tag")}» и все его клиенты будут удалены с сервера.",
            onDismiss = { deleting.value = null },
            onConfirm = {
                deleting.value = null
                actions.dispatch("deleteInbound", JSONObject().put("id", inbound.optString("id")).toString())
            },
            "Удалить",
            danger = true,
        )
    }
}

@Composable
private fun InboundEditorUi(inbound: JSONObject, state: ManagerState, actions: ManagerActions, onDismiss: () -> Unit) {
    val id = inbound.optString("id")
    val tag = remember { mutableStateOf(inbound.optString("tag")) }
    val protocol = remember { mutableStateOf(inbound.optString("protocol", "vless")) }
    val port = remember { mutableStateOf(inbound.optInt("port").takeIf { it > 0 }?.toString().orEmpty()) }
    val listen = remember { mutableStateOf(inbound.optString("listen")) }
    val settings = remember { mutableStateOf((inbound.optJSONObject("settings") ?: JSONObject()).toString(2)) }
    val stream = remember { mutableStateOf((inbound.optJSONObject("streamSettings") ?: JSONObject()).toString(2)) }
    val error = remember { mutableStateOf("") }
    // The editor closes only once the server confirmed this very save.
    val ticket = rememberConfirmedSave(state, "saveInbound", id, onDismiss)
    val protocols = state.capabilities.optJSONArray("protocols")?.let { array -> (0 until array.length()).map { array.optString(it) } }
        ?: listOf("vless", "vmess", "trojan", "shadowsocks", "socks", "http")
    val submit: () -> Unit = {
        error.value = ""
        runCatching {
            val number = port.value.trim().toIntOrNull()
            require(tag.value.isNotBlank()) { "Укажите название подключения" }
            require(number != null && number in 1..65535) { "Порт: число от 1 до 65535" }
            // Keys without a field here (enabled, sniffing, ...) keep the values they came with.
            val value = JSONObject(inbound.toString()).put("tag", tag.value.trim()).put("protocol", protocol.value).put("port", number)
                .put("listen", listen.value.trim()).put("settings", JSONObject(settings.value)).put("streamSettings", JSONObject(stream.value))
            ticket.begin(state.completionSequence)
            actions.dispatch("saveInbound", value.toString())
        }.onFailure { error.value = it.message ?: "Проверьте параметры" }
    }
    EditorUi(if (id.isBlank()) "Новое подключение" else "Подключение", onDismiss, submit, saveEnabled = !state.busy && !ticket.pending) {
        FormField(tag.value, { tag.value = it }, "Название (tag)")
        ChoiceField("Протокол", protocol.value, (protocols + protocol.value).distinct().map { it to it.uppercase() }) {
            // A new inbound starts the chosen protocol from its own settings template.
            if (id.isBlank() && it != protocol.value) settings.value = protocolSettings(it).toString(2)
            protocol.value = it
        }
        FormField(port.value, { port.value = it }, "Порт", keyboard = KeyboardType.Number)
        FormField(listen.value, { listen.value = it }, "Адрес прослушивания", supportingText = "Пусто — все интерфейсы сервера")
        TransportFormUi(stream.value, { stream.value = it }, state.generatedKeys, { actions.dispatch("generateKeys") }, !state.busy)
        ProtocolFormUi(protocol.value, settings.value) { settings.value = it }
        val failure = error.value.ifBlank { ticket.failure.orEmpty() }
        if (failure.isNotBlank()) Text(failure, color = uiRed, fontSize = 12.sp)
    }
}

// The settings a new inbound of each protocol needs before its first save.
private fun protocolSettings(protocol: String): JSONObject = when (protocol) {
    "vless" -> JSONObject().put("clients", JSONArray()).put("decryption", "none")
    "vmess", "trojan" -> JSONObject().put("clients", JSONArray())
    "shadowsocks" -> JSONObject().put("method", "aes-128-gcm").put("password", ClientTools.password()).put("network", "tcp,udp")
    "socks" -> JSONObject().put("auth", "noauth").put("udp", true)
    else -> JSONObject()
}
