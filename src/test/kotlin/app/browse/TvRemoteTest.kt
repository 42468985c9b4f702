/*
 * Checks D-pad navigation as a television would report it: initial focus on login and home, moves
 * through the movie category list, grid, search box and top bar, and the initial focus in a movie
 * detail. Each press waits until the focused texts match, so key timing does not decide the
 * result.
 */
package app.browse

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.test.core.app.ApplicationProvider
import com.melvenia.app.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-television")
class TvRemoteTest {
    /**
     * The focused search box reports an empty text and its placeholder.
     */
    private val search = listOf("", "Buscar en este momento...")

    @Test
    fun dpadMovesFocusThroughHomeMoviesSearchBoxAndDetail() {
        // UI mode television, as a TV reports it (isTelevisionDevice asks the UiModeManager).
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val app = AppDriver()
        app.waitFor("Ingresar").until("the initial focus on the user field") { "Usuario" in app.focused() }
        // focoInicial asks for the focus again until it has held for three checks 120 ms apart: keys wait for that.
        app.login().until("the initial focus on Canales") { app.focused() == listOf("Canales") }.run(800)
        // The failure message carries the current focus, so a stuck move shows where focus went
        // instead.
        fun press(code: Int, expected: List<String>) =
            app.key(code).until("focus on $expected (it is on ${app.focused()})") { app.focused() == expected }

        press(KEYCODE_DPAD_RIGHT, listOf("Películas"))
        app.key(KEYCODE_DPAD_CENTER).waitFor("El Rescate")
        press(KEYCODE_DPAD_DOWN, listOf("Volver"))
        // A focused category reports its name and its count.
        press(KEYCODE_DPAD_DOWN, listOf("Todas", "4"))
        press(KEYCODE_DPAD_DOWN, listOf("Accion", "2"))
        // From the category list into the grid and back (to the category level with the card).
        press(KEYCODE_DPAD_RIGHT, listOf("Pelicula Adulta"))
        press(KEYCODE_DPAD_LEFT, listOf("Adult 18+", "1"))
        press(KEYCODE_DPAD_RIGHT, listOf("Pelicula Adulta"))
        press(KEYCODE_DPAD_RIGHT, listOf("Persecucion Final"))
        // Into the search box and out of it at its edges: up to the top bar; in from the list, it keeps
        // the focus at its right edge (the arrow is consumed), and down leads to the grid.
        press(KEYCODE_DPAD_UP, search)
        press(KEYCODE_DPAD_UP, listOf("Volver"))
        press(KEYCODE_DPAD_DOWN, listOf("Todas", "4"))
        press(KEYCODE_DPAD_RIGHT, search)
        press(KEYCODE_DPAD_RIGHT, search)
        press(KEYCODE_DPAD_DOWN, listOf("Risas en Casa"))
        // The detail opens with the focus on Reproducir.
        app.key(KEYCODE_DPAD_CENTER).waitFor("Reproducir")
        app.until("the initial focus on Reproducir") { app.focused() == listOf("Reproducir") }.run(800)
        press(KEYCODE_DPAD_LEFT, listOf("Favorito"))
        // The second text on screen must still be the movie's title after the move to Favorito.
        assertEquals("Risas en Casa", app.texts()[1])
    }
}
