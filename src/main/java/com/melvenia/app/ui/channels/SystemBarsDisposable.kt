package com.melvenia.app.ui.channels

import android.app.Activity
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/* Vuelve a mostrar las barras del sistema al salir de la composición. */
class SystemBarsDisposable(
    private val activity: Activity?,
    private val view: View
) : DisposableEffectResult {
    override fun dispose() {
        // With a null activity or window, dispose does nothing and the bars keep their current
        // state.
        val win = activity?.window ?: return
        WindowInsetsControllerCompat(win, view).show(
            WindowInsetsCompat.Type.systemBars()
        )
    }
}
