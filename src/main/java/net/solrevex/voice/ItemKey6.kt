package net.solrevex.voice

// Maps a list index to the key of the item at that index.
class ItemKey6(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; the key lambda sees the item,
     * not the index.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
