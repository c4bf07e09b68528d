package com.zallezo.suishenhao.gateway

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The relay server's JSON calls. Every call under /v1/gateway/ but the pairing's creation carries
 * the session id.
 */
class ApiClient {
    private val baseUrl = System.getProperty("gateway.api_base_url") ?: BuildConfig.API_BASE_URL

    fun createPairing(): JSONObject = call("POST", "/v1/gateway/pairings", null, JSONObject())

    fun pairing(sessionId: String): JSONObject = call("GET", "/v1/gateway/pairings/$sessionId", sessionId)

    fun postEvents(sessionId: String, events: JSONArray): JSONObject =
        call("POST", "/v1/gateway/events", sessionId, JSONObject().put("events", events))

    fun postCommandResults(sessionId: String, results: JSONArray): JSONObject =
        call("POST", "/v1/gateway/command-results", sessionId, JSONObject().put("results", results))

    fun postStatus(sessionId: String, status: JSONObject): JSONObject = call("POST", "/v1/gateway/status", sessionId, status)

    fun commands(sessionId: String): JSONObject = call("GET", "/v1/gateway/commands", sessionId)

    fun browserLinkRequests(sessionId: String): JSONObject = call("GET", "/v1/gateway/browser-link-requests", sessionId)

    fun answerBrowserLink(sessionId: String, requestId: String, answer: JSONObject): JSONObject =
        call("POST", "/v1/gateway/browser-link-requests/$requestId", sessionId, answer)

    fun latestClientUpdate(): JSONObject = call("GET", "/v1/client-updates/latest", null)

    private fun call(method: String, path: String, sessionId: String?, body: JSONObject? = null): JSONObject {
        val request = Request.Builder()
            .url(baseUrl + path)
            .method(method, body?.toString()?.toRequestBody(JSON))
            .apply { if (sessionId != null) header("X-Session-Id", sessionId) }
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(response.code, "HTTP ${response.code} $path")
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    class ApiException(val code: Int, message: String) : IOException(message)

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        val http: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
