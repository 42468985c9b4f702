/*
 * Value type for TURN URLs, username, credential and the expiry seconds that IceConfig compares
 * with the clock.
 */
package app.p2p

data class TurnCredentials(
    val urls: List<String>,
    val usuario: String,
    val clave: String,
    val caducaSeg: Long
) {
    override fun toString(): String =
        "CredencialesTurn(urls=$urls, usuario=$usuario, clave=$clave, caducaSeg=$caducaSeg)"
}
