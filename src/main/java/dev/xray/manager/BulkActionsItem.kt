/*
 * Renders a lazy-list card showing how many clients are selected, followed by a row of chips for
 * bulk operations. The count is read from the shared selectedIds state. Tapping a chip only writes
 * that chip's action key into bulkAction. The chip itself performs no work, so the operation
 * happens wherever that state is observed.
 */
package dev.xray.manager

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BulkActionsItem(
    private val selectedIds: MutableState<Set<String>>,
    private val bulkAction: MutableState<String>
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        UiCard {
            Text("Выбрано: ${selectedIds.value.size}", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each pair holds the key written to bulkAction and the Russian label shown on the
                // chip. The key, not the label, identifies the action.
                listOf(
                    "enable" to "Включить",
                    "disable" to "Отключить",
                    "resetTraffic" to "Сбросить трафик",
                    "extend" to "Продлить",
                    "delete" to "Удалить"
                ).forEach { (value, label) ->
                    AssistChip(
                        onClick = { bulkAction.value = value },
                        label = { Text(label) }
                    )
                }
            }
        }
    }
}
