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
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives MainActivity as the Android host and a person would: the main looper runs while real time
 * passes (network, timers), the screen is read from Compose's semantics, and taps and typing go
 * through the semantics actions that accessibility services use.
 */
class AppDriver {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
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

    fun close() = controller.pause().stop().destroy()
}
