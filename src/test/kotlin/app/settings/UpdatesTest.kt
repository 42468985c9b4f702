/*
 * Checks the update flow in Ajustes end to end. AppDriver taps the screen while StandIn serves one
 * data file after another. The assertions read three things the app leaves behind: the requests
 * StandIn logged, the lines under the UpdateManager log tag, and the installer activity
 * Robolectric recorded. The helper data turns a resource name into the absolute path StandIn.start
 * takes. The helper installerStarted pops the next started activity, so each call consumes one
 * install. The first test keeps one app across several server states, so each step depends on what
 * the one before it left, such as the APK in the cache folder.
 */
package app.settings

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.melvenia.app.AppDriver
import com.melvenia.app.StandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** A data file of src/test/resources for the stand-in server. */
internal fun data(name: String): String = File("src/test/resources/$name").absolutePath

/**
 * The installer the app started last: an ACTION_VIEW of the APK through the FileProvider, whose
 * content URI names the APK written whole in the cache folder.
 */
internal fun installerStarted(version: String, size: Int) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // nextStartedActivity removes the intent it returns, so each install can be checked only once;
    // a second call with no new start fails here.
    val intent = checkNotNull(shadowOf(app).nextStartedActivity) { "no activity started" }
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("application/vnd.android.package-archive", intent.type)
    // The URI is built from the version alone: 1.0.90 gives mastv_update_1.0.90.apk under the
    // provider's cache root. A different authority or file name fails this check.
    assertEquals(Uri.parse("content://com.melvenia.app.provider/cache/mastv_update_$version.apk"), intent.data)
    // The installer reads the APK through a content URI, so the intent must carry the read grant.
    // The bit test is non-zero whenever that flag is set, whatever other flags the app adds.
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // The provider's "cache" root is the cache folder (xml/file_paths.xml).
    assertEquals(size.toLong(), File(app.cacheDir, "mastv_update_$version.apk").length())
}

