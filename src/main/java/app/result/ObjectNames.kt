package app.result

/** Names used in the toString of the result holders. */
internal object ObjectNames {
    /** The simple class name of [any], e.g. "ThrowableResult". */
    fun nameOf(any: Any): String = any::class.java.simpleName
}
