package dev.xray.manager

import org.json.JSONObject

fun JSONObject.objects(key: String): List<JSONObject> {
    val values = optJSONArray(key) ?: return emptyList()
    return buildList { for (index in 0 until values.length()) values.optJSONObject(index)?.let(::add) }
}
