/*
 * One line of the recent-jobs log: the time and order shown on the main screen, what was done,
 * the result, and the job's id, kind, purpose and (for print jobs) payload for a reprint.
 */
package nz.melredex.onlineorder.core

data class JobLine(
    val at: String,
    val order: String,
    val what: String,
    val ok: Boolean,
    val message: String,
    val id: String = "",
    val kind: String = "",
    val purpose: String = "",
    val payload: Map<String, Any?>? = null,
    val epochMillis: Long = System.currentTimeMillis(),
) {
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "at" to at, "order" to order, "what" to what, "ok" to ok, "message" to message,
        "id" to id, "kind" to kind, "purpose" to purpose, "payload" to payload,
        "epoch_millis" to epochMillis,
    )

    companion object {
        fun from(m: Map<String, Any?>): JobLine = JobLine(
            P.s(m, "at"), P.s(m, "order"), P.s(m, "what"), m["ok"] == true, P.s(m, "message"),
            P.s(m, "id"), P.s(m, "kind"), P.s(m, "purpose"), P.obj(m, "payload"),
            P.n(m, "epoch_millis").toLong(),
        )
    }
}
