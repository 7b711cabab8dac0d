/*
 * What JobProcessor reports while it works; every call does nothing unless overridden.
 */
package nz.melredex.onlineorder.core

interface JobEvents {
    /** Food category names seen in a job. */
    fun categoriesSeen(names: List<String>) {}
    /** A new order arrived. */
    fun newOrder() {}
    /** A job was handled and logged as [line]. */
    fun jobDone(line: JobLine) {}
    fun log(text: String) {}
}
