package com.melvenia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.p2p.P2PManager
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings
import java.io.File
import kotlinx.coroutines.runBlocking
import settings.PrefsStore
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives MainActivity as the Android host and a person would: the main looper runs while real time
 * passes (network, timers), the screen is read from Compose's semantics, and taps and typing go
 * through the semantics actions that accessibility services use. A new driver is a new process of
 * the app: with [fresh] its stored data is gone too, and [data] is the stand-in server's data file
 * (null leaves the server as it is).
 */
class AppDriver(fresh: Boolean = true, data: String? = "sample-data.json") {
    init {
        data?.let { StandIn.start(it) }
        // The app's singletons outlive a Robolectric test: a new process starts with none of them.
        P2PManager.shutdown()
        AppRepository.clearSession()
        AppSettings.actualizacionObligatoria = false
        AppSettings.updateAvailable = false
        AppSettings.parentalEnabled = false
        AppSettings.parentalPin = ""
        AppSettings.playerRendererChannels = AppSettings.RENDERER_DEFAULT
        AppSettings.playerRendererMovies = AppSettings.RENDERER_DEFAULT
        AppSettings.playerRendererSeries = AppSettings.RENDERER_DEFAULT
        if (fresh) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            runBlocking { PrefsStore.getDataStore2(context).edit { it.clear() } }
            context.filesDir.deleteRecursively()
            context.cacheDir.deleteRecursively()
        }
    }

    var controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    private fun root(): SemanticsNode {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
    }

    private fun all(n: SemanticsNode = root()): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun ownTexts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    fun texts(): List<String> = all().flatMap { ownTexts(it) }

    fun has(text: String): Boolean = texts().any { it.contains(text) }

    /** Runs the app for [ms] of real time. */
    fun run(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** Runs the app until [text] shows, failing after [seconds]. */
    fun waitFor(text: String, seconds: Int = 30): AppDriver {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!has(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" not shown; the screen shows ${texts()}" }
            run(100)
        }
        return this
    }

    private fun find(text: String): SemanticsNode =
        all().firstOrNull { n -> ownTexts(n).any { it == text } }
            ?: all().firstOrNull { n -> ownTexts(n).any { it.contains(text) } }
            ?: error("no \"$text\" on screen: ${texts()}")

    /** Taps the element that shows [text] (or the nearest tappable element around it). */
    fun tap(text: String): AppDriver {
        var n: SemanticsNode? = find(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "\"$text\" can't be tapped" }.config[SemanticsActions.OnClick].action!!.invoke()
        run()
        return this
    }

    /** Types [value] into the text field labelled or showing [label]. */
    fun type(label: String, value: String): AppDriver {
        val field = all().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            .firstOrNull { f -> all(f).any { n -> ownTexts(n).any { it.contains(label) } } }
            ?: error("no field \"$label\": ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        run()
        return this
    }

    fun back(): AppDriver {
        activity.onBackPressedDispatcher.onBackPressed()
        run()
        return this
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun close() {
        controller.pause().stop().destroy()
    }

    /** Ends the app as the system does with its process, keeping its files, then starts it again. */
    fun restart(): AppDriver {
        close()
        return AppDriver(fresh = false, data = null)
    }

    /** Logs in from the login screen and waits for home. */
    fun login(user: String = "demo", pass: String = "demo1234"): AppDriver =
        waitFor("Ingresar").type("Usuario", user).type("Contraseña", pass).tap("Ingresar").waitFor("Canales", 60)
}
