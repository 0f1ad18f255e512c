/*
 * Renders the plain label "Расширенные параметры DNS" inside a row at the default text size.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.DnsParamsText() { Text("Расширенные параметры DNS") }
