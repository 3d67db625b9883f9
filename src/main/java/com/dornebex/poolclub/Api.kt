/*
 * Sends JSON requests to a fixed REST route on the server address held in Prefs and returns the
 * parsed JSON reply. The public get, post and login calls all go through call. It attaches the
 * stored token, writes any body, and reads either the success or the error stream. Every failure
 * becomes an ApiError, whose code carries the HTTP status, or 0 when the server could not be
 * reached.
 */
package com.dornebex.poolclub

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Tiny JSON HTTP client over HttpURLConnection.
 * Calls go through ?rest_route= on the configured server.
 */
object Api {

    class ApiError(message: String, val code: Int = 0) : Exception(message)

    /**
     * A query such as a=1 is appended as &a=1, because the route already occupies the first query
     * parameter.
     */
    fun get(path: String, query: String = ""): JSONObject =
        call("GET", path, null, if (query.isNotEmpty()) "&$query" else "")

    fun post(path: String, body: JSONObject): JSONObject = call("POST", path, body, "")

    fun login(user: String, pass: String): JSONObject =
        post("login", JSONObject().put("username", user).put("password", pass))

    /**
     * ApiError is not an IOException, so the ApiErrors thrown inside pass through the outer catch
     * untouched; only network failures are rewrapped, with code 0.
     */
    private fun call(method: String, path: String, body: JSONObject?, tail: String): JSONObject {
        val base = Prefs.server.trim().trimEnd('/')
        val endpoint = "$base/?rest_route=/imkpc/v1/$path$tail"
        try {
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = method
                    connectTimeout = 15000
                    readTimeout = 30000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    Prefs.token?.let { setRequestProperty("X-IMKPC-Token", it) }
                }
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // Non-2xx replies are read from errorStream, which may be null; the empty text
                // that results then fails parsing below.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                val json = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    throw ApiError(
                        "Unexpected reply from server (HTTP $code). " +
                            "Check the website address and that the plugin is active.", code
                    )
                }
                if (code !in 200..299) {
                    val msg = json.optString("message", "Error $code")
                    throw ApiError(msg, code)
                }
                return json
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            throw ApiError("Cannot reach the server. Check the internet connection.")
        }
    }
}
