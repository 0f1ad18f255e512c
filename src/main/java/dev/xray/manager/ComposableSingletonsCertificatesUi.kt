/*
 * Composable lambdas for a certificates screen. The RowScope lambdas are content for the check and
 * renew buttons. The LazyItemScope lambdas are list items for the page heading and the empty state
 * shown when no certificates exist. Each lambda is created once, when the object is first used,
 * and then reused on every read.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Https
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsCertificatesUi {
  internal val checkButtonContent: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        // The null contentDescription keeps the icon silent for accessibility, because the text
        // beside it already labels the button. The icon is 17dp, the gap 6dp and the text 12sp.
        Icon(imageVector = Icons.Rounded.Refresh, contentDescription = null, modifier = Modifier.size(17.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Проверить", fontSize = 12.sp)
      }

  internal val certificatesHeading: (@Composable() (LazyItemScope.() -> Unit)) =
      @Composable @UiComposable {
        PageHeading(title = "Сертификаты", subtitle = "TLS-сертификаты из конфигурации Xray")
      }

  internal val emptyCertificates: (@Composable() (LazyItemScope.() -> Unit)) =
      @Composable @UiComposable {
        // The empty-state message points users to the certificateFile and keyFile paths in inbound
        // TLS settings, and notes that REALITY uses its own keys.
        EmptyUi(icon = Icons.Rounded.Https, title = "Сертификаты не найдены", message = "Укажите пути certificateFile и keyFile в TLS-настройках входящего подключения. REALITY использует собственные ключи.")
      }

  internal val renewButtonContent: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        // Unlike checkButtonContent, this has text only with no icon, but the same 12sp size.
        Text(text = "Продлить", fontSize = 12.sp)
      }
}
