/*
 * Drives the Settings screen through setting, checking, changing and clearing the PIN, using the
 * pin helper. Between the steps it visits Channels, Movies and Series to check which adult items
 * are shown. A restart and a switch to another user check that the setting is kept for each user.
 */
package app.settings

import com.melvenia.app.AppDriver
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Job 12: the parental PIN, kept per user, and the adult categories it hides. A tall screen, so the
 * lazy lists compose every category and item (an absent one is hidden, not off-screen).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class ParentalControlTest {
    private fun AppDriver.pin(pin: String, confirm: String? = null): AppDriver {
        // Without confirm only "PIN actual" is filled, to check the current PIN; with it, the new
        // PIN and its confirmation are filled. Both end by tapping Confirmar.
        if (confirm == null) type("PIN actual", pin) else type("Nuevo PIN", pin).type("Confirmar PIN", confirm)
        return tap("Confirmar")
    }

    @Test
    fun pinTurnsItOnAndOffPerUserAndHidesAdultCategories() {
        var app = AppDriver().login().tap("Ajustes").waitFor("Desactivado")
        app.toggle().waitFor("Configurar PIN parental")
        // Three digits, a mismatch and a non-digit are each rejected before 1234 is accepted.
        app.pin("123", "123").waitFor("El PIN debe tener 4 dígitos")
        app.pin("1234", "1243").waitFor("Los PINs no coinciden")
        app.pin("12a4", "12a4").waitFor("El PIN debe tener 4 dígitos")
        app.pin("1234", "1234").waitFor("Activado — oculta contenido adulto")
        assertFalse(app.has("Configurar PIN parental"))

        app.back().tap("Canales").waitFor("Deportes HD")
        // The visible texts are printed on failure, showing what was listed instead.
        assertFalse(app.texts().toString(), app.has("Adultos XXX") || app.has("Noche Adultos"))
        app.back().tap("Películas").waitFor("El Rescate")
        assertFalse(app.texts().toString(), app.has("Adult 18+") || app.has("Pelicula Adulta"))
        app.back().tap("Series").waitFor("La Casa del Lago")
        assertFalse(app.texts().toString(), app.has("Hentai") || app.has("Serie Adulta"))

        // Kept across a restart for this user; another user has his own (off).
        app = app.restart().waitFor("Ajustes", 60).tap("Ajustes").waitFor("Activado — oculta contenido adulto")
        // The user ana sees the setting off, and the first user sees it still on after logging in
        // again.
        app.back().tap("Cerrar sesión").login("ana", "clave99").tap("Ajustes").waitFor("Desactivado")
        app.back().tap("Cerrar sesión").login().tap("Ajustes").waitFor("Activado — oculta contenido adulto")

        // Changing the PIN asks for the current one first.
        app.tap("CAMBIAR PIN").waitFor("Verificar PIN")
        // A wrong current PIN is refused before the change is allowed.
        app.pin("9999").waitFor("PIN incorrecto")
        app.pin("1234").waitFor("Configurar PIN parental")
        // The PIN is now 5678, so 1234 is refused when turning the setting off.
        app.pin("5678", "5678")
        assertFalse(app.texts().toString(), app.has("Configurar PIN parental"))

        // Turning it off asks for the (new) PIN.
        app.toggle().waitFor("Verificar PIN")
        app.pin("1234").waitFor("PIN incorrecto")
        app.pin("5678").waitFor("Desactivado")
        // A channel was played before, so the list may open on Recientes: Todos shows every channel.
        app.back().tap("Canales").waitFor("Adultos XXX")
        app.tap("Todos", app.texts().count { it == "Todos" } - 1).waitFor("Noche Adultos")
        assertTrue(app.texts().toString(), app.has("Adultos XXX"))
        app.back().tap("Películas").waitFor("Pelicula Adulta")
        assertTrue(app.texts().toString(), app.has("Adult 18+"))
        app.back().tap("Series").waitFor("Serie Adulta")
        assertTrue(app.texts().toString(), app.has("Hentai"))
    }
}
