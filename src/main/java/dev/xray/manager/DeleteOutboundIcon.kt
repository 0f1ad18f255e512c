/*
 * Draws a rounded delete-outline icon, 18 dp and tinted uiRed, marking removal of an outbound.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The string is the accessibility content description.
 */
@Composable internal fun DeleteOutboundIcon() { Icon(Icons.Rounded.DeleteOutline, "Удалить выход", Modifier.size(18.dp), tint = uiRed) }
