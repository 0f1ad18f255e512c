/*
 * Renders the bottom navigation bar as a callable composable object, passing the shared tab index
 * and page state straight into a NavigationBarItems built and invoked inside it.
 */
package dev.xray.manager

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AppUiNavigationBar(
    private val tab: MutableIntState,
    private val page: MutableState<String>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
            // Navigation-bar insets are applied through the modifier before the fixed 62.dp
            // height, and the bar's own windowInsets is set to zero so the padding comes only from
            // the modifier.
            NavigationBar(
                modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars).height(62.dp),
                containerColor = uiBg,
                tonalElevation = 0.dp,
                windowInsets = WindowInsets(0),
            ) {
                NavigationBarItems(tab = tab, page = page)()
            }
    }
}
