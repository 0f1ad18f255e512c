/*
 * Renders the label "Изменить параметры" at 12sp inside a row, the same size as the compact
 * add-button text.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable internal fun RowScope.EditParamsText() { Text("Изменить параметры", fontSize = 12.sp) }
