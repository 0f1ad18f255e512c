/*
 * Draws a time-series chart in a size-aware box: a five-line grid, one line series per field, a
 * marker for the selected sample and a floating tooltip showing that sample's values. Each JSON
 * point is read by key for its timestamp and for each field. Timestamps map linearly from
 * minT..maxT onto the full width, and values map from 0..upper onto the padded height, clamped.
 * The reveal animation's current value widens a clip rectangle so the series appear left to right,
 * while the grid and the selection marker are drawn outside that clip. The tooltip is a Column
 * placed by an offset that depends on its own measured size, which onSizeChanged feeds back.
 */
package dev.xray.manager

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.util.Locale

/**
 * Each entry in fields pairs a point key with its colour, and the first entry supplies the
 * tooltip's vertical anchor. selected indexes into points, and a value outside points.indices
 * hides both the marker and the tooltip.
 */
internal class ChartBoxContent(
    private val reveal: Animatable<Float, AnimationVector1D>,
    private val fields: List<Pair<String, Color>>,
    private val points: List<JSONObject>,
    private val minT: Double,
    private val maxT: Double,
    private val upper: Double,
    private val normalGap: Double,
    private val selected: Int,
    private val cursor: ChartCursor,
    private val metric: String
) {
        /**
         * The BoxWithConstraintsScope receiver supplies the pixel constraints that the tooltip
         * uses for placement alongside the Canvas.
         */
        @Composable
        fun BoxWithConstraintsScope.invoke() {
            Canvas(Modifier.matchParentSize()) {
                // Padding applies only vertically, so samples at minT and maxT land exactly on the
                // left and right edges.
                val pad = 8.dp.toPx()
                val chartWidth = size.width
                val chartHeight = size.height
                val bottom = chartHeight - pad
                val top = pad
                val plotHeight = bottom - top
                // Indices 0..4 give lines at top, each quarter and bottom; with top 8 and
                // plotHeight 200 they fall at 8, 58, 108, 158 and 208.
                repeat(5) { index ->
                    val y = top + plotHeight * index / 4
                    drawLine(
                        uiLine.copy(alpha = .65f),
                        Offset(0f, y),
                        Offset(
                            chartWidth,
                            y
                        ),
                        1.dp.toPx()
                    )
                }
                // Only the revealed fraction of the width is drawn; reveal 0.5 on a 400 px chart
                // shows the left 200 px.
                clipRect(
                    0f,
                    0f,
                    chartWidth * reveal.value,
                    chartHeight
                ) {
                    fields.forEach { (field, color) ->
                        val plotted = Path()
                        // Segment state is reset for every field, so one series' gaps never affect
                        // another.
                        var inSegment = false
                        var previousTimestamp: Double? = null
                        for (point in points) {
                            val rawValue = number(point, field)
                            val timestamp = number(point, "timestamp")
                            // A point without a value or timestamp breaks the line.
                            if (rawValue == null || timestamp == null) {
                                inSegment = false
                                previousTimestamp = null
                                continue
                            }
                            // With minT 0, maxT 60 and width 400, a timestamp of 15 gives x = 100.
                            val x = ((timestamp - minT) / (maxT - minT)).toFloat() * chartWidth
                            // Values are clamped so out-of-range samples sit on the top or bottom
                            // edge; with upper 100, value 25, plotHeight 200 and bottom 208, y =
                            // 158.
                            val y = bottom -
                                (rawValue / upper).coerceIn(
                                    0.0,
                                    1.0
                                ).toFloat() *
                                plotHeight
                            // A gap well beyond the normal sampling interval starts a new segment.
                            val resumedAfterGap = inSegment &&
                                previousTimestamp != null &&
                                timestamp - previousTimestamp > normalGap * 3.5
                            // Starting a subpath here keeps gaps unbridged, and the small dot
                            // keeps an isolated one-sample segment visible, since a lone moveTo
                            // draws nothing.
                            if (!inSegment || resumedAfterGap) {
                                plotted.moveTo(
                                    x,
                                    y
                                )
                                drawCircle(
                                    color,
                                    2.dp.toPx(),
                                    Offset(
                                        x,
                                        y
                                    )
                                )
                                // Example of the gap rule: with normalGap 2 the threshold is 7, so
                                // a jump of 8 between timestamps starts a fresh segment.
                                inSegment = true
                            } else {
                                plotted.lineTo(
                                    x,
                                    y
                                )
                            }
                            // When there is only one point, a larger dot is drawn because there is
                            // no line to show it.
                            if (points.size == 1) {
                                drawCircle(
                                    color,
                                    4.dp.toPx(),
                                    Offset(
                                        x,
                                        y
                                    )
                                )
                            }
                            // Stored only after a valid point, so the gap test always compares
                            // neighbouring plotted samples.
                            previousTimestamp = timestamp
                        }
                        // The wide translucent halo is drawn first so the thin solid stroke sits
                        // on top of it.
                        drawPath(
                            plotted,
                            color.copy(alpha = .1f),
                            style = Stroke(
                                8.dp.toPx(),
                                cap = StrokeCap.Round
                            )
                        )
                        drawPath(
                            plotted,
                            color,
                            style = Stroke(
                                2.5f.dp.toPx(),
                                cap = StrokeCap.Round
                            )
                        )
                    }
                }
                // Drawn after the clip block, so the marker stays visible regardless of reveal
                // progress.
                if (selected in points.indices) {
                    // A selected point without a timestamp places the marker at the left edge.
                    val markerTimestamp = number(
                        points[selected],
                        "timestamp"
                    ) ?: minT
                    val markerX = ((markerTimestamp - minT) / (maxT - minT)).toFloat() * chartWidth
                    drawLine(uiMuted, Offset(markerX, top), Offset(markerX, bottom), 1.dp.toPx())
                    // Fields with no value at the selected point get no dot.
                    fields.forEach { (field, color) ->
                        number(points[selected], field)?.let {
                            val y = bottom - (it / upper).coerceIn(0.0, 1.0).toFloat() * plotHeight
                            drawCircle(color, 4.dp.toPx(), Offset(markerX, y))
                        }
                    }
                }
            }
            if (selected in points.indices) {
                val point = points[selected]
                // Horizontal placement follows cursor.time rather than the selected point's
                // timestamp, and a missing time pins the tooltip at fraction 0.
                val markerFraction = (((cursor.time ?: minT) - minT) / (maxT - minT)).coerceIn(0.0, 1.0)
                val primaryValue = number(point, fields.first().first)
                // The fraction is measured from the top; with upper 100 and a value of 75 it is
                // 0.25, and a missing value centres the anchor vertically.
                val valueFraction = 1.0 - ((primaryValue ?: (upper / 2)) / upper).coerceIn(0.0, 1.0)
                // These are the box's full pixel bounds, without the canvas padding.
                val plotWidth = constraints.maxWidth
                val plotHeight = constraints.maxHeight
                // Starts at zero, so the first placement treats the tooltip as empty;
                // onSizeChanged then stores the real size and the offset is recomputed.
                var tooltipSize by remember { mutableStateOf(IntSize.Zero) }
                Column(
                    Modifier
                        .offset {
                            val gap = 9.dp.roundToPx()
                            val markerX = (plotWidth * markerFraction).toInt()
                            val markerY = (plotHeight * valueFraction).toInt()
                            // The tooltip prefers the right of the marker and flips left if it
                            // would overflow; for example, with plotWidth 400, markerX 380, gap 27
                            // and width 100, 407 + 100 exceeds 400, so x = 253.
                            val x = (markerX + gap)
                                .takeIf { it + tooltipSize.width <= plotWidth }
                                ?: (markerX - gap - tooltipSize.width)
                            // The tooltip sits above the marker, and the clamp below pushes it
                            // down when there is no room.
                            val y = markerY - gap - tooltipSize.height

                            // coerceAtLeast(0) keeps each clamp range valid even when the tooltip
                            // is larger than the box, pinning it to 0.
                            IntOffset(
                                x.coerceIn(0, (plotWidth - tooltipSize.width).coerceAtLeast(0)),
                                y.coerceIn(0, (plotHeight - tooltipSize.height).coerceAtLeast(0))
                            )
                        }
                        .onSizeChanged { tooltipSize = it }
                        .testTag("point-values")
                        .background(uiBg, RoundedCornerShape(9.dp))
                        .border(
                            1.dp,
                            uiLine,
                            RoundedCornerShape(9.dp)
                        )
                        .padding(
                            horizontal = 9.dp,
                            vertical = 5.dp
                        )
                ) {
                    // The header line shows the cursor's time, formatted by timestamp.
                    Text(
                        timestamp(cursor.time),
                        color = uiMuted,
                        fontSize = 10.sp
                    )
                    fields.forEach { (field, color) ->
                        number(
                            point,
                            field
                        ).let { value ->
                            val receive = field == "rxBytesPerSecond"
                            // The receive and transmit fields get down and up arrow prefixes;
                            // other fields get none.
                            val transmit = field == "txBytesPerSecond"
                            // The network metric passes the possibly null value to rate. Other
                            // metrics show one decimal as a percent in the default locale, so
                            // 42.345 becomes "42.3 %", and a missing value shows a dash.
                            Text(
                                "${if (receive) "↓ " else if (transmit) "↑ " else ""}${if (metric == "network") rate(value) else value?.let { String.format(Locale.getDefault(), "%.1f %%", it) } ?: "—"}",
                                color = color,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
