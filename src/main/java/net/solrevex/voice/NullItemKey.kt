/*
 * Key function that ignores its argument and always returns null.
 */
package net.solrevex.voice

class NullItemKey : (Any?) -> Any? {
    public override fun invoke(it: Any?): Any? {
        return null
    }
}
