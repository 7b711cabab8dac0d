/*
 * Declares the server calls; next takes printer names and a wait in seconds that defaults to zero.
 */
package nz.melredex.onlineorder.core

/** The server API: licence, menu categories, next jobs and job results. */
interface BridgeApi {
    fun menuCategories(): List<String>
    fun licence(): Map<String, Any?>
    fun next(printers: List<String>, waitSeconds: Int = 0): Map<String, Any?>
    fun result(jobId: String, status: String, message: String): Map<String, Any?>
}
