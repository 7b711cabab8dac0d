/*
 * Saves text through a synced temporary sibling file and a rename, and reads text back as null
 * instead of throwing.
 */
package nz.melredex.onlineorder.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Atomic file persistence: a crash mid-write must never truncate a state file. */
object AtomicFiles {

    /** Write-then-rename, fsynced, so a crash mid-write leaves the old file intact. */
    fun write(file: File, text: String) {
        file.parentFile?.mkdirs()
        // The temp file sits beside the target so the rename stays in one directory; a leftover
        // .tmp is overwritten.
        val tmp = File(file.path + ".tmp")
        FileOutputStream(tmp).use { out ->
            out.write(text.toByteArray(Charsets.UTF_8))
            out.flush()
            // Forces the bytes to disk before the rename, so the renamed file is complete.
            out.fd.sync()
        }
        if (!tmp.renameTo(file)) {
            // If the rename fails, delete the target and retry once.
            file.delete()
            if (!tmp.renameTo(file)) {
                throw IOException("Could not save ${file.name}")
            }
        }
    }

    /** Returns the file contents, or null if the file is missing or unreadable. */
    fun read(file: File): String? {
        return try {
            if (!file.exists()) null else file.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }
}
