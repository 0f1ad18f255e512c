/*
 * Orders files newest first; missing files report time 0, sorting last.
 */
package dev.xray.manager

import java.io.File

internal class NewestFirstFileComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(b.lastModified(), a.lastModified())
}
