/*
 * Holds one set of TURN credentials in memory and builds it from JSON. parse keeps only URLs
 * containing "turn", reads the username, credential and expiry seconds, and then create rejects
 * empty or non-positive values. store puts a non-null result in a volatile field, which getIfFresh
 * and needsRenewal compare against the current epoch seconds.
 */
package app.p2p

import org.json.JSONObject

object IceConfig {
    @Volatile
    private var cached: TurnCredentials? = null

    val STUN_SERVERS: List<String> = listOf(
        "stun:stun.l.google.com:19302",
        "stun:stun1.l.google.com:19302"
    )

    fun create(
        urls: List<String>,
        usuario: String,
        clave: String,
        caducaSeg: Long
    ): TurnCredentials? {
        if (urls.isEmpty() || usuario.isEmpty() || clave.isEmpty() || caducaSeg <= 0L) return null
        return TurnCredentials(urls, usuario, clave, caducaSeg)
    }

    fun getIfFresh(nowSeg: Long = System.currentTimeMillis() / 1000): TurnCredentials? {
        val current = cached ?: return null
        // Credentials count as fresh only with more than 600 seconds left: expiry 1000 at now 400
        // leaves exactly 600 and returns null.
        return if (current.caducaSeg - nowSeg > 600L) current else null
    }

    /** True when credentials are stored and expire in less than two hours. */
    fun needsRenewal(nowSeg: Long = System.currentTimeMillis() / 1000): Boolean {
        val current = cached ?: return false
        return current.caducaSeg - nowSeg < 7200L
    }

    fun store(credentials: TurnCredentials?) {
        // A null argument keeps the earlier credentials rather than clearing them.
        if (credentials != null) cached = credentials
    }

    fun parse(json: JSONObject?): TurnCredentials? {
        if (json == null) return null
        val urlsArr = json.optJSONArray("urls") ?: return null
        val urls = buildList {
            for (i in 0 until urlsArr.length()) {
                val url = urlsArr.optString(i)
                // This is a substring test, so "turn:" and "turns:" URLs pass and "stun:" URLs are
                // dropped.
                if (url.contains("turn")) add(url)
            }
        }
        val usuario = json.optString("username", "")
        val clave = json.optString("credential", "")
        val caducaSeg = json.optLong("caduca", 0L)
        return create(urls, usuario, clave, caducaSeg)
    }
}
