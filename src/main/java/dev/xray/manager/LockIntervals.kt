/*
 * Provides the auto-lock delay choices and a modifier that reports presses through a
 * composition-local callback. The callback defaults to a no-op, so presses report nothing unless
 * an ancestor provides one. The linked map keeps the listed order, so choices appear from shortest
 * delay to screen-off.
 */
package dev.xray.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput

val LocalUserInteraction = staticCompositionLocalOf<() -> Unit> { {} }

// Keys are seconds of inactivity before locking; -1 locks when the screen turns off.
val lockIntervals = linkedMapOf(
    0 to "Сразу при сворачивании",
    60 to "Через 1 минуту бездействия",
    300 to "Через 5 минут бездействия",
    900 to "Через 15 минут бездействия",
    3600 to "Через 1 час бездействия",
    -1 to "При выключении экрана",
)

// Reports every press inside the modified element as user interaction.
@Composable
fun Modifier.trackDialogInput(): Modifier {
    val interaction = LocalUserInteraction.current
    // Keyed on the callback so the handler is rebuilt when a different callback is provided.
    val tracker = remember(interaction) {
        PointerInputEventHandler {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees events before child elements consume them, so presses
                    // on buttons inside still count.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    if (event.changes.any { it.pressed }) interaction()
                }
            }
        }
    }
    return pointerInput(interaction, tracker)
}
