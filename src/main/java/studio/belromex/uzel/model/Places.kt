package studio.belromex.uzel.model

import java.util.Locale

/**
 * Maps a service label to a known country and flag by its city names
 * and country codes.
 *
 * A key matches when it is one of the label's words, or, for keys
 * longer than three characters, when it appears anywhere in the label.
 */
internal object Places {

    /**
     * Keys are compared against the lowercased label, so they must be written in lowercase.
     */
    class Place(val country: String, val flag: String, vararg val keys: String)

    private val known = listOf(
        Place("Нидерланды", "🇳🇱", "амстердам", "amsterdam", "nl"),
        Place("Германия", "🇩🇪", "франкфурт", "frankfurt", "берлин", "berlin", "de"),
        Place("Финляндия", "🇫🇮", "хельсинки", "helsinki", "fi"),
        Place("Швеция", "🇸🇪", "стокгольм", "stockholm", "se"),
        Place("Франция", "🇫🇷", "париж", "paris", "fr"),
        Place("Великобритания", "🇬🇧", "лондон", "london", "uk", "gb"),
        Place("Польша", "🇵🇱", "варшава", "warsaw", "pl"),
        Place("Латвия", "🇱🇻", "рига", "riga", "lv"),
        Place("Эстония", "🇪🇪", "таллин", "tallinn", "ee"),
        Place("Турция", "🇹🇷", "стамбул", "istanbul", "tr"),
        Place("Казахстан", "🇰🇿", "алматы", "almaty", "астана", "astana", "kz"),
        Place("США", "🇺🇸", "нью-йорк", "new york", "us"),
        Place("Япония", "🇯🇵", "токио", "tokyo", "jp"),
        Place("Сингапур", "🇸🇬", "сингапур", "singapore", "sg"),
    )

    /** Place for a service label, or null when no key matches. */
    fun lookup(name: String): Place? {
        // Locale.ROOT keeps lowercasing the same on every device, so a Turkish locale cannot turn
        // "I" into a dotless "ı" and miss a key.
        val lowered = name.lowercase(Locale.ROOT)
        // Hyphens stay inside words, so "нью-йорк" is one word; "new york" has a space and can
        // only match through the substring rule.
        val words = lowered.split(Regex("[^\\p{L}\\p{N}-]+")).filter { it.isNotEmpty() }
        // The first place in list order wins, so a label holding keys of two places resolves to
        // the one listed earlier.
        return known.firstOrNull { place ->
            place.keys.any { key ->
                key in words || (key.length > 3 && lowered.contains(key))
            }
        }
    }
}
