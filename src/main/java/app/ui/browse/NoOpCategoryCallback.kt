package app.ui.browse

/** Tipo de contenido por defecto de cada categoría: siempre null. */
object NoOpCategoryCallback : (Any?) -> Any? {
    /**
     * Ignores the category passed in, so every item gets the same null type.
     */
    override fun invoke(category: Any?): Any? = null
}
