/*
 * Checks that a first launch with nothing saved shows the login form and makes no player_api.php
 * request.
 */
package com.melvenia.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withNoSavedSessionTheSplashOpensTheLoginScreen() {
        val app = AppDriver().waitFor("Ingresar")
        assertTrue(app.has("Usuario"))
        assertTrue(app.has("Contraseña"))
        assertTrue(StandIn.requests.none { "player_api.php" in it })
    }
}
