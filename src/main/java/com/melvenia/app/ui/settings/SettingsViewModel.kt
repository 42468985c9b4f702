/*
 * Holds the settings screen's state in one StateFlow and changes it in response to UI calls. It
 * covers three areas: renderer choices saved to preferences on request, a parental-control PIN
 * flow steered by a dialog mode, and an update check followed by download and install. Every
 * change goes through _state.update with copy, so the UI always sees one whole snapshot. Parental
 * changes and update results are also written to the global AppSettings, which init reads back so
 * a new instance can show an update already found. confirmPinDialog relies on toggleParental or
 * changePin having set pinDialogMode first.
 */
package com.melvenia.app.ui.settings

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.UpdateManager
import com.melvenia.app.data.UpdateManager.ResultStatus
import com.melvenia.app.data.preferences.PreferencesManager
import app.settings.ui.PinDialogMode
import app.settings.ui.SettingsUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Persists renderer choices and per-user parental settings; checkForUpdates builds its own
     * PreferencesManager from the application instead of using this one.
     */
    private val prefs = PreferencesManager(application)

    internal val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    /**
     * Keeps the running download so downloadAndInstall can ignore repeated taps while one is still
     * active.
     */
    private var downloadJob: Job? = null

    init {
        // Reflejar una actualización ya detectada
        if (AppSettings.updateAvailable) {
            // Copies the update only when AppSettings already flags one; otherwise the default
            // SettingsUiState stays as it is.
            _state.update { it.copy(
                updateAvailable  = true,
                updateVersion    = AppSettings.latestVersionAvailable,
                updateDownloadUrl = AppSettings.updateDownloadUrl,
                updateMessage    = "Nueva versión disponible: v${AppSettings.latestVersionAvailable}",
            )}
        }
    }

    fun saveAll() {
        // The snapshot is taken before launching, so renderer edits made while the save runs are
        // not part of this save.
        val s = _state.value
        viewModelScope.launch {
            _state.update { it.copy(isSaving = true) }
            try {
                prefs.saveSettings(
                    s.rendererChannels,
                    s.rendererMovies,
                    s.rendererSeries,
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope, for example when the ViewModel is
                // cleared, is not shown as a failed save.
                throw e
            } catch (e: Exception) {
                // On failure the success flag stays false, and the delayed reset below is skipped.
                _state.update { it.copy(isSaving = false, savedOk = false) }
                return@launch
            }
            _state.update { it.copy(isSaving = false, savedOk = true) }
            // Shows savedOk for 2000 ms and then clears it; any setter called in the meantime
            // clears it earlier.
            delay(2000)
            _state.update { it.copy(savedOk = false) }
        }
    }

    /**
     * Setters only change state and clear savedOk, so an old confirmation never covers an unsaved
     * value; nothing is persisted until saveAll.
     */
    fun setRendererChannels(renderer: String) { _state.update { it.copy(rendererChannels = renderer, savedOk = false) } }
    fun setRendererMovies(renderer: String)   { _state.update { it.copy(rendererMovies = renderer, savedOk = false) } }
    fun setRendererSeries(renderer: String)   { _state.update { it.copy(rendererSeries = renderer, savedOk = false) } }

    /**
     * Four cases: enabling with no PIN opens the SET dialog; enabling with a stored PIN turns the
     * feature on at once; disabling with no PIN turns it off at once; disabling with a PIN asks
     * for that PIN in VERIFY_TO_DISABLE mode.
     */
    fun toggleParental() {
        val s = _state.value
        if (!s.parentalEnabled) {
            // Habilitar
            if (s.parentalPin.isEmpty()) {
                _state.update { it.copy(
                    isPinDialogVisible = true,
                    pinDialogMode      = PinDialogMode.SET,
                    pinError           = "",
                )}
            } else {
                guardarParental(activo = true, pin = s.parentalPin)
            }
        } else {
            // Deshabilitar -> pedir PIN para confirmar
            if (s.parentalPin.isEmpty()) {
                guardarParental(activo = false, pin = "")
            } else {
                _state.update { it.copy(
                    isPinDialogVisible = true,
                    pinDialogMode      = PinDialogMode.VERIFY_TO_DISABLE,
                    pinError           = "",
                )}
            }
        }
    }

    /**
     * Dispatches on the mode stored in state; on any failed check the dialog stays open and only
     * pinError changes.
     */
    fun confirmPinDialog(pin: String, confirmPin: String) {
        val s = _state.value
        when (s.pinDialogMode) {
            PinDialogMode.SET -> {
                // For example, "123" fails on length, "12a4" fails on digits, and "1234" passes;
                // isDigit also accepts non-ASCII Unicode digits.
                if (pin.length != 4 || !pin.all { it.isDigit() }) {
                    _state.update { it.copy(pinError = "El PIN debe tener 4 dígitos") }
                    return
                }
                if (pin != confirmPin) {
                    _state.update { it.copy(pinError = "Los PINs no coinciden") }
                    return
                }
                // The dialog is closed before saving, and a successful SET always leaves parental
                // control enabled.
                _state.update { it.copy(isPinDialogVisible = false, pinError = "") }
                guardarParental(activo = true, pin = pin)
            }
            PinDialogMode.VERIFY_TO_DISABLE -> {
                // Only pin is compared with the stored PIN; confirmPin is ignored in this mode.
                if (pin == s.parentalPin) {
                    _state.update { it.copy(isPinDialogVisible = false, pinError = "") }
                    guardarParental(activo = false, pin = s.parentalPin)
                } else {
                    _state.update { it.copy(pinError = "PIN incorrecto") }
                }
            }
            PinDialogMode.VERIFY_TO_CHANGE -> {
                if (pin == s.parentalPin) {
                    // The dialog stays open and switches to SET, so the same dialog then asks for
                    // the new PIN and its confirmation, which the SET branch saves.
                    _state.update { it.copy(pinDialogMode = PinDialogMode.SET, pinError = "") }
                } else {
                    _state.update { it.copy(pinError = "PIN incorrecto") }
                }
            }
        }
    }

    /** Diálogo para cambiar el PIN sin desactivar el parental. */
    fun changePin() {
        val s = _state.value
        // With no PIN stored there is nothing to verify, so the user goes straight to setting one.
        val modo = if (s.parentalPin.isEmpty()) {
            PinDialogMode.SET                 // no había PIN -> establecer directo
        } else {
            PinDialogMode.VERIFY_TO_CHANGE    // pedir PIN actual para cambiarlo
        }
        _state.update { it.copy(isPinDialogVisible = true, pinDialogMode = modo, pinError = "") }
    }

    fun cancelPinDialog() {
        // pinDialogMode is left as it is; changePin and toggleParental set it again before showing
        // the dialog.
        _state.update { it.copy(isPinDialogVisible = false, pinError = "") }
    }

    // ── Comprobación de actualizaciones ──────────────────────────────────────

    fun checkForUpdates() {
        viewModelScope.launch {
            // Messages from the previous check or download are cleared, so an old error does not
            // stay next to the new result.
            _state.update { it.copy(isCheckingUpdate = true, updateMessage = "", downloadError = "") }
            val resultado = UpdateManager.checkForUpdates()

            // Guardar la comprobación solo si el resultado es OK.
            if (resultado.resultado == ResultStatus.OK) {
                // A failure to store the check result is swallowed, and the UI carries on with the
                // result in memory.
                runCatching {
                    PreferencesManager(getApplication<Application>()).guardarComprobacionDeActualizacion(
                        version   = resultado.latestVersion,
                        url       = resultado.downloadUrl,
                        minima    = resultado.minima,
                    )
                }
                // Obligatoria solo si hay update y está por debajo del mínimo.
                resultado.minima?.let { m ->
                    AppSettings.actualizacionObligatoria =
                        resultado.isAvailable && UpdateManager.esObligatoria(m, resultado.latestVersion)
                }
            }
            // This branch depends only on isAvailable and not on the status; the values are also
            // written to AppSettings so that init can restore them.
            if (resultado.isAvailable) {
                AppSettings.updateAvailable       = true
                AppSettings.latestVersionAvailable = resultado.latestVersion
                AppSettings.updateDownloadUrl      = resultado.downloadUrl
                _state.update { it.copy(
                    isCheckingUpdate  = false,
                    updateAvailable   = true,
                    updateVersion     = resultado.latestVersion,
                    updateDownloadUrl = resultado.downloadUrl,
                    updateMessage     = "Nueva versión disponible: v${resultado.latestVersion}",
                )}
            } else {
                // El mensaje explica el motivo del resultado.
                val mensaje = when (resultado.resultado) {
                    // Because this when is an expression it must cover every status; OK here means
                    // the check worked but there is nothing newer.
                    ResultStatus.OK                -> "Ya tienes la última versión (${AppSettings.VERSION_NAME})"
                    ResultStatus.SIN_RED           -> "No se pudo comprobar. Revisa tu conexión e inténtalo de nuevo."
                    ResultStatus.LIMITE_GITHUB     -> "El servidor no responde y GitHub está limitando las consultas desde tu conexión. Inténtalo en unos minutos."
                    ResultStatus.SIN_PUBLICACION   -> "No hay ninguna versión publicada para descargar."
                }
                _state.update { it.copy(isCheckingUpdate = false, updateMessage = mensaje) }
            }
        }
    }

    fun downloadAndInstall(context: Context) {
        // A second call while the job is still active does nothing.
        if (downloadJob?.isActive == true) return
        downloadJob = viewModelScope.launch {
            val url = _state.value.updateDownloadUrl
            // With no URL, only an error is shown and the download flags are not touched.
            if (url.isEmpty()) {
                _state.update { it.copy(downloadError = "URL de descarga no disponible.") }
                return@launch
            }
            _state.update { it.copy(
                isDownloading    = true,
                downloadProgress = 0f,
                downloadError    = "",
            )}
            // Si este APK ya está en el dispositivo, se reutiliza.
            val version = _state.value.updateVersion
            // A previously downloaded APK for this URL and version is reused; the download, with
            // progress callbacks, runs only if none is found.
            val apk = UpdateManager.apkYaDescargado(url, version, context)
                ?: UpdateManager.downloadApk(url, version, context) { progress ->
                    _state.update { it.copy(downloadProgress = progress) }
                }
            if (apk != null) {
                // Progress is set to 1f here because a reused APK never triggers the progress
                // callback.
                _state.update { it.copy(isDownloading = false, downloadProgress = 1f, downloadComplete = true) }
                // Si no se puede abrir el instalador, informar del error.
                val abierto = UpdateManager.installApk(context, apk)
                // If the installer cannot be opened, downloadComplete is cleared again, so the
                // screen shows the error instead of a finished bar.
                if (!abierto) {
                    _state.update {
                        it.copy(
                            downloadComplete = false,
                            downloadError = "No se pudo abrir el instalador. Permite instalar aplicaciones de esta app en los ajustes del sistema.",
                        )
                    }
                }
            } else {
                // A null result means the download did not produce a file; progress is left where
                // the last callback put it.
                _state.update { it.copy(
                    isDownloading     = false,
                    downloadError     = "Error al descargar. Verifica tu conexión e inténtalo de nuevo.",
                )}
            }
        }
    }

    /** Llamar desde la pantalla Settings cada vez que vuelve a ser visible.
     *  Resetea la barra de descarga si ya se completó anteriormente. */
    fun alVolverALaPantalla() {
        // Only a completed download is reset, so error messages remain visible when the screen
        // comes back.
        if (_state.value.downloadComplete) {
            _state.update { it.copy(downloadComplete = false, downloadProgress = 0f) }
        }
    }

    /** Guarda el parental en estado y memoria y, solo si hay usuario
     *  logueado, lo persiste en sus preferencias. Llamada desde los cambios
     *  del parental (toggleParental, confirmPinDialog SET/DISABLE). */
    private fun guardarParental(activo: Boolean, pin: String) {
        // State and AppSettings are updated at once, before any persistence; with no logged-in
        // user the change lives only in memory, and a failed write is swallowed, so the stored
        // preferences can differ from the state.
        _state.update { it.copy(parentalEnabled = activo, parentalPin = pin) }
        AppSettings.parentalEnabled = activo
        AppSettings.parentalPin = pin
        val usuario = AppRepository.usuarioActual ?: return
        viewModelScope.launch {
            runCatching {
                prefs.guardarParentalDe(usuario, activo, pin)
            }
        }
    }
}
