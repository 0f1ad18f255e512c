/*
 * Fraction of quota used, clamped to 0–1, so 150/100 gives 1.
 */
package dev.xray.manager

internal class UsageFraction(
    private val used: Double?,
    private val quota: Double
) : () -> Float {

    override fun invoke(): Float = (used!! / quota).toFloat().coerceIn(0f, 1f)
}
