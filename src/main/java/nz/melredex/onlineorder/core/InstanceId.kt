/*
 * A random id for this installation, made once and kept in a file.
 */
package nz.melredex.onlineorder.core

import java.io.File
import java.util.UUID

object InstanceId {
    private val FORM = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    fun valid(id: String): Boolean = FORM.matches(id)

    /** The id kept in [file], or a new one written there when it holds none. */
    fun loadOrCreate(file: File): String {
        val old = AtomicFiles.read(file)?.trim()
        if (old != null && valid(old)) return old
        val id = UUID.randomUUID().toString()
        AtomicFiles.write(file, id)
        return id
    }
}
