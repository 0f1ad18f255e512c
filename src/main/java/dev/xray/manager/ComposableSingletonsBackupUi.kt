/*
 * Fixed composable lambdas for a backup screen: Russian button and row labels, a row spacer, and
 * list items for the title and empty state. Each lambda is built once, when the object is first
 * used, so every read of a property returns the same instance. The RowScope lambdas can only be
 * called where a RowScope receiver exists. The LazyItemScope lambdas fit lazy list items and
 * delegate to BackupListTitle and ManagerEmptyBackupList.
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
  internal val createBackupLabel: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Создать копию")
      }

  internal val copyToClipboardLabel: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Копировать в буфер")
      }

  internal val backupCreatedLabel: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Копия создана")
      }

  internal val copyBackupLabel: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Скопировать копию")
      }

  internal val fetchAndCheckLabel: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Получить копию и проверить")
      }

  /**
   * Same label as createBackupLabel but a separate instance, so editing one text leaves the other
   * unchanged.
   */
  internal val secondCreateBackupLabel: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Создать копию")
      }

  /**
   * Same text as copyBackupLabel but held in its own property, so either label can change without
   * touching the other.
   */
  internal val secondCopyBackupLabel: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Скопировать копию")
      }

  internal val rowFillerSpacer: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        // Weight 1f claims a share of the row width left after unweighted children. With fill =
        // false the spacer may be narrower than that share. This relies on the RowScope receiver.
        Spacer(modifier = Modifier.weight(1f, fill = false))
      }

  internal val backupListTitle: (@Composable() (LazyItemScope.() -> Unit)) =
      @Composable @UiComposable {
        // Takes no arguments, so the title shown depends only on what BackupListTitle itself
        // reads.
        BackupListTitle()
      }

  /**
   * Duplicate of copyToClipboardLabel's text, kept as a separate instance.
   */
  internal val secondCopyToClipboardLabel: (@Composable() (RowScope.() -> Unit)) =
      @Composable @UiComposable {
        Text(text = "Копировать в буфер")
      }

  internal val emptyBackupList: (@Composable() (LazyItemScope.() -> Unit)) =
      @Composable @UiComposable {
        ManagerEmptyBackupList()
      }
}
