/*
 * Builds a sample JSON value from a JSON Schema found inside a larger document. A value comes from
 * example, default, a resolved $ref or the first enum entry, in that order. Otherwise objects are
 * filled recursively from allOf parts and properties, and other types get placeholder values.
 */
package dev.xray.manager

import org.json.JSONArray
import org.json.JSONObject

object ApiTemplates {
    fun objectTemplate(schema: JSONObject?, document: JSONObject): JSONObject =
        sample(schema, document, 0) as? JSONObject ?: JSONObject()

    private fun sample(schema: JSONObject?, document: JSONObject?, depth: Int): Any? {
        // Stopping beyond depth 6 keeps cyclic $ref chains finite.
        if (schema == null || depth > 6) return JSONObject()
        when {
            schema.has("example") -> return schema.get("example")
            schema.has("default") -> return schema.get("default")
            schema.has("\$ref") -> {
                // Walk the pointer path through the document, unescaping "~1" and "~0"
                var target: JSONObject? = document
                // If a pointer segment is missing, target becomes null, and the recursive call
                // returns an empty object.
                for (part in schema.getString("\$ref").removePrefix("#/").split('/')) {
                    target = target?.optJSONObject(part.replace("~1", "/").replace("~0", "~"))
                }
                return sample(target, document, depth + 1)
            }
            (schema.optJSONArray("enum")?.length() ?: 0) > 0 -> {
                return schema.optJSONArray("enum")!!.get(0)
            }
        }
        val properties = schema.optJSONObject("properties")
        // With no type, a schema that has properties or allOf counts as an object; any other
        // schema counts as a string.
        val type = schema.optString("type", if (properties == null && !schema.has("allOf")) "string" else "object")
        when (type) {
            "object" -> {
                val result = JSONObject()
                // The allOf parts are merged first, so same-named properties below overwrite them.
                schema.objects("allOf").forEach { part ->
                    (sample(part, document, depth + 1) as? JSONObject)?.let { nested -> nested.keys()?.forEach { key -> result.put(key, nested.get(key)) } }
                }
                properties?.keys()?.forEach { key ->
                    result.put(key, sample(properties.optJSONObject(key), document, depth + 1))
                }
                return result
            }
            "array" -> return JSONArray()
            "integer", "number" -> return schema.opt("minimum") ?: 0
            "boolean" -> return false
            else -> return ""
        }
    }
}
