package net.solrevex.voice

// Default content type: every item has none.
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        // Returning null for any item puts all items in one shared content type.
        return null
    }
}
