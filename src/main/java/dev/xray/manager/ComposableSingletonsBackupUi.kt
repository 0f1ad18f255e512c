package dev.xray.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable

/**
 * Holds composable lambdas that capture no state, so each is built once and the same instance is
 * reused on every recomposition instead of being reallocated.
 */
object ComposableSingletonsBackupUi {
  /**
   * The RowScope receiver means this can only fill a Row-based slot, such as button content.
   */
  internal val lambda284575: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Создать копию")
      }

  internal val lambda146700083: (@Composable() (() -> Unit)) =
      @Composable @UiComposable {
        BackupUi2()
      }

  internal val lambda1216641498: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Копировать в буфер")
      }

  internal val lambda19503042: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Копия создана")
      }

  internal val lambda629887005: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Скопировать копию")
      }

  internal val lambda878171665: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Получить копию и проверить")
      }

  internal val lambda1471860748: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        BackupUi1()
      }

  /**
   * Same label as lambda284575 but a separate instance, so editing one text leaves the other
   * unchanged.
   */
  internal val lambda1970692201: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Создать копию")
      }

  internal val lambda1738044953: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Скопировать копию")
      }

  internal val lambda2081439523: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        // weight exists only in RowScope; fill = false lets the spacer take less than its weighted
        // share of the leftover width.
        Spacer(modifier = Modifier.weight(1f, fill = false))
      }

  internal val lambda100061495: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        BackupUi3()
      }

  /**
   * The LazyItemScope receiver makes this valid only as item content inside a lazy list.
   */
  internal val lambda971502186: (@Composable() (LazyItemScope.() -> Unit)) =
      @Composable @UiComposable {
        BackupUi4()
      }

  internal val lambda1425758040: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Копировать в буфер")
      }

  internal val lambda600777440: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        BackupUi5()
      }

  internal val lambda1299497522: (@Composable() (LazyItemScope.() -> Unit)) =
      @Composable @UiComposable {
        BackupUi6()
      }

  internal val lambda541217908: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        BackupUi7()
      }

  internal val lambda1626189616: (@Composable() (() -> Unit)) =
      @Composable @UiComposable {
        BackupUi8()
      }

  internal val lambda992573707: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        BackupUi9()
      }

  internal val lambda833767400: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        BackupUi10()
      }
}
