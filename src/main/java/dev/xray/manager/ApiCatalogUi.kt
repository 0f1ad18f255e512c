/*
 * Shows a collapsible, searchable catalog of the HTTP operations listed under "paths" in the
 * schema held by ManagerState. It also opens a dialog for filling path parameters before handing a
 * request to the caller. The schema is requested by dispatching "apiSchema" through actions. The
 * operation list is rebuilt only when state.apiSchema changes. Tapping a row stores it in local
 * state, which shows the dialog. Confirming builds the final path and a body template via
 * ApiTemplates.objectTemplate, then calls onSelect with method, path and template.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.ListAlt
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

/**
 * onSelect receives the uppercased method, the path with parameters substituted, and the template
 * object built from the request body schema.
 */
@Composable
fun ApiCatalogUi(state: ManagerState, actions: ManagerActions, onSelect: (String, String, JSONObject) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<Triple<String, String, JSONObject>?>(null) }
    val paths = state.apiSchema.optJSONObject("paths")
    // Keyed on the schema, so filtering and sorting rerun only when a new schema arrives; a
    // missing "paths" object yields an empty list.
    val operations = remember(state.apiSchema) {
        paths?.keys()?.asSequence()?.flatMap { path ->
            val item = paths.optJSONObject(path) ?: JSONObject()
            // Only these five keys count as operations; any other key under a path item is
            // skipped.
            item.keys().asSequence().filter { it in setOf("get", "post", "put", "patch", "delete") }.map {
                // For example, "/panel/api/inbounds/list" with "get" becomes ("GET",
                // "inbounds/list", operation); getJSONObject throws if the value under a method
                // key is not an object.
                Triple(it.uppercase(Locale.ROOT), path.removePrefix("/panel/api/").trimStart('/'), item.getJSONObject(it))
            }
        }?.sortedWith(compareBy({ it.second }, { it.first }))?.toList().orEmpty()
    }
    UiCard {
        Text("Каталог возможностей панели", fontWeight = FontWeight.Bold)
        Text("Доступные операции берутся из установленной 3x-UI. Здесь находятся также узлы, интеграции, сертификаты и дополнительные настройки.", Modifier.padding(top = 8.dp), color = uiMuted, fontSize = 12.sp)
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Dispatching also expands the list, so operations appear as soon as the schema lands;
            // the button is disabled while the state is busy.
            OutlinedButton(onClick = { actions.dispatch("apiSchema"); expanded = true }, enabled = !state.busy) { Icon(Icons.Rounded.ListAlt, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text(if (operations.isEmpty()) "Открыть каталог" else "Обновить каталог") }
            if (operations.isNotEmpty()) TextButton(onClick = { expanded = !expanded }) { Icon(if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text(if (expanded) "Свернуть" else "Операции ${operations.size}") }
        }
        // The search field and list stay hidden until the catalog is both expanded and non-empty.
        if (expanded && operations.isNotEmpty()) {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(top = 8.dp), placeholder = { Text("Поиск по пути или методу") }, leadingIcon = { Icon(Icons.Rounded.Search, null) }, singleLine = true)
            Column(Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                // Matching is case-insensitive against the path and the whole JSON text of the
                // operation, so words inside its description also match; at most 150 rows are
                // composed.
                operations.filter { query.isBlank() || it.second.contains(query, true) || it.third.toString().contains(query, true) }.take(150).forEach { operation ->
                    TextButton(onClick = { selected = operation }, modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 0.dp, vertical = 10.dp)) { Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) { Text(operation.first, Modifier.width(54.dp), color = Color.Yellow, fontSize = 11.sp, fontWeight = FontWeight.Bold); Text(operation.second, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, fontFamily = FontFamily.Monospace, fontSize = 11.sp) } }
                    HorizontalDivider(color = uiLine.copy(alpha = 0.4f))
                }
            }
        }
    }
    // A non-null selection keeps the dialog open; dismiss, cancel and apply each clear it.
    selected?.let { operation ->
        val names = remember(operation) { Regex("\\{([^}]+)}").findAll(operation.second).map { it.groupValues[1] }.toList() }
        // Recreated per operation, so every parameter starts blank and old input never carries
        // over.
        val values = remember(operation) { mutableStateMapOf<String, String>().apply { names.forEach { this[it] = "" } } }
        AlertDialog(
            onDismissRequest = { selected = null },
            title = { Text("Подготовить запрос") },
            text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("${operation.first} ${operation.second}", color = uiCyan, fontSize = 12.sp); if (names.isEmpty()) Text("Шаблон запроса появится в редакторе. Проверьте его перед выполнением.", fontSize = 13.sp); names.forEach { name -> FormField(values[name].orEmpty(), { values[name] = it }, "Параметр: $name") } } },
            confirmButton = { TextButton(onClick = { var path = operation.second; names.forEach { path = path.replace("{$it}", URLEncoder.encode(values[it], "UTF-8").replace("+", "%20")) }; val body = operation.third.optJSONObject("requestBody")?.optJSONObject("content")?.let { it.optJSONObject("application/json")?.optJSONObject("schema") ?: it.optJSONObject("application/x-www-form-urlencoded")?.optJSONObject("schema") }; onSelect(operation.first, path, ApiTemplates.objectTemplate(body, state.apiSchema)); selected = null }, enabled = names.all { values[it]?.isNotBlank() == true }) { Text("Применить") } },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("Отмена") } }
        )
    }
}
