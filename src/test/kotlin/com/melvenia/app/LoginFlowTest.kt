/*
 * Drives the login and start-up flows through AppDriver against the StandIn server. Results are
 * checked on screen and in what the app stores: saved accounts in PreferencesManager, the session
 * in AppRepository and catalogue files under catalogos. Requests the server logged show whether
 * the catalogue came from the network; catalogRequests counts six for a full load of the sample
 * data. restart keeps files and preferences, so later steps build on the state the previous launch
 * left.
 */
package com.melvenia.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.preferences.PreferencesManager
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** shared/JOBS.md items 1–6: from the login screen to home, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val emptyCatalog = File("src/test/resources/empty-catalog.json").absolutePath
    /**
     * Filters by substring, so any logged request whose query holds action=get_ counts.
     */
    private fun catalogRequests() = StandIn.requests.filter { "action=get_" in it }

    @Test
    fun loginShowsEachMessageThenSavesTheAccountAndLoadsTheCatalog() {
        val app = AppDriver().waitFor("Ingresar")
        app.tap("Ingresar").waitFor("Ingresa usuario y contraseña")
        app.type("Usuario", "demo").type("Contraseña", "mal").tap("Ingresar").waitFor("Usuario o contraseña incorrectos")
        // Only the password is retyped; SetText replaces that field's text, while Usuario still
        // holds demo.
        app.type("Contraseña", "demo1234").tap("Ingresar").waitFor("Canales", 60)
        val prefs = PreferencesManager(context)
        // single() requires exactly one saved account; zero or several fail here.
        val saved = runBlocking { prefs.savedUsersFlow.first() }.single()
        // The saved account is tied to the StandIn URL it logged in against.
        assertEquals("demo" to StandIn.url, saved.username to saved.url)
        assertEquals("demo", runBlocking { prefs.lastUsernameFlow.first() })
        // Six catalogue requests and five live streams are what sample-data.json yields.
        assertEquals(6, catalogRequests().size)
        assertEquals(5, AppRepository.liveStreams.size)
    }

    @Test
    fun withNoServerReachableLoginSaysItCouldNotConnect() {
        val app = AppDriver().waitFor("Ingresar")
        // Stopped once the login screen shows, so only the login request meets the closed port.
        StandIn.stop()
        app.type("Usuario", "demo").type("Contraseña", "demo1234").tap("Ingresar").waitFor("No se pudo conectar")
        assertFalse(AppRepository.haySesion())
    }

    @Test
    fun savedAccountsLogInWithOneTapAndAreDeleted() {
        val app = AppDriver().login()
        app.tap("Cerrar sesión").waitFor("Cuentas guardadas")
        app.tap("demo").waitFor("Canales", 60)
        // The short run gives the deletion time to reach the list before the screen is checked.
        app.tap("Cerrar sesión").waitFor("Cuentas guardadas").tap("Eliminar").run(500)
        assertFalse(app.has("Cuentas guardadas"))
        assertTrue(runBlocking { PreferencesManager(context).savedUsersFlow.first() }.isEmpty())
    }

    @Test
    fun theNextStartRestoresTheSessionAndALoadErrorOffersRetry() {
        // restart keeps the saved session, so the next launch goes straight to Canales. The logged
        // request shows it signed in again with the stored credentials.
        var app = AppDriver().login().restart()
        app.waitFor("Canales", 60)
        assertFalse(app.has("Ingresar"))
        assertTrue(StandIn.requests.any { it.startsWith("GET /player_api.php?username=demo&password=demo1234") })

        // With no cache and no content from the server the splash shows the error and Reintentar.
        File(context.filesDir, "catalogos").deleteRecursively()
        // With the catalogue files gone and empty-catalog.json served, the splash has nothing to
        // load from either the cache or the network.
        StandIn.start(emptyCatalog)
        app = app.restart().waitFor("Reintentar", 60)
        assertTrue(app.has("No se pudo conectar al servidor"))
        // Reintentar leads back to the login screen.
        app.tap("Reintentar").waitFor("Ingresar")
    }

    @Test
    fun aFreshCacheSkipsTheNetworkAndAnOlderOneIsUsedWhenTheServerGivesNothing() {
        var app = AppDriver().login().restart().waitFor("Canales", 60)
        // A cache written moments ago is still fresh, so the restart makes no catalogue request at
        // all.
        assertEquals(emptyList<String>(), catalogRequests())

        // 2 × 24 × 3600 × 1000 ms is two days. Moving the files' times that far back makes the
        // cache count as old, so the next restart asks the server again.
        val old = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L
        File(context.filesDir, "catalogos").listFiles()!!.forEach { it.setLastModified(old) }
        StandIn.start(emptyCatalog)
        app = app.restart().waitFor("Canales", 60)
        // All six requests are made, but the server's empty answers leave the counts from the old
        // cache: 5 live streams and 3 series.
        assertEquals(6, catalogRequests().size)
        assertEquals(5, AppRepository.liveStreams.size)
        assertEquals(3, AppRepository.seriesList.size)
    }

    /**
     * The qualifier runs this test on a 1280×720 dp screen.
     */
    @Test
    @Config(qualifiers = "w1280dp-h720dp")
    fun homeOpensEachSectionAndLogoutEndsTheSession() {
        val app = AppDriver().login()
        app.tap("Canales").waitFor("Canal Noticias 24").back().waitFor("Cerrar sesión")
        app.tap("Películas").waitFor("Buscar")
        // Películas replaces home, so home's logout button is no longer shown.
        assertFalse(app.has("Cerrar sesión"))
        app.back().waitFor("Cerrar sesión")
        app.tap("Series").waitFor("La Casa del Lago").back().waitFor("Cerrar sesión")
        app.tap("Ajustes").waitFor("BUSCAR ACTUALIZACIONES").back().waitFor("Cerrar sesión")
        app.tap("Cerrar sesión").waitFor("Ingresar")
        assertFalse(AppRepository.haySesion())
        // After logout, a restart comes back to the login screen. The extra second gives any
        // session restore time to run before the session is checked.
        app.restart().waitFor("Ingresar").run(1000)
        assertFalse(AppRepository.haySesion())
    }
}
