/*
 * The one network call the bridge needs: a POST that returns the status code and body text.
 * UrlConnectionTransport makes it with HttpURLConnection.
 */
package nz.melredex.onlineorder.core

import java.net.HttpURLConnection
import java.net.URL

interface HttpTransport {
    class Response(val code: Int, val body: String)

    fun post(url: String, headers: Map<String, String>, body: ByteArray, readTimeoutMs: Int): Response
}

/** Reads the body of error replies too; network failures throw. */
class UrlConnectionTransport(private val connectTimeoutMs: Int = 15_000) : HttpTransport {
    override fun post(url: String, headers: Map<String, String>, body: ByteArray, readTimeoutMs: Int): HttpTransport.Response {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.connectTimeout = connectTimeoutMs
            c.readTimeout = readTimeoutMs
            for ((k, v) in headers) c.setRequestProperty(k, v)
            c.setFixedLengthStreamingMode(body.size)
            c.outputStream.use { it.write(body) }
            val code = c.responseCode
            val stream = if (code >= 400) c.errorStream else c.inputStream
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            return HttpTransport.Response(code, text)
        } finally {
            c.disconnect()
        }
    }
}
