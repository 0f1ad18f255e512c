/*
 * Renders the short label "Выше" at 11sp inside a row, with no icon or modifier.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable internal fun RowScope.AboveText() { Text("Выше", fontSize = 11.sp) }
