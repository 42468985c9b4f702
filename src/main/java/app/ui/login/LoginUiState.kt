/*
 * Immutable login form snapshot; every field defaults to empty, false or null.
 */
package app.ui.login

data class LoginUiState(
    val username: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
)
