/*
 * Sorts version strings newest first by comparing their CoreVersion.parse results.
 */
package dev.xray.manager

internal class VersionDescendingComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(CoreVersion.parse(b), CoreVersion.parse(a))
}
