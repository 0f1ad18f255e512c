/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package dev.xray.manager

class InboundsContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType.invoke(items.get(index))
}
