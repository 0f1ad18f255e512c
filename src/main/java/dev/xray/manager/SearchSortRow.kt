package dev.xray.manager

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.SearchSortRow(
    search: MutableState<String>,
    sortOpen: MutableState<Boolean>,
    sortOptions: List<Pair<String, String>>,
    order: MutableState<String>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the field all width the button leaves free.
        OutlinedTextField(value = search.value, onValueChange = { search.value = it },
            placeholder = { Text("Поиск") }, leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true, shape = RoundedCornerShape(12.dp), modifier = Modifier.weight(1f))
        // The Box anchors the dropdown to the filter button, so the menu opens there rather than
        // at the row.
        Box {
            IconButton(onClick = { sortOpen.value = true }) { Icon(Icons.Default.FilterList, "Сортировка") }
            DropdownMenu(expanded = sortOpen.value, onDismissRequest = { sortOpen.value = false }) {
                // Each pair is (value, title): value is stored in order, title is shown. Only the
                // item equal to order gets a check, and none does if order matches no value.
                sortOptions.forEach { (value, title) ->
                    DropdownMenuItem(text = { Text(title) }, onClick = { order.value = value; sortOpen.value = false },
                        trailingIcon = { if (order.value == value) Icon(Icons.Default.Check, null) })
                }
            }
        }
    }
}
