/*
 * Turns an index into a key by applying key to items at that index; a bad index throws.
 */
package net.solrevex.voice

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    public override fun invoke(it: Int): Any? {
      return key.invoke(items[it])
    }
}
