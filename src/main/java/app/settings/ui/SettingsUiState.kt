/*
 * Holds one immutable snapshot of the settings screen: parental-control, renderer and update
 * values, plus flags and messages for saving, update checks, download progress and the PIN dialog.
 */
package app.settings.ui

import com.melvenia.app.data.AppSettings

/**
 * Defaults are evaluated on each construction that omits them, so a new instance reads the current
 * AppSettings values; transient flags start false, progress at 0f and messages empty.
 */
data class SettingsUiState(
    val parentalEnabled: Boolean = AppSettings.parentalEnabled,
    val parentalPin: String = AppSettings.parentalPin,
    val rendererChannels: String = AppSettings.playerRendererChannels,
    val rendererMovies: String = AppSettings.playerRendererMovies,
    val rendererSeries: String = AppSettings.playerRendererSeries,
    val isSaving: Boolean = false,
    val savedOk: Boolean = false,
    val isCheckingUpdate: Boolean = false,
    val updateMessage: String = "",
    val updateAvailable: Boolean = AppSettings.updateAvailable,
    val updateVersion: String = AppSettings.latestVersionAvailable,
    val updateDownloadUrl: String = AppSettings.updateDownloadUrl,
    val isDownloading: Boolean = false,
    val downloadProgress: Float = 0f,
    val downloadComplete: Boolean = false,
    val downloadError: String = "",
    val isPinDialogVisible: Boolean = false,
    val pinDialogMode: PinDialogMode = PinDialogMode.SET,
    val pinError: String = "",
)
