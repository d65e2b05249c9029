package net.solrevex.voice

// Maps a list index to the content type of the item at that index.
class ItemContentType3(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException for an index outside items; a null result is passed through
     * unchanged.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
