package com.melvenia.app.data.model

/** Cuenta guardada en el historial de inicio de sesión. */
data class SavedUser(
    val url: String = "",
    val username: String = "",
    val password: String = "",
)
