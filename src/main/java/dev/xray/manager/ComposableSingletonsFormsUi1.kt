/*
 * Defines one top-level composable for a copy button's row content: an icon, a gap and a label.
 * `@JvmField` exposes it to Java as a plain static field, with no getter.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@JvmField
internal val lambda1102882609: (@Composable() (RowScope.() -> Unit)) =
    @Composable @UiComposable {
      // The 15.dp icon, 5.dp gap and 11.sp text make this button more compact than the 17.dp, 6.dp
      // and 12.sp check button.
      Icon(imageVector = Icons.Rounded.ContentCopy, contentDescription = null, modifier = Modifier.size(15.dp))
      Spacer(modifier = Modifier.width(5.dp))
      Text(text = "Копировать", fontSize = 11.sp)
    }
