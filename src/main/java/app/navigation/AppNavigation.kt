/*
 * Builds the app's screen graph: an update check runs once at start, a mandatory update replaces
 * every screen, and otherwise a NavHost starts at splash. Splash goes to home, or to login when
 * there is no session or an error occurs. Login returns to splash, so a new session passes the
 * same checks. Logout from home shuts down P2P and clears the in-memory and stored session before
 * reaching login. Each hand-off pops the previous stage, and the section screens sit above home
 * and pop back to it.
 */
package app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.p2p.P2PManager
import app.ui.home.HomeScreen
import app.ui.login.LoginScreen
import app.ui.splash.SplashScreen
import app.ui.update.ActualizacionObligatoriaScreen
import app.ui.browse.SeriesScreen
import app.movies.ui.MoviesScreen
import app.settings.ui.SettingsScreen
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.UpdateManager
import com.melvenia.app.data.preferences.PreferencesManager
import com.melvenia.app.ui.channels.ChannelsScreen
import kotlinx.coroutines.launch

// ╔═══════════════════════════════════════════════════════════════════╗
// ║ NAVEGACIÓN — Define las pantallas y cómo moverse entre ellas     ║
// ╚═══════════════════════════════════════════════════════════════════╝
@Composable
fun AppNavigation(controller: NavHostController = rememberNavController()) {
    // The application context is used so the update check launched below does not hold the
    // Activity's context.
    val context = LocalContext.current.applicationContext

    // ── Auto-update al arrancar la app ─────────────────────────────
    LaunchedEffect(Unit) {
        // Keyed on Unit, this effect runs once when AppNavigation enters composition, so a
        // recomposition does not repeat the update check.
        val prefs = PreferencesManager(context)
        UpdateManager.comprobarAlArrancar(prefs)
    }

    // ── Pantalla bloqueante cuando la actualización es obligatoria ──
    if (AppSettings.actualizacionObligatoria) {
        // Desconectar P2P
        LaunchedEffect(Unit) { P2PManager.shutdown() }
        // The shutdown effect above runs once when this branch first composes; from then on the
        // blocking screen is the only content drawn.
        ActualizacionObligatoriaScreen()
        // Returning early skips the NavHost entirely, so no route can be reached while the
        // mandatory update screen is shown.
        return  // ← no renderizar el NavHost
    }

    // startDestination = "splash" = "mostrar el launch screen primero"
    NavHost(navController = controller, startDestination = "splash") {

        // ── Login ─────────────────────────────────────────────────
        composable("login") {
            // A successful login goes back through splash rather than straight to home, so splash
            // decides again between home and login.
            LoginScreen(
                onLoginExitoso = {
                    controller.navigate("splash") {
                        // Login is popped so Back from splash or home cannot reopen it after a
                        // successful login.
                        popUpTo("login") { inclusive = true }
                    }
                }
            )
        }

        // ── Splash ────────────────────────────────────────────────
        composable("splash") {
            // Every exit from splash pops it, so it never stays on the back stack.
            SplashScreen(
                onReady = {
                    controller.navigate("home") {
                        // Splash is removed so Back from home leaves the app instead of replaying
                        // the launch screen.
                        popUpTo("splash") { inclusive = true }
                    }
                },
                onError = {
                    P2PManager.shutdown()
                    AppRepository.clearSession()
                    controller.navigate("login") { popUpTo("splash") { inclusive = true } }
                },
                onSinSesion = {
                    controller.navigate("login") { popUpTo("splash") { inclusive = true } }
                }
            )
        }

        // ── Home ──────────────────────────────────────────────────
        composable("home") {
            // The context is read here because composition locals can only be read during
            // composition; the logout coroutine uses it later, outside composition, to build a
            // PreferencesManager.
            val homeContext = LocalContext.current
            // This scope is cancelled when home leaves composition; navigate is its last step, so
            // the login screen is already being shown by then.
            val coroutineScope = rememberCoroutineScope()
            // launchSingleTop stops a repeated tap from stacking the same screen twice.
            HomeScreen(
                onIrACanales = { controller.navigate("channels") { launchSingleTop = true } },
                onIrAPeliculas = { controller.navigate("movies") { launchSingleTop = true } },
                onIrASeries = { controller.navigate("series") { launchSingleTop = true } },
                onIrASettings = { controller.navigate("settings") { launchSingleTop = true } },
                onLogout = {
                    P2PManager.shutdown()
                    AppRepository.clearSession()
                    coroutineScope.launch {
                        // Borrar la última sesión guardada — si falla, navegar igual
                        runCatching { PreferencesManager(homeContext).clearLastSession() }
                        // Navigation runs only after the stored session is cleared; runCatching
                        // swallows a failure there, so logout always reaches login. Popping "home"
                        // inclusive leaves login as the only entry, so Back cannot return to a
                        // logged-out home.
                        controller.navigate("login") { popUpTo("home") { inclusive = true } }
                    }
                }
            )
        }

        // ── Canales ───────────────────────────────────────────────
        composable("channels") {
            // The four section routes share one pattern: Back pops the route and shows home again,
            // since splash and login were removed from below it.
            ChannelsScreen(onBack = { controller.popBackStack() })
        }

        // ── Películas ─────────────────────────────────────────────
        composable("movies") {
            MoviesScreen(onBack = { controller.popBackStack() })
        }

        // ── Series ────────────────────────────────────────────────
        composable("series") {
            SeriesScreen(onBack = { controller.popBackStack() })
        }

        // ── Ajustes ───────────────────────────────────────────────
        composable("settings") {
            SettingsScreen(onBack = { controller.popBackStack() })
        }
    }
}
