/*
 * Sends requests to a JSON panel API under a fixed base URL through one OkHttp client. request
 * builds a form or JSON body, passes it to raw, and parses the reply text into a JSON value. raw
 * joins the path to the base, adds the optional Host, bearer and CSRF headers, and turns each
 * non-2xx status into an ApiFailure. Cookies set by any response go into one in-memory list that
 * both cookie-jar callbacks lock, so later calls reuse the session a login call started. The CSRF
 * header is sent only once setCsrf has stored a non-blank token.
 */
package dev.xray.manager

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.json.JSONTokener

internal class HttpEndpoint(val base: String, private val bearer: String = "", private val hostHeader: String? = null) {
    /**
     * Shared by saveFromResponse and loadForRequest, which both synchronize on this list.
     */
    private val cookies = mutableListOf<Cookie>()
    private var csrf: String = ""
    /**
     * Redirects are not followed, so a 3xx reply reaches raw as an unsuccessful response and is
     * thrown as ApiFailure.
     */
    private val http = tunnelHttpClientBuilder(base.toHttpUrl().port)
        .connectTimeout(12, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false).followSslRedirects(false)
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, newCookies: List<Cookie>) {
                synchronized(cookies) {
                    newCookies.forEach { cookie ->
                        cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
                        cookies.add(cookie)
                    }
                }
            }
            override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(cookies) {
                // Expired cookies are skipped when loading but are never removed from the list.
                cookies.filter { it.matches(url) && it.expiresAt > System.currentTimeMillis() }
            }
        }).build()

    fun setCsrf(token: String) {
        csrf = token
    }

    /**
     * form takes precedence over payload when both are given. With neither, body is null and raw
     * supplies an empty body for methods other than GET and HEAD.
     */
    fun request(method: String, path: String, payload: JSONObject? = null, form: Map<String, String>? = null): Any {
        val body = when {
            form != null -> FormBody.Builder().apply { form.forEach { (key, value) -> add(key, value) } }.build()
            payload != null -> payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            else -> null
        }
        val text = String(raw(method, path, body), Charsets.UTF_8)
        if (text.isBlank()) return JSONObject()
        // After leading whitespace, a reply that starts with neither { nor [, such as an HTML
        // page, is reported as 502 instead of being parsed.
        if (!text.trimStart().startsWith("{") && !text.trimStart().startsWith("[")) {
            throw ApiFailure(502, "Сервер вернул страницу вместо JSON. Проверьте порт и базовый путь панели.")
        }
        val value = try {
            JSONTokener(text).nextValue()
        } catch (e: Exception) {
            throw ApiFailure(502, "Сервер вернул неожиданный ответ. Проверьте путь панели.")
        }
        return value!!
    }

    @Throws(ApiFailure::class, IOException::class)
    fun raw(method: String, path: String, body: RequestBody? = null): ByteArray {
        // Rejects absolute URLs and parent segments, so every call stays under base.
        require(!path.contains("://") && !path.contains("..")) { "Недопустимый путь API" }
        val url = "${base.trimEnd('/')}/${path.trimStart('/')}"
        val builder = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("X-Requested-With", "XMLHttpRequest")
        if (!hostHeader.isNullOrBlank()) builder.header("Host", hostHeader)
        if (bearer.isNotBlank()) builder.header("Authorization", "Bearer $bearer")
        if (csrf.isNotBlank()) builder.header("X-CSRF-Token", csrf)
        // GET and HEAD never carry a body. OkHttp requires one for methods such as POST, so an
        // empty body fills in when none is given.
        builder.method(method, if (method in setOf("GET","HEAD")) null else body ?: ByteArray(0).toRequestBody())
        http.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                val message = when (response.code) {
                    401 -> "Доступ к API не подтверждён. Проверьте логин, пароль или токен панели."
                    403 -> "API запретил операцию. Проверьте права токена и код двухфакторной защиты."
                    404 -> "Метод API не найден. Проверьте порт, путь и совместимость версии панели."
                    409 -> "Настройки изменились на сервере. Загрузите их заново."
                    else -> "Ошибка API: HTTP ${response.code}"
                }
                // Prefer the server's own error message when the body carries one
                val detail = runCatching {
                    (response.body?.byteStream()?.use { VpnBackupCodec.readBounded(it, 64_000) } ?: ByteArray(0))
                        .toString(Charsets.UTF_8).let(::JSONObject)
                        .optJSONObject("error")?.optString("message")
                }.getOrNull()
                // The server text is used only when the error body, read up to 64 000 bytes,
                // parses as an object with a non-blank error.message. Any failure in that chain
                // falls back to the per-code message.
                throw ApiFailure(response.code, detail?.takeIf { it.isNotBlank() } ?: message)
            }
            // contentLength is -1 when the size is unknown, so this check only catches declared
            // sizes. The read below passes the same 64 000 000 limit to readBounded.
            val length = response.body?.contentLength() ?: 0L
            if (length > 64_000_000L) {
                throw ApiFailure(413, "Ответ сервера превышает 64 МБ")
            }
            return response.body?.byteStream()?.use { VpnBackupCodec.readBounded(it, 64_000_000) } ?: ByteArray(0)
        }
    }
}
