/*
 * Holds the app settings and converts them to and from a JSON object with snake_case keys.
 * fromJson fills a default instance one field at a time, so a failure partway keeps the fields
 * already read and leaves the rest at their defaults. toJson writes the same keys back through
 * Json.write. copy builds new station and category lists, so edits to those lists in the copy
 * leave the original's alone.
 */
package nz.melredex.onlineorder.core

/** The app's settings: the shop link, sound, printer stations and known categories. */
class AppSettings(
    /** The shop's base URL. */
    var shopUrl: String = "",
    var sound: Boolean = true,
    /** The printer stations; empty by default. */
    var stations: MutableList<Station> = mutableListOf(),
    /** Category names seen so far; compared case-insensitively. */
    var knownCategories: MutableList<String> = mutableListOf(),
    /** Keep the device awake while charging. */
    var keepAwakeCharging: Boolean = false,
    /** Chime repeat count; clamped to 0..10 when read from JSON. */
    var soundRepeat: Int = 1,
    /** Play the chime loud; off by default. */
    var soundLoud: Boolean = false,
) {

    /** Add `names` to the category list, ignoring blanks and case-insensitive duplicates. */
    fun addCategories(names: Iterable<String>): Boolean {
        var changed = false
        // The trimmed form is what gets stored.
        for (name in names.map { it.trim() }.filter { it.isNotEmpty() }) {
            // Each name is checked against the list as it grows, so one call with ["Pizza", "
            // pizza "] adds only "Pizza" and returns true.
            if (knownCategories.none { it.equals(name, ignoreCase = true) }) {
                knownCategories.add(name)
                changed = true
            }
        }
        return changed
    }

    fun toJson(): String = Json.write(
        linkedMapOf(
            "shop_url" to shopUrl,
            "sound" to sound,
            "stations" to stations.map { it.toMap() },
            "known_categories" to knownCategories,
            "keep_awake_charging" to keepAwakeCharging,
            "sound_repeat" to soundRepeat,
            "sound_loud" to soundLoud,
        )
    )

    /** A deep copy. */
    fun copy(): AppSettings = AppSettings(
        shopUrl = shopUrl,
        sound = sound,
        stations = stations.map { it.copy(categories = ArrayList(it.categories)) }.toMutableList(),
        knownCategories = ArrayList(knownCategories),
        keepAwakeCharging = keepAwakeCharging,
        soundRepeat = soundRepeat,
        soundLoud = soundLoud,
    )

    companion object {
        /** Maximum number of stations. */
        const val MAX_STATIONS = 8

        /** Returns default settings when the text is null; never throws on malformed text. */
        fun fromJson(text: String?): AppSettings {
            val settings = AppSettings()
            if (text == null) return settings
            try {
                val map = Json.parseObject(text)
                settings.shopUrl = P.s(map, "shop_url")
                // Any value other than false, including a missing key, leaves sound on.
                settings.sound = map["sound"] != false
                settings.stations = P.l(map, "stations")
                    .map { Station.from(it) }.toMutableList()
                settings.knownCategories = P.strings(map, "known_categories").toMutableList()
                // Only a literal true turns this on; a missing key or any other value means false.
                settings.keepAwakeCharging = map["keep_awake_charging"] == true
                settings.soundRepeat = if (map.containsKey("sound_repeat")) {
                    // Example: 25 becomes 10 and -3 becomes 0; without the key the repeat count
                    // stays 1.
                    P.n(map, "sound_repeat").toInt().coerceIn(0, 10)
                } else 1
                settings.soundLoud = map["sound_loud"] == true
            } catch (e: Exception) {
                // Malformed settings: keep whatever was read so far.
            }
            return settings
        }

        // A missing or unreadable file reads as null and so gives default settings.
        fun load(file: java.io.File): AppSettings = fromJson(AtomicFiles.read(file))
    }
}
