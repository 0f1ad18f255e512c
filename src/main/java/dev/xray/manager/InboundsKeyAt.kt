/*
 * Turns a per-item key function into a key lookup by index.
 */
package dev.xray.manager

class InboundsKeyAt(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
