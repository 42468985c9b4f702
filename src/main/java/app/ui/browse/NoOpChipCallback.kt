package app.ui.browse

/** Tipo de contenido por defecto de cada chip: siempre null. */
object NoOpChipCallback : (Any?) -> Any? {
    /**
     * Ignores the chip value, so every chip gets the same null type.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
