/*
 * Forwards each OkHttp request, first adding an Authorization header whenever AppRepository holds
 * Basic Auth credentials.
 */
package app.p2p

import com.melvenia.app.data.AppRepository
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor del cliente HTTP del proxy HLS: si AppRepository tiene credenciales Basic Auth, se
 * envían en cada petición de manifiesto o segmento, igual que hace el reproductor con las suyas.
 */
class HlsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val auth = AppRepository.basicAuthHeader ?: return chain.proceed(chain.request())
        // header() replaces any existing Authorization value instead of adding a second one.
        return chain.proceed(chain.request().newBuilder().header("Authorization", auth).build())
    }
}
