package app.ui.browse

/** Tipo de contenido por defecto de cada categoría: siempre null. */
object NoOpCategoryCallback : Function1<Any?, Any?> {
    /**
     * Ignores the category passed in, so every item gets the same null type.
     */
    override fun invoke(p: Any?): Any? = null
}