/** Job 13: checking for updates (each outcome), downloading with progress, reuse, installer. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * Messages logged under the UpdateManager tag since the last ShadowLog.clear, in order. They
     * are matched by prefix, so the text after each prefix may change freely.
     */
    private fun logs() = ShadowLog.getLogsForTag("UpdateManager").map { it.msg }

    /**
     * One app runs the whole sequence: check, download, reuse of the cached APK, then checks
     * against three other server states. The order matters because the reuse step needs the APK
     * written by the first download.
     */
    @Test
    fun checkDownloadReuseAndInstallWithEveryOutcome() {
        // Sample data: the panel publishes 1.0.90, above the installed 1.0.87.
        val app = AppDriver().login().tap("Ajustes").waitFor("Actualizaciones")
        // Cleared after login so that the assertions below see only the requests made by the
        // update check.
        StandIn.requests.clear()
        app.tap("BUSCAR ACTUALIZACIONES").waitFor("BUSCAR ACTUALIZACIONES").waitFor("Nueva versión disponible: v1.0.90")
        // Passing the whole request list as the message shows what was actually asked when the
        // check fails.
        assertTrue(StandIn.requests.toString(), StandIn.requests.any { it.startsWith("GET /panel/version") })
        assertTrue(StandIn.requests.toString(), StandIn.requests.any { it.startsWith("GET /updates/version.json") })
        // 8192 is the APK size the sample data serves. installerStarted compares it with the file
        // length in the cache folder, so a partial write fails.
        app.tap("DESCARGAR E INSTALAR v1.0.90").waitFor("Descarga completa. Instalando...")
        installerStarted("1.0.90", 8192)
        assertTrue(StandIn.requests.toString(), StandIn.requests.any { it.startsWith("GET /panel/descargar") })

        // Back in Ajustes the APK already downloaded is kept: only a HEAD asks its size.
        app.back().tap("Ajustes")
        // Cleared so that the GET from the first download cannot wrongly satisfy the none-check
        // below.
        StandIn.requests.clear()
        app.tap("DESCARGAR E INSTALAR v1.0.90").waitFor("Descarga completa. Instalando...")
        installerStarted("1.0.90", 8192)
        assertTrue(StandIn.requests.toString(), StandIn.requests.any { it.startsWith("HEAD /panel/descargar") })
        // A second fetch of the file would show up here as a GET; its absence is what proves the
        // APK was reused.
        assertTrue(StandIn.requests.toString(), StandIn.requests.none { it.startsWith("GET /panel/descargar") })

        // update-current.json publishes the installed version, so the check ends with the
        // up-to-date message naming 1.0.87.
        StandIn.start(data("update-current.json"))
        app.tap("BUSCAR ACTUALIZACIONES").waitFor("Ya tienes la última versión (1.0.87)")

        // Nothing published anywhere: the panel, version.json, GitHub's API and its releases page are asked in turn.
        StandIn.start(data("update-none.json"))
        app.tap("BUSCAR ACTUALIZACIONES").waitFor("No hay ninguna versión publicada para descargar.")
        // The logs are read once the message shows, after all four sources have been tried. The
        // log was not cleared first, so earlier lines may also be present; only these four
        // prefixes are checked.
        val sinPublicacion = logs()
        assertTrue(sinPublicacion.toString(), sinPublicacion.any { it.startsWith("El panel no trae versión") })
        assertTrue(sinPublicacion.toString(), sinPublicacion.any { it.startsWith("El version.json del servidor no trae") })
        assertTrue(sinPublicacion.toString(), sinPublicacion.any { it.startsWith("La API no trae versión") })
        assertTrue(sinPublicacion.toString(), sinPublicacion.any { it.startsWith("La página de publicaciones no redirigió") })

        // The stand-in down: every source fails.
        StandIn.stop()
        // Cleared so that the four failure lines below come from this check alone, not from the
        // earlier no-publication run.
        ShadowLog.clear()
        app.tap("BUSCAR ACTUALIZACIONES").waitFor("BUSCAR ACTUALIZACIONES").waitFor("No se pudo comprobar. Revisa tu conexión")
        val caido = logs()
        assertTrue(caido.toString(), caido.any { it.startsWith("No se pudo consultar el panel") })
        assertTrue(caido.toString(), caido.any { it.startsWith("No se pudo consultar el servidor propio") })
        assertTrue(caido.toString(), caido.any { it.startsWith("No se pudo consultar la API") })
        assertTrue(caido.toString(), caido.any { it.startsWith("No se pudo consultar la página de publicaciones") })
    }

    /**
     * Each StandIn.start swaps the data file, so the same app sees three GitHub states in turn.
     * Requests are not cleared between the states, so the request assertions match any earlier
     * line too.
     */
    @Test
    fun githubApiAndReleasesPageWhenTheOwnServerPublishesNothing() {
        val app = AppDriver().login().tap("Ajustes").waitFor("Actualizaciones")
        // A release on the API: its version, and its APK asset downloaded and installed.
        StandIn.start(data("update-github-release.json"))
        // update-github-release.json has no version from the app's own server, so v1.0.95 can only
        // come from the API's release.
        app.tap("BUSCAR ACTUALIZACIONES").waitFor("Nueva versión disponible: v1.0.95")
        app.tap("DESCARGAR E INSTALAR v1.0.95").waitFor("Descarga completa. Instalando...")
        // 6000 is the size of the release asset; the whole asset must reach the cache folder.
        installerStarted("1.0.95", 6000)
        // The asset is fetched through the server's /github/web/ path, ending with the version
        // folder and the APK name, /1.0.95/app-1.0.95.apk.
        assertTrue(StandIn.requests.toString(), StandIn.requests.any { it.startsWith("GET /github/web/") && it.endsWith("/1.0.95/app-1.0.95.apk") })

        // The API rate-limited, and no version on the releases page.
        StandIn.start(data("update-github-limited.json"))
        // The rate-limit message shows when the API refuses and the releases page yields no
        // version either.
        app.tap("BUSCAR ACTUALIZACIONES").waitFor("GitHub está limitando las consultas")

        // The API failing otherwise: the releases page redirects to a tag whose APK is where the app looks.
        StandIn.start(data("update-github-web.json"))
        // The version comes from the tag the releases page redirects to.
        app.tap("BUSCAR ACTUALIZACIONES").waitFor("Nueva versión disponible: v1.0.96")
        // A HEAD under /releases/download/1.0.96/ shows the app looked for the APK at the path
        // built from that tag.
        assertTrue(StandIn.requests.toString(), StandIn.requests.any { it.startsWith("HEAD /github/web/") && it.contains("/releases/download/1.0.96/") })
    }
}
