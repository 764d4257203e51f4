/*
 * Downloads a file over HTTP and keeps its last non-empty body per key, so a caller can fall back
 * to getCached when a later fetch fails. Fetch never passes an IOException to its caller. A
 * failure comes back as an empty value with the error attached, and initialize drops every kept
 * copy.
 */
package com.calletro.loader

import com.calletro.util.APLogger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches the app's files and keeps the last copy of each in memory, for when the network fails.
 */
class LoaderCache {

    /**
     * A file's body; error tells why the network gave none.
     */
    data class Result(val value: String, val error: Exception? = null)

    private val stored = ConcurrentHashMap<String, Result>()

    /**
     * Starts the cache for a new load of the app's files, as a launch does: copies kept before it
     * are dropped.
     */
    fun initialize() {
        stored.clear()
    }

    /**
     * GETs [url] and keeps a non-empty body under [key]. When the request fails, an empty value
     * with its error is returned; the copy kept under [key] stays for [getCached].
     */
    fun fetch(url: String, key: String): Result =
        try {
            // An empty body is returned with no error but is not stored, so it never replaces a
            // good copy kept under key.
            Result(download(url)).also { if (it.value.isNotEmpty()) stored[key] = it }
        } catch (e: IOException) {
            APLogger.error(TAG, "Failed to fetch $url", e)
            Result("", e)
        }

    fun getCached(key: String): Result? = stored[key]

    private fun download(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Any status other than 200, such as 404, becomes an IOException, so fetch reports it
            // the same way as a network failure.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} for $url")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TAG = "LoaderCache"

        @JvmStatic
        val default = LoaderCache()
    }
}
