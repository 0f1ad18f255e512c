/*
 * Clears a chart cursor's selected time when a new press lands outside the cursor's plot. The
 * modifier records its own layout coordinates, then watches every pointer event and converts each
 * fresh press into window space. It compares that point with the cursor's plot through `contains`.
 */
package dev.xray.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

@Composable
fun Modifier.dismissChartOutside(cursor: ChartCursor): Modifier {
    val bounds = remember { mutableStateOf<LayoutCoordinates?>(null) }
    return this.onGloballyPositioned { bounds.value = it }
        .pointerInput(cursor) {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees events before child elements, so the check runs even
                    // when a child later consumes the press; nothing is consumed here.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val down = event.changes.firstOrNull { change ->
                        change.pressed && !change.previousPressed
                    } ?: continue
                    // Presses are skipped until the element has been positioned, and while it is
                    // detached, because `localToWindow` needs attached coordinates.
                    val coordinates = bounds.value?.takeIf { it.isAttached } ?: continue
                    val position = coordinates.localToWindow(down.position)
                    if (cursor.time != null) {
                        val plot = cursor.plot
                        // A null plot counts as outside, so any press clears the selection.
                        if (plot == null || !plot.contains(position)) {
                            cursor.time = null
                        }
                    }
                }
            }
        }
}
