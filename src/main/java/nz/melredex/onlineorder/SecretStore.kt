/*
 * Keeps the device key in encrypted shared preferences that are opened lazily, once per instance.
 * deviceKey reads through an in-memory copy, and setDeviceKey updates that copy only after the
 * commit reports success. Both methods are synchronized on the instance.
 */
package nz.melredex.onlineorder

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * Encrypted device key storage, always opened with AES256_SIV+GCM; if that
 * fails, the corrupt store is wiped and recreated.
 * A volatile cache keeps saves readable immediately, and a failed write
 * doesn't change the cached value.
 */
class SecretStore(private val ctx: Context) {

    /**
     * Null means not read yet. After a failed or empty read the empty string is cached, so later
     * calls skip the store until setDeviceKey succeeds.
     */
    @Volatile private var key: String? = null

    private val prefs: SharedPreferences? by lazy {
        try {
            open()
        } catch (e: Exception) {
            AppLog.write("Encrypted storage could not be opened (${e.message}); it is reset and the device must be paired again.")
            try {
                // Deleting the file drops every stored value, including the device key, before the
                // second open attempt.
                ctx.deleteSharedPreferences(NAME)
                open()
            } catch (e2: Exception) {
                AppLog.write("Encrypted storage: ${e2.message}")
                // lazy keeps this null for the life of the instance, so every later read returns
                // empty and every write returns false.
                null
            }
        }
    }

    private fun open(): SharedPreferences = EncryptedSharedPreferences.create(
        NAME, MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), ctx,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    @Synchronized fun deviceKey(): String {
        key?.let { return it }
        val v = try { prefs?.getString("device_key", "") ?: "" } catch (e: Exception) { "" }
        key = v
        return v
    }

    @Synchronized fun setDeviceKey(value: String): Boolean {
        // commit writes synchronously and reports whether the value was persisted; a null prefs
        // yields null, which is not equal to true.
        val ok = try { prefs?.edit()?.putString("device_key", value)?.commit() == true } catch (e: Exception) { false }
        if (ok) key = value
        return ok
    }

    companion object { private const val NAME = "secure" }
}
