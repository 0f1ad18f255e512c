/*
 * Clock function returning SystemClock milliseconds since boot, including time asleep.
 */
package dev.xray.manager

import android.os.SystemClock

internal object ElapsedRealtime : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
