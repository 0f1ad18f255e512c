package dev.xray.manager

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

fun JSONObject.objects(key: String): List<JSONObject> {
    val values = optJSONArray(key) ?: return emptyList()
    return buildList { for (index in 0 until values.length()) values.optJSONObject(index)?.let(::add) }
}

// Servers send numbers either as JSON numbers or as numeric text; anything else counts as absent.
fun JSONObject.number(key: String): Double? = (opt(key) as? Number)?.toDouble() ?: optString(key).toDoubleOrNull()

// Both forms compile to the same JVM signature, so this one takes another JVM name.
@JvmName("pointNumber")
fun number(point: JSONObject, field: String): Double? = point.number(field)

// Values from 1e11 up are milliseconds, the same threshold the panel history uses.
fun timestamp(seconds: Double?, dateOnly: Boolean = false): String {
    if (seconds == null) return "—"
    val epochSeconds = if (seconds >= 100_000_000_000.0) seconds / 1000 else seconds
    return DateTimeFormatter.ofPattern(if (dateOnly) "dd.MM.yyyy" else "dd.MM.yyyy HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochSecond(epochSeconds.toLong()))
}

fun bytes(value: Double?): String {
    if (value == null) return "—"
    val units = listOf("Б", "КБ", "МБ", "ГБ", "ТБ", "ПБ")
    var amount = value
    var unit = 0
    while (abs(amount) >= 1024 && unit < units.lastIndex) {
        amount /= 1024
        unit++
    }
    return if (unit == 0) "${amount.toLong()} ${units[0]}" else String.format(Locale.getDefault(), "%.1f %s", amount, units[unit])
}

fun rate(value: Double?): String = if (value == null) "—" else bytes(value) + "/с"

// The panel keeps 30 days of 3-hour samples, so the longest range uses 10 800-second buckets.
val historyRanges = listOf(
    HistoryRange("1h", "Час", 3600, 60),
    HistoryRange("24h", "Сутки", 86_400, 900),
    HistoryRange("7d", "Неделя", 604_800, 3600),
    HistoryRange("30d", "Месяц", 2_592_000, 10_800),
)

// Rows carry "timestamp" in Unix seconds; the chart draws them in time order.
fun historyWindow(rows: List<JSONObject>, range: HistoryRange, newest: Long): List<JSONObject> =
    rows.filter { it.optLong("timestamp") in (newest - range.seconds)..newest }.sortedBy { it.optLong("timestamp") }

val geoFiles = listOf("geoip.dat", "geosite.dat")
