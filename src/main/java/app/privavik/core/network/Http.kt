package app.privavik.core.network

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OkHttp clients for the catalogue site and file hosts. [userAgent] and [acceptLanguage] are read
 * on every request, so config and language changes apply without rebuilding the clients.
 */
class Http(
    context: Context,
    private val userAgent: () -> String,
    private val acceptLanguage: () -> String,
) {
    private val headers = Interceptor { chain ->
        chain.proceed(
            chain.request().newBuilder()
                .header("User-Agent", userAgent())
                .header("Accept-Language", acceptLanguage())
                .build(),
        )
    }

    /** Pages and small requests. */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(headers)
        .build()

    /** Large transfers: same headers, no call timeout. */
    val files: OkHttpClient = client.newBuilder()
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * GETs [url] as text. I/O failures and 5xx answers are tried up to [attempts] times in all;
     * a non-2xx answer throws [HttpException], an I/O failure its IOException.
     */
    suspend fun getText(url: String, attempts: Int = 2): String = withContext(Dispatchers.IO) {
        var last: IOException? = null
        repeat(attempts.coerceAtLeast(1)) { i ->
            if (i > 0) delay(500L * i)
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw HttpException(response.code, url)
                    return@withContext response.body?.string().orEmpty()
                }
            } catch (e: HttpException) {
                if (e.code < 500) throw e
                last = e
            } catch (e: IOException) {
                last = e
            }
        }
        throw last ?: IOException("no attempt: $url")
    }
}
