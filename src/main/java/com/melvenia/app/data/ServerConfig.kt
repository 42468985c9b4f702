package com.melvenia.app.data

// Las URLs de los servidores no se guardan en claro en el codigo, se guardan codificadas y se
// decodifican al iniciar la app con [XorHexDecoder].
object ServerConfig {

    // A run points every server at this machine with -Dmelvenia.server=http://host:port (the
    // stand-in in stubs/server); unset, the encoded values below are used.
    private val LOCAL: String? = System.getProperty("melvenia.server")?.trimEnd('/')

    /**
     * Decoded once, on first access to the object; each entry only comes out right if
     * XorHexDecoder.KEY matches the key used to encode it.
     */
    val SERVERS = LOCAL?.let { listOf(it) } ?: listOf(
        XorHexDecoder.decode("053507244c707f5f24554d0e0e4c5d14"),
        XorHexDecoder.decode("053507244c707f5f3150171a4f1b001e0a00"),
        XorHexDecoder.decode("053507244c707f036210574203195f1607040407"),
        XorHexDecoder.decode("053507244c707f0062114d0a1402074b5e0a0a06115d"),
    )

    // URL del tracker.
    val TRACKER_URL = LOCAL ?: XorHexDecoder.decode("053507244c707f03661a4d5d58414b1506001c0719587b4064466f")

    val UPDATE_BASE = LOCAL?.let { "$it/updates" } ?: XorHexDecoder.decode("0535072405657f1d2451020f0a1317095f514142574322107b172f20")
    val PANEL_APP = LOCAL?.let { "$it/panel" } ?: XorHexDecoder.decode("0535072405657f1d3d421018171f1550441e534651422c12270229200020")

    // GitHub's API and web, the update check's last sources (UpdateManager).
    val GITHUB_API = LOCAL?.let { "$it/github/api" } ?: "https://api.github.com"
    val GITHUB_WEB = LOCAL?.let { "$it/github/web" } ?: "https://github.com"
}
