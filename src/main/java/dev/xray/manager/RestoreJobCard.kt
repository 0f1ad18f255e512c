/*
 * Renders a restore job's JSON as a card body: a headline and color chosen by status, the job's
 * message, and a progress bar while the job is still pending.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class RestoreJobCard(
    private val job: JSONObject,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val status = job.optString("status")
        // Both succeeded and completed count as success; any other status, including a missing
        // one, gets the generic prompt to check the result.
        val title = when (status) {
            "queued" -> "Восстановление в очереди"
            "running" -> "Восстанавливаем VPN…"
            "succeeded", "completed" -> "VPN восстановлен"
            "failed" -> "Восстановление не выполнено"
            else -> "Проверьте результат восстановления"
        }
        // Color follows the same grouping: green for success, red for failure, amber for queued,
        // running or anything unrecognized.
        Text(title, color = when (status) { "succeeded", "completed" -> uiGreen; "failed" -> uiRed; else -> uiAmber }, fontWeight = FontWeight.Bold)
        Text(job.optString("message"), Modifier.padding(top = 8.dp), color = uiMuted, fontSize = 12.sp)
        // Only queued and running jobs show the indeterminate progress bar.
        if (status in listOf("queued", "running")) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 10.dp))
    }
}
