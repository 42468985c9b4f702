/*
 * Gson model of the account reply; a missing user_info or auth field leaves auth at 0.
 */
package com.melvenia.app.data.model

import com.google.gson.annotations.SerializedName

/** Respuesta de player_api.php sin action: datos de la cuenta. */
data class LoginResponse(
    @SerializedName("user_info") val userInfo: UserInfo = UserInfo(),
)

data class UserInfo(
    @SerializedName("auth") val auth: Int = 0,
)
