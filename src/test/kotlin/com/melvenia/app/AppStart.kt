/*
 * Runs as a test but serves as the app's launcher. It starts the app with whatever stored data and
 * StandIn state already exist, pumps it for three seconds, then prints and saves the screen. When
 * the start.login property is set, it logs in and shows the screen again after fifteen seconds.
 */
package com.melvenia.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine: Robolectric plays the Android host and launches MainActivity,
 * then this prints the texts the screen shows and saves a screenshot (target/start-*.png). With
 * -Dstart.login=USER:PASS it types them into the login form and presses Ingresar, as a person would.
 * Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private fun show(app: AppDriver, name: String) {
        println("── screen ($name): " + app.texts().joinToString(" | "))
        val file = File("target/start-$name.png")
        app.screenshot(file)
        println("── screenshot: ${file.absolutePath}")
    }

    @Test
    fun start() {
        val app = AppDriver(fresh = false, data = null)
        app.run(3000)
        show(app, "first")
        val login = System.getProperty("start.login") ?: return
        // The limit of 2 keeps any further colons in the password: demo:a:b gives demo and a:b.
        val (user, pass) = login.split(':', limit = 2)
        app.type("Usuario", user).type("Contraseña", pass).tap("Ingresar")
        app.run(15000)
        show(app, "after-login")
    }
}
