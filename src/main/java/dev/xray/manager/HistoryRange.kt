package dev.xray.manager

// Диапазон истории панели: идентификатор, подпись, длительность в секундах
// и шаг панели (panelBucket).
data class HistoryRange(val id: String, val label: String, val seconds: Long, val panelBucket: Int)
