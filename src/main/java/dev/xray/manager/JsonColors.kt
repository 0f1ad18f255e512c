/*
 * Colors JSON text in a Compose field without changing it. Each regex match gets a color span, and
 * the identity offset mapping holds because no characters are added or removed.
 */
package dev.xray.manager

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal class JsonColors : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val builder = AnnotatedString.Builder(text)
        // Matches quoted strings, the literals true/false/null, and numbers
        val regex = Regex("\"(?:\\\\.|[^\"\\\\])*\"|\\b(?:true|false|null)\\b|-?\\d+(?:\\.\\d+)?")
        // Matches never overlap, so digits or literals inside a quoted string stay part of that
        // string's span.
        regex.findAll(text.text).forEach { match ->
            val following = text.text.substring(match.range.last + 1).trimStart()
            builder.addStyle(SpanStyle(color = when {
                // A string followed, after whitespace, by a colon is treated as an object key. In
                // {"a": true} the "a" gets uiPurple and the true gets uiAmber.
                match.value.startsWith('"') && following.startsWith(':') -> uiPurple
                match.value.startsWith('"') -> uiGreen
                match.value in listOf("true", "false", "null") -> uiAmber
                else -> uiCyan
            }), match.range.first, match.range.last + 1)
        }
        return TransformedText(builder.toAnnotatedString(), OffsetMapping.Identity)
    }
}
