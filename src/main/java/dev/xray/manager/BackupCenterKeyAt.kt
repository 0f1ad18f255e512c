/*
 * Turns a per-item key function into a key lookup by list index over items.
 */
package dev.xray.manager

internal class BackupCenterKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
