package app.browse

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import com.melvenia.app.AppDriver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-television")
class TvRemoteTest {
    @Test
    fun explore() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val app = AppDriver()
        app.waitFor("Ingresar").run(1000)
        println("TV login focus: ${app.focused()}")
        app.login().run(1000)
        println("TV home focus: ${app.focused()}")
        val root = android.view.View::class.java.getMethod("getViewRootImpl").invoke(app.activity.window.decorView)
        fun f(o: Any, c: Class<*>, n: String) = c.getDeclaredField(n).apply { isAccessible = true }.get(o)
        val ai = f(root, root.javaClass, "mAttachInfo")
        println("TV root added=${f(root, root.javaClass, "mAdded")} stopped=${f(root, root.javaClass, "mStopped")} winfocus=${f(ai, ai.javaClass, "mHasWindowFocus")} pausedForTransition=${f(root, root.javaClass, "mPausedForTransition")} firstInputStage=${f(root, root.javaClass, "mFirstInputStage")}")
        fun k(name: String, code: Int) { app.key(code); app.run(300); println("TV after $name: ${app.focused()}") }
        k("right", KeyEvent.KEYCODE_DPAD_RIGHT)
        k("center", KeyEvent.KEYCODE_DPAD_CENTER)
        app.waitFor("El Rescate").run(1000)
        println("TV movies focus: ${app.focused()}")
        for (i in 1..3) k("down$i", KeyEvent.KEYCODE_DPAD_DOWN)
        k("right", KeyEvent.KEYCODE_DPAD_RIGHT)
        k("right", KeyEvent.KEYCODE_DPAD_RIGHT)
        k("up", KeyEvent.KEYCODE_DPAD_UP)
        k("up", KeyEvent.KEYCODE_DPAD_UP)
        k("left", KeyEvent.KEYCODE_DPAD_LEFT)
        k("down", KeyEvent.KEYCODE_DPAD_DOWN)
        k("left", KeyEvent.KEYCODE_DPAD_LEFT)
        k("left", KeyEvent.KEYCODE_DPAD_LEFT)
        k("center", KeyEvent.KEYCODE_DPAD_CENTER)
        app.run(1500)
        println("TV detail focus: ${app.focused()} screen ${app.texts()}")
    }
}
