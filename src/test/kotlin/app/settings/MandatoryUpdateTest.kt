/*
 * The first half runs against StandIn with update-mandatory.json. It waits for the blocking
 * screen, checks that the login is hidden and collects the SettingsViewModel state while the
 * download runs, until it reports completion. The second half stops StandIn and restarts the app,
 * so the screen can come only from the cached check, and checks that it still blocks after 3 s.
 */
package app.settings

import androidx.lifecycle.ViewModelProvider
import com.melvenia.app.AppDriver
import com.melvenia.app.StandIn
import com.melvenia.app.data.AppSettings
import com.melvenia.app.ui.settings.SettingsViewModel
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 14: the start-up check (network, then its cache) and the blocking mandatory update screen. */
@RunWith(RobolectricTestRunner::class)
class MandatoryUpdateTest {
    @Test
    fun minimumAboveTheInstalledVersionBlocksEveryRouteUntilUpdated() {
        // The stand-in publishes 1.0.90 with minimum 1.0.89; this is 1.0.87.
        val app = AppDriver(data = data("update-mandatory.json"))
        app.waitFor("Actualización obligatoria").waitFor("Descargar e instalar v1.0.90")
        // No login is offered while the update screen blocks.
        assertFalse(app.has("Ingresar"))

        // The screen's model (the activity's) reports the download's progress; the stand-in sends the APK in
        // pieces some time apart (update-mandatory.json), as a slow network would, so a value between 0 and 1 shows.
        val progress = CopyOnWriteArrayList<Float>()
        // Collection runs on Dispatchers.Default while tap and waitFor drive the app.
        val watch = CoroutineScope(Dispatchers.Default)
        // The activity is the owner, so this is the same model instance the screen uses.
        val model = ViewModelProvider(app.activity)[SettingsViewModel::class.java]
        // Only values seen while isDownloading is true are kept.
        watch.launch { model.state.collect { if (it.isDownloading) progress.add(it.downloadProgress) } }
        app.tap("Descargar e instalar v1.0.90").waitFor("Descarga completa. Instalando...")
        // Cancelling stops the collection; the values already gathered stay in progress.
        watch.cancel()
        // The gathered values are printed on failure; a value strictly between 0 and 1 proves that
        // partial progress was reported.
        assertTrue(progress.toString(), progress.any { it > 0f && it < 1f })
        installerStarted("1.0.90", 300000)

        // Next start, with the stand-in down: the cached check turns the notice and the blocking
        // screen on again, and the download can still be started from it.
        StandIn.stop()
        val next = app.restart().waitFor("Actualización obligatoria").waitFor("Descargar e instalar v1.0.90")
        assertTrue(AppSettings.updateAvailable)
        // Three more seconds show that the screen stays and does not give way to the login.
        next.run(3000)
        assertTrue(next.has("Actualización obligatoria"))
        assertFalse(next.has("Ingresar"))
    }
}
