/*
 * Places a restore job inside a UiCard as a lazy-list item, delegating its contents to
 * RestoreJobCard.
 */
package dev.xray.manager

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class RestoreJobItem(
    private val job: JSONObject,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        UiCard { RestoreJobCard(job)(this) }
    }
}
