package app.movies.ui

// Default content type for list items: always none.
object NoOpCategoryHandler : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item shares one content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
