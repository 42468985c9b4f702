/*
 * Hides credentials in URLs in three passes. It masks the two path segments after live, movie or
 * series (with a plain or %2F slash), the username and password query values, and user:password
 * before @.
 */
package logging

object UrlMasker {
    private val STREAM_PATH_PATTERN =
        Regex("""(/|%2F)(live|movie|series)(/|%2F)[^/%?&]+(/|%2F)[^/%?&]+""", RegexOption.IGNORE_CASE)
    private val QUERY_CREDENTIALS_PATTERN =
        Regex("""([?&](?:username|password)=)[^&]*""", RegexOption.IGNORE_CASE)
    private val USERINFO_PATTERN = Regex("""://[^/@\s]+:[^/@\s]+@""")

    fun mask(url: String): String {
        val tras = STREAM_PATH_PATTERN.replace(url) { m ->
            listOf(m.groupValues[1], m.groupValues[2], m.groupValues[3], "***", m.groupValues[4], "***")
                .joinToString("")
        }
        val salidaConsulta = QUERY_CREDENTIALS_PATTERN.replace(tras) { m ->
            "${m.groupValues[1]}***"
        }
        return USERINFO_PATTERN.replace(salidaConsulta, "://***:***@")
    }
}
