package com.melvenia.app.ui.channels

/** Callback constante sin estado: siempre devuelve null. */
object NoOpCallback : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
