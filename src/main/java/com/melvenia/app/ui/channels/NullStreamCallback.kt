package com.melvenia.app.ui.channels

import com.melvenia.app.data.model.LiveStream

/** Callback constante sin estado: siempre devuelve null. */
object NullStreamCallback : (LiveStream) -> LiveStream? {
    /**
     * The stream is ignored, so every position maps to null.
     */
    override fun invoke(stream: LiveStream): LiveStream? = null
}
