/*
 * Draws add-button content for outbound connections: a default-size add icon, a 6dp gap, then the
 * label "Добавить исходящее подключение".
 */
package dev.xray.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon has a null content description, so the text serves as the accessible label.
 */
@Composable internal fun RowScope.AddOutboundButtonContent() { Icon(Icons.Rounded.Add, null); Spacer(Modifier.width(6.dp)); Text("Добавить исходящее подключение") }
