package net.solrevex.voice

// Content type for snippet list items: none.
internal object SnippetItemKey : (Any) -> Any? {
    /**
     * Returns null for every item, so this value never tells items apart.
     */
    override fun invoke(item: Any): Nothing? = null
}
