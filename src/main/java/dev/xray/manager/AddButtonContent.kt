/*
 * Draws compact add-button content: a 17dp add icon followed by the 12sp label "Добавить".
 */
package dev.xray.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The icon's content description is null, so the text beside it is the only accessible label.
 */
@Composable internal fun RowScope.AddButtonContent() { Icon(Icons.Rounded.Add, null, Modifier.size(17.dp)); Text("Добавить", fontSize = 12.sp) }
