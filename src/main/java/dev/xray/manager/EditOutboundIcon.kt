/*
 * Draws a rounded 18 dp edit icon, sized like the delete icon.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * No tint is passed, so the Icon default, the local content color, applies.
 */
@Composable internal fun EditOutboundIcon() { Icon(Icons.Rounded.Edit, "Изменить выход", Modifier.size(18.dp)) }
