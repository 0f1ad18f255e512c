/*
 * The label for the import file picker, which shows the chosen file name in up to two lines, or a
 * prompt while the name is blank.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ImportVpnFileLabel(
    private val name: MutableState<String>
) {
    @Composable
    fun RowScope.Content() {
        val fileName = name.value
        Text(if (fileName.isBlank()) "Выбрать файл" else fileName, maxLines = 2)
    }
}
