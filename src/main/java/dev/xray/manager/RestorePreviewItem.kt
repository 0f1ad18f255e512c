/*
 * Exposes RestorePreviewUi as a lazy-list item, passing manager state, actions and the preview
 * JSON straight through while ignoring the item scope.
 */
package dev.xray.manager

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class RestorePreviewItem(
    private val state: ManagerState,
    private val actions: ManagerActions,
    private val preview: JSONObject,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        RestorePreviewUi(state, actions, preview)
    }
}
