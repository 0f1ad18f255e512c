/*
 * Holds prebuilt composable lambdas for the backup screen. Most of them are button labels taking a
 * `RowScope` receiver, and two are `LazyItemScope` list-item bodies. Each `val` is created once,
 * when the object is first used, so every read returns the same lambda instance.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable

object ComposableSingletonsBackupUi {
  /**
   * The `RowScope` receiver matches slot parameters such as a button's content. Inside it, the
   * label is just a `Text`.
   */
  internal val lambda284575: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Создать копию")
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

  /**
   * Shows the same text as `lambda284575` but is a separate instance, so editing one label leaves
   * the other unchanged.
   */
  internal val lambda1970692201: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Создать копию")
      }

  internal val lambda1738044953: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Скопировать копию")
      }

  /**
   * `Modifier.weight` exists only inside `RowScope`, which is why this slot needs that receiver.
   */
  internal val lambda2081439523: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        // With `fill = false` the spacer is allowed to measure smaller than its weighted share of
        // the row's leftover width.
        Spacer(modifier = Modifier.weight(1f, fill = false))
      }

  /**
   * The `LazyItemScope` receiver lets this body be passed as the content of a lazy list item.
   */
  internal val lambda971502186: (@Composable() (LazyItemScope.() -> Unit)) =
      @Composable @UiComposable {
        BackupListTitle()
      }

  internal val lambda1425758040: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Копировать в буфер")
      }

  /**
   * The empty-state item body for the backup list.
   */
  internal val lambda1299497522: (@Composable() (LazyItemScope.() -> Unit)) =
      @Composable @UiComposable {
        ManagerEmptyBackupList()
      }
}
