/*
 * A key or content-type function that returns null for every item.
 */
package dev.xray.manager

internal object BackupCenterNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
