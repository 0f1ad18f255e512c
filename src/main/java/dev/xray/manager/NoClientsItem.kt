/*
 * Shows the clients list's empty placeholder, with a hint that depends on whether a search is
 * active.
 */
package dev.xray.manager

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PeopleOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NoClientsItem(private val search: MutableState<String>) {

    @Composable
    operator fun LazyItemScope.invoke() {
        EmptyUi(
            Icons.Rounded.PeopleOutline,
            "Клиенты не найдены",
            if (search.value.isBlank()) {
                "Добавьте клиента к одному из VPN-подключений."
            } else {
                "Измените поисковый запрос."
            }
        )
    }
}
