/*
 * The label for the restore button, naming the target taken from the preview's targetName field; a
 * missing field leaves the name empty.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class RestoreTargetLabel(
    private val preview: JSONObject
) {
    @Composable
    fun RowScope.Content() {
        Text("Восстановить на ${preview.optString("targetName")}")
    }
}
