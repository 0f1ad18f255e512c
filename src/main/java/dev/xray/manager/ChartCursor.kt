/*
 * Holds a chart's plot rectangle and the cursor time, where only a change to time triggers
 * recomposition.
 */
package dev.xray.manager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

class ChartCursor {
    var plot: Rect? = null
    var time by mutableStateOf<Double?>(null)
}
