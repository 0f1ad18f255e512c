/*
 * A content-type function that returns null for every item, whatever its value.
 */
package dev.xray.manager

object InboundsNullContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
