/*
 * Draws add-button content for rules: an add icon, a 6dp spacer, then the label "Добавить
 * правило", all at default sizes.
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
 * The icon's null content description leaves the text as its accessible label.
 */
@Composable internal fun RowScope.AddRuleButtonContent() { Icon(Icons.Rounded.Add, null); Spacer(Modifier.width(6.dp)); Text("Добавить правило") }
