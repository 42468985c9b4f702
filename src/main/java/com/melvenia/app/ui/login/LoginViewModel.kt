/*
 * Keeps the login form in a StateFlow, fills the username from the last stored session, and
 * exposes the saved users from PreferencesManager. login checks the input, sets isLoading, then in
 * viewModelScope looks up a URL stored for that username and calls AppRepository.autenticar with a
 * 45-second limit. On success it stores the user and last session before calling onSuccess;
 * otherwise it sets an error message. loginWithSaved fills the fields and then goes through login,
 * so both paths share the same isLoading guard.
 */
package com.melvenia.app.ui.login

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.model.SavedUser
import com.melvenia.app.data.preferences.PreferencesManager
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import app.ui.login.LoginUiState

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = PreferencesManager(application)

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /**
     * Upstream collection stops 5 seconds after the last subscriber leaves, and the list is empty
     * until preferences first emit.
     */
    val savedUsers: StateFlow<List<SavedUser>> = prefs.savedUsersFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        viewModelScope.launch {
            // first() reads one value only, so later changes to the stored name never reach the
            // form; if it arrives after the user has typed, it replaces the typed username.
            val lastUsername = prefs.lastUsernameFlow.first()
            if (lastUsername.isNotEmpty()) {
                _state.value = _state.value.copy(username = lastUsername)
            }
        }
    }

    fun onUsernameChange(username: String) {
        // Editing either field clears any error that is shown.
        _state.value = _state.value.copy(username = username, error = null)
    }

    fun onPasswordChange(password: String) {
        _state.value = _state.value.copy(password = password, error = null)
    }

    fun login(onSuccess: () -> Unit) {
        val cur = _state.value
        // Repeat taps are dropped while a request is running, so only one login coroutine runs at
        // a time.
        if (cur.isLoading) return

        // Both values are trimmed, so " ana " is sent and saved as "ana".
        val user = cur.username.trim()
        val pass = cur.password.trim()

        if (user.isEmpty() || pass.isEmpty()) {
            _state.value = cur.copy(error = "Ingresa usuario y contraseña")
            return
        }

        // isLoading is set synchronously before the launch, so the guard above already sees it on
        // the very next call.
        _state.value = cur.copy(isLoading = true, error = null)

        viewModelScope.launch {
            try {
                // Reuse the server URL stored for this user, if any
                val savedList = runCatching { prefs.savedUsersFlow.first() }.getOrDefault(emptyList())
                val knownUrl  = savedList.firstOrNull { it.username == user }?.url

                // A timeout yields null, which is turned into an IOException failure so it takes
                // the same failure branch below.
                val result = withTimeoutOrNull(45_000) {
                    AppRepository.autenticar(user, pass, knownUrl)
                } ?: Result.failure(IOException("El servidor no respondió a tiempo"))

                val workingUrl = result.getOrNull()

                if (workingUrl != null) {
                    Log.d("MASTV_LOGIN", "Éxito en $workingUrl")
                    // Save/update the user with the server that answered.
                    prefs.saveUser(SavedUser(url = workingUrl, username = user, password = pass))
                    // Both writes finish before onSuccess runs, so the callback comes only after
                    // the user is stored.
                    prefs.saveLastSession(user)
                    _state.value = _state.value.copy(isLoading = false)
                    onSuccess()
                } else {
                    val exception = result.exceptionOrNull()
                    Log.d("MASTV_LOGIN", "Login fallido: ${exception?.javaClass?.simpleName} → ${exception?.message}")
                    // Distinguir credenciales incorrectas de problemas de conectividad
                    val message = if (exception != null && AppRepository.esErrorDeCredenciales(exception)) {
                        "Usuario o contraseña incorrectos"
                    } else {
                        "No se pudo conectar. Verifica usuario, contraseña o conexión a internet."
                    }
                    _state.value = _state.value.copy(isLoading = false, error = message)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that clearing the ViewModel stops the coroutine
                // instead of showing an error.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Log.e("MASTV_LOGIN", "Error inesperado", e)
                _state.value = _state.value.copy(isLoading = false, error = "Error inesperado. Inténtalo de nuevo.")
            }
        }
    }

    fun loginWithSaved(user: SavedUser, onSuccess: () -> Unit) {
        _state.value = _state.value.copy(
            username = user.username,
            password = user.password,
            error    = null,
        )
        // If a login is already loading, the fields are still overwritten, but login returns
        // without starting a request.
        login(onSuccess)
    }

    fun deleteSavedUser(user: SavedUser) {
        // Deletion runs asynchronously, and savedUsers reflects it only once the preferences flow
        // emits.
        viewModelScope.launch { prefs.deleteUser(user) }
    }
}
