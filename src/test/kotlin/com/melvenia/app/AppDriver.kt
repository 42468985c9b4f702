/*
 * Runs MainActivity under Robolectric and acts on it through Compose semantics. Construction first
 * resets the process-wide state a previous test left: Compose's dispatcher, app singletons,
 * FileProvider's cache and, when fresh, stored data. Only then is the activity built, which is why
 * the init block comes before the controller field. Reading goes from roots to all to ownTexts,
 * and from there to texts, has and find. Every action invokes a semantics or view call, then calls
 * run, which pumps the main looper through idle and lays Compose out. Actions return the driver so
 * calls chain, and waitFor polls run until a text appears.
 */
package com.melvenia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.p2p.P2PManager
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings
import java.io.File
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import settings.PrefsStore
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
    /**
     * Kotlin runs initialisers in declaration order, so this block runs before controller below:
     * the reset happens before MainActivity is created.
     */
    init {
        // Done first so that whatever the new activity posts to Compose's dispatcher actually
        // runs.
        unstickComposeDispatcher()
        // StandIn.start returns at once when the server already runs with the same file, so tests
        // keep one server process across drivers.
        data?.let { StandIn.start(it) }
        // Cleared after start so that requests logged by a previous test do not count for this
        // one.
        StandIn.requests.clear()
        // The app's singletons outlive a Robolectric test: a new process starts with none of them.
        P2PManager.shutdown()
        AppRepository.clearSession()
        AppSettings.actualizacionObligatoria = false
        AppSettings.updateAvailable = false
        AppSettings.latestVersionAvailable = ""
        AppSettings.updateDownloadUrl = ""
        AppSettings.parentalEnabled = false
        AppSettings.parentalPin = ""
        AppSettings.playerRendererChannels = AppSettings.RENDERER_DEFAULT
        AppSettings.playerRendererMovies = AppSettings.RENDERER_DEFAULT
        AppSettings.playerRendererSeries = AppSettings.RENDERER_DEFAULT
        // FileProvider keeps the folders of the first app it served, which were another test's.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // fresh wipes DataStore preferences, the catalogos folder and the cache folder. restart
        // passes false, so the saved login, catalogue files and downloaded APKs survive, as files
        // do when a process is killed.
        if (fresh) {
            val context = ApplicationProvider.getApplicationContext<Context>()
            // runBlocking waits for the DataStore edit to finish, so MainActivity cannot read the
            // old values.
            runBlocking { PrefsStore.getDataStore(context).edit { it.clear() } }
            File(context.filesDir, "catalogos").deleteRecursively()
            context.cacheDir.deleteRecursively()
        }
    }

    /**
     * Robolectric empties the main looper between tests. When it drops the message that Compose's
     * main-thread dispatcher had posted, that dispatcher keeps waiting for it and never runs
     * anything again (the next test's screen freezes), so its flags are cleared and it is posted anew.
     */
    private fun unstickComposeDispatcher() {
        // CurrentThread is a coroutine context. Folding over its elements picks out the dispatcher
        // itself, and the function returns early when there is none.
        val dispatcher = AndroidUiDispatcher.CurrentThread.fold(null as AndroidUiDispatcher?) { found, element ->
            element as? AndroidUiDispatcher ?: found
        } ?: return
        // Both flags mark a message as already posted. Left true, the dispatcher would never post
        // again.
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        // Dispatching an empty Runnable makes the dispatcher post a fresh message, so its queue
        // starts running again.
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /**
     * setup() takes the activity through create, start, resume and visible. restart makes a new
     * driver, and with it a new controller.
     */
    var controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    /** The semantics roots of the activity's window and of the dialogs it shows (each has its own window). */
    private fun roots(): List<SemanticsNode> {
        // A depth-first search for the first view that is a Compose owner. The decor view itself
        // is not one, so its children are walked.
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Unwraps ContextWrappers until it reaches an Activity or a non-wrapper, so a dialog's
        // themed context leads back to the activity that opened it.
        fun owner(c: Context): Context = (c as? ContextWrapper)?.takeIf { c !is Activity }?.let { owner(it.baseContext) } ?: c
        // WindowManagerGlobal is hidden API and is reached by reflection. Its mViews list holds
        // the root view of every window added in the process.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val windows = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        // Other windows whose context leads back to this activity are its dialogs. Windows of any
        // other activity, such as one from an earlier driver, are left out.
        val dialogs = windows.filter { it !== activity.window.decorView && owner(it.context) === activity }
        // Unmerged roots keep every node separate, so a button's label is its own node; tap then
        // walks up from it to the clickable parent.
        return (listOf(activity.window.decorView) + dialogs).mapNotNull { find(it)?.semanticsOwner?.unmergedRootSemanticsNode }
    }

    private fun all(): List<SemanticsNode> = roots().flatMap { all(it) }

    /**
     * Pre-order: a node comes before its children, so when nested nodes show the same text, find
     * sees the outer one first.
     */
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /**
     * A node's texts are its Text list, the editable text of a field and its content descriptions,
     * all compared as plain strings.
     */
    private fun ownTexts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    fun texts(): List<String> = all().flatMap { ownTexts(it) }

    /**
     * A substring match: has("Canales") is also true for any longer text that contains it.
     */
    fun has(text: String): Boolean = texts().any { it.contains(text) }

    /** Runs the app for [ms] of real time. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun run(ms: Long = 300) {
        // Measured against the wall clock, not the looper clock, because idle moves the looper
        // clock on its own.
        val end = System.currentTimeMillis() + ms
        do {
            // Each pass moves the looper clock by at least 20 ms while only about 10 ms of real
            // sleep passes, so the app's timers run ahead of real time.
            idle(20)
            // Robolectric draws no frames, and Compose lays its nodes out while drawing: do it as a frame would.
            views(View::class.java).forEach { (it as? ViewRootForTest)?.measureAndLayoutForTest() }
            // The sleep lets background threads, such as network calls and the StandIn server,
            // make progress between passes.
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * Robolectric's idleFor(ms), bounded: the main looper's tasks due now and in the next [ms] of its clock run
     * in their order, the clock moving to each, then to the end of the [ms]. An endless animation (a spinning
     * progress indicator) asks for a frame after each frame, and a running choreographer moves the clock a frame
     * on and makes that frame due at each ask, so the looper may never run out of due work (idleFor then never
     * returns): after a second of real time this returns all the same, and the next call goes on from there.
     */
    private fun idle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val until = SystemClock.uptimeMillis() + ms
        val stop = System.currentTimeMillis() + 1000
        while (System.currentTimeMillis() < stop) {
            // The code treats 0 as no scheduled task at all.
            val next = looper.nextScheduledTaskTime.toMillis()
            // Stops only when nothing is due now and the next task, if any, falls after until.
            // With until at 1020, a task at 1015 still runs here, while one at 1030 waits for a
            // later call.
            if (looper.isIdle && (next == 0L || next > until)) break
            looper.runOneTask()
        }
        // Each call moves the clock at least to until, even when few tasks or none ran.
        if (SystemClock.uptimeMillis() < until) SystemClock.setCurrentTimeMillis(until)
    }

    /** Runs the app until [text] shows, failing after [seconds]. */
    fun waitFor(text: String, seconds: Int = 30): AppDriver {
        // seconds is widened to Long before multiplying, so a large timeout cannot overflow Int.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!has(text)) {
            // The failure message lists every text on screen, which shows where the app was stuck.
            check(System.currentTimeMillis() < end) { "\"$text\" not shown; the screen shows ${texts()}" }
            run(100)
        }
        return this
    }

    /**
     * Exact matches come first. A substring match counts only when there is no nth exact match, so
     * tap("Ingresar") picks a node showing exactly that over a longer text that contains it.
     */
    private fun find(text: String, nth: Int = 0): SemanticsNode =
        all().filter { n -> ownTexts(n).any { it == text } }.getOrNull(nth)
            ?: all().filter { n -> ownTexts(n).any { it.contains(text) } }.getOrNull(nth)
            ?: error("no \"$text\" (#$nth) on screen: ${texts()}")

    /** Taps the element that shows [text] (its [nth] one when several show it), or the nearest tappable element around it. */
    fun tap(text: String, nth: Int = 0): AppDriver {
        var n: SemanticsNode? = find(text, nth)
        // Climbs from the text node to the nearest ancestor that has an OnClick action, since a
        // label is often an unclickable child of its button.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "\"$text\" can't be tapped" }.config[SemanticsActions.OnClick].action!!.invoke()
        // Runs 300 ms so that the tap's effects are composed before the next call reads the
        // screen.
        run()
        return this
    }

    /** Flips the [nth] switch (or checkbox) on screen. */
    fun toggle(nth: Int = 0): AppDriver {
        // Any node with a ToggleableState counts, numbered in the pre-order of all the roots.
        val n = all().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.getOrNull(nth)
            ?: error("no switch #$nth: ${texts()}")
        n.config[SemanticsActions.OnClick].action!!.invoke()
        run()
        return this
    }

    /** Types [value] into the text field labelled or showing [label]. */
    fun type(label: String, value: String): AppDriver {
        // A field matches when it or any node below it shows label as part of a text, so a label
        // or placeholder inside the field is enough. The first such field in tree order wins.
        val field = all().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            .firstOrNull { f -> all(f).any { n -> ownTexts(n).any { it.contains(label) } } }
            ?: error("no field \"$label\": ${texts()}")
        // SetText replaces the whole content, so typing again into a field overwrites what it held
        // before.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        run()
        return this
    }

    fun back(): AppDriver {
        // Going through the dispatcher runs the registered back callbacks, Compose's BackHandler
        // among them, as the system back key would.
        activity.onBackPressedDispatcher.onBackPressed()
        run()
        return this
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from rejecting a window that was never laid out and
        // measures 0.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun close() {
        // Takes the activity through pause, stop and destroy, in that order.
        controller.pause().stop().destroy()
    }

    /** Ends the app as the system does with its process, keeping its files, then starts it again. */
    fun restart(): AppDriver {
        close()
        // The new driver neither wipes data nor changes the server, so it sees the files and
        // server state the closed app left. The app singletons are still reset in init.
        return AppDriver(fresh = false, data = null)
    }

    /** Logs in from the login screen and waits for home. */
    fun login(user: String = "demo", pass: String = "demo1234"): AppDriver =
        waitFor("Ingresar").type("Usuario", user).type("Contraseña", pass).tap("Ingresar").waitFor("Canales", 60)

    /** The views of [type] in the activity's window (the PlayerView inside an AndroidView, say). */
    fun <T : View> views(type: Class<T>): List<T> {
        // Collects every view rather than stopping at the first match, so nested views of the type
        // are all returned, in pre-order.
        fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(activity.window.decorView).filterIsInstance(type)
    }

    /** Touches the screen with a finger, down and up, at ([x], [y]) given as fractions of the window's width and height. */
    fun touch(x: Float, y: Float): AppDriver {
        val view = activity.window.decorView
        // Both events share one down time, as a real tap's do. The coordinates scale the
        // fractions: 0.5, 0.5 on a 1280×720 window gives 640, 360.
        val down = android.os.SystemClock.uptimeMillis()
        for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
            val event = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, view.width * x, view.height * y, 0)
            view.dispatchTouchEvent(event)
            // Recycled after dispatch because MotionEvent.obtain takes events from a pool.
            event.recycle()
        }
        run()
        return this
    }

    /**
     * Presses and releases a key of the remote ([code] as android.view.KeyEvent.KEYCODE_DPAD_DOWN, say). The
     * events enter the window's ViewRootImpl as the system's input does, so a D-pad key that no view handles
     * moves the views' focus as on a device (Activity.dispatchKeyEvent alone skips that step).
     */
    fun key(code: Int): AppDriver {
        // A device's window that takes keys has the window focus; Robolectric gives it none, and the window drops keys without it.
        if (!activity.hasWindowFocus()) controller.windowFocusChanged(true)
        // getViewRootImpl is hidden, so both it and dispatchInputEvent are called by reflection.
        val root = View::class.java.getMethod("getViewRootImpl").invoke(activity.window.decorView)
        val dispatch = root.javaClass.getMethod("dispatchInputEvent", android.view.InputEvent::class.java)
        val down = android.os.SystemClock.uptimeMillis()
        for (action in listOf(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP)) {
            // The event comes from the virtual keyboard's device id with a D-pad source, and has
            // no repeat count or meta state.
            dispatch.invoke(root, android.view.KeyEvent(down, android.os.SystemClock.uptimeMillis(), action, code, 0, 0,
                android.view.KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, android.view.InputDevice.SOURCE_DPAD))
            // A short run between down and up lets the down be handled before the up arrives.
            run(50)
        }
        run()
        return this
    }

    /** The texts of the element that holds the focus, with those of what it contains. */
    fun focused(): List<String> =
        all().filter { it.config.getOrNull(SemanticsProperties.Focused) == true }.flatMap { n -> all(n).flatMap { ownTexts(it) } }
}
