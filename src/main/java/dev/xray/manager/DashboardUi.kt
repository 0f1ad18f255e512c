package dev.xray.manager

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MonitorHeart
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs

@Composable
fun DashboardUi(state: ManagerState, actions: ManagerActions) {
    // The view-model's polling reloads history only while this page is on screen.
    DisposableEffect(actions) {
        actions.watchHistory(true)
        onDispose { actions.watchHistory(false) }
    }
    val metric = remember { mutableStateOf("cpu") }
    // A new period or metric starts without a selected point.
    val cursor = remember(state.historyPeriod, metric.value) { ChartCursor() }
    val status = state.status
    Column(
        Modifier.fillMaxSize().dismissChartOutside(cursor).verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start,
    ) {
        PageHeading("Обзор сервера", state.selected?.name.orEmpty(), "Обновить") { actions.dispatch("refresh") }
        if (status == null) {
            EmptyUi(Icons.Rounded.MonitorHeart, "Нет данных сервера", "Подключитесь к серверу, чтобы увидеть его состояние.", "Обновить") { actions.dispatch("refresh") }
        } else UiCard {
            val xray = status.optJSONObject("xray") ?: JSONObject()
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(status.optString("hostname").ifBlank { "Сервер" }, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                when {
                    xray.optBoolean("running") -> StatusBadge("Xray работает", uiGreen)
                    xray.optBoolean("installed") -> StatusBadge("Xray остановлен", uiAmber)
                    else -> StatusBadge("Xray не установлен", uiRed)
                }
            }
            InfoRow("Версия Xray", xray.optString("version").ifBlank { "—" })
            InfoRow("Процессор", percent(number(status, "cpuPercent")))
            InfoRow("Память", percent(number(status, "ramPercent")) + " · " + bytes(number(status, "memoryUsed")) + " / " + bytes(number(status, "memoryTotal")))
            InfoRow("Диск", percent(number(status, "diskPercent")) + " · " + bytes(number(status, "diskUsed")) + " / " + bytes(number(status, "diskTotal")))
            InfoRow("Сеть", "↓ " + rate(number(status, "rxBytesPerSecond")) + "   ↑ " + rate(number(status, "txBytesPerSecond")))
            InfoRow("Время работы", uptime(status.optLong("uptime")))
            if (status.optBoolean("stale")) Text("Данные устарели: сервер не ответил при последнем опросе.", color = uiAmber, fontSize = 11.sp)
        }
        UiCard {
            Text("История нагрузки", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                historyRanges.forEach { range ->
                    FilterChip(
                        selected = state.historyPeriod == range.id,
                        onClick = { actions.dispatch("history", JSONObject().put("period", range.id).toString()) },
                        label = { Text(range.label) },
                    )
                }
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                listOf("cpu" to "Процессор", "ram" to "Память", "network" to "Сеть").forEach { (id, label) ->
                    FilterChip(selected = metric.value == id, onClick = { metric.value = id }, label = { Text(label) })
                }
            }
            HistoryChart(state, metric.value, cursor)
        }
    }
}

@Composable
private fun HistoryChart(state: ManagerState, metric: String, cursor: ChartCursor) {
    val range = historyRanges.firstOrNull { it.id == state.historyPeriod } ?: historyRanges.first()
    val fields = when (metric) {
        "network" -> listOf("rxBytesPerSecond" to uiCyan, "txBytesPerSecond" to uiPurple)
        "ram" -> listOf("ramPercent" to uiPurple, "swapPercent" to uiAmber)
        else -> listOf("cpuPercent" to uiCyan)
    }
    // historyWindow hands the rows over oldest first, the order the series draws its path in.
    val points = state.history
    if (points.isEmpty()) {
        Text(state.historyError ?: "Нет данных за выбранный период.", color = uiMuted, fontSize = 12.sp)
        return
    }
    // The x axis spans the whole period up to the moment the rows were loaded.
    val maxT = state.historyEnd.toDouble()
    val minT = maxT - range.seconds
    // Percentages use a fixed scale; traffic scales to its peak with some headroom.
    val upper = if (metric == "network") {
        (points.maxOf { point -> fields.maxOf { number(point, it.first) ?: 0.0 } } * 1.15).coerceAtLeast(1.0)
    } else 100.0
    // The median spacing is the sampling interval; one wider by far marks a gap in the data.
    val gaps = points.zipWithNext { a, b -> (number(b, "timestamp") ?: 0.0) - (number(a, "timestamp") ?: 0.0) }.filter { it > 0 }.sorted()
    val normalGap = gaps.getOrNull(gaps.size / 2) ?: range.panelBucket.toDouble()
    val time = cursor.time
    val selected = if (time == null) -1 else points.indices.minByOrNull { abs((number(points[it], "timestamp") ?: Double.MAX_VALUE) - time) } ?: -1
    val reveal = remember { Animatable(0f) }
    LaunchedEffect(state.historyPeriod, metric) {
        reveal.snapTo(0f)
        reveal.animateTo(1f, tween(700))
    }
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(190.dp)
            .onGloballyPositioned { cursor.plot = it.boundsInWindow() }
            // A press or drag puts the cursor at that moment of the period.
            .pointerInput(minT, maxT) {
                awaitEachGesture {
                    var change: PointerInputChange? = awaitFirstDown()
                    while (change != null && change.pressed) {
                        cursor.time = minT + (change.position.x / size.width).coerceIn(0f, 1f) * (maxT - minT)
                        change = awaitPointerEvent().changes.firstOrNull()
                    }
                }
            }
    ) {
        with(ChartBoxContent(reveal, fields, points, minT, maxT, upper, normalGap, selected, cursor, metric)) { invoke() }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        fields.forEach { (field, color) ->
            Text("● " + when (field) {
                "rxBytesPerSecond" -> "Приём"
                "txBytesPerSecond" -> "Передача"
                "ramPercent" -> "Память"
                "swapPercent" -> "Подкачка"
                else -> "Процессор"
            }, color = color, fontSize = 11.sp)
        }
    }
}

private fun percent(value: Double?): String = value?.let { String.format(Locale.getDefault(), "%.1f %%", it) } ?: "—"

private fun uptime(seconds: Long): String {
    if (seconds <= 0) return "—"
    val days = seconds / 86_400
    val hours = seconds % 86_400 / 3_600
    val minutes = seconds % 3_600 / 60
    return if (days > 0) "$days д $hours ч" else "$hours ч $minutes мин"
}
