package studio.belromex.uzel.model

import kotlin.math.absoluteValue
import org.json.JSONArray
import org.json.JSONObject
import studio.belromex.uzel.engine.Profile

/** A subscription: its URL plus a flat list of nodes. */
data class Subscription(
    val url: String,
    val nodes: List<Node>,
    val updatedAt: Long,
) {
    /** The host portion of the subscription URL. */
    val host: String get() = url.substringAfter("://").substringBefore("/")

    companion object {
        /** Build a Subscription from parsed profiles, pairing plain links with their xhttp twins. */
        fun fromProfiles(url: String, profiles: List<Profile>): Subscription {
            // Group by the name derived from the profile remark, not the host. The base name
            // strips the "(xhttp)"/"(vision)" suffixes, so a vision node and its xhttp twin
            // share a base name and pair up.
            val groups = profiles.groupBy { baseName(it) }
            val nodes = groups.map { (base, ps) ->
                val xhttp = ps.firstOrNull { it.network == "xhttp" }
                // groupBy never yields an empty group, so when no non-xhttp profile exists the
                // xhttp one stands in and the !! cannot throw. The takeIf below then sets
                // xhttpLink to null.
                val vision = ps.firstOrNull { it.network != "xhttp" } ?: xhttp!!
                // An unknown base name takes the host as its country and the "◎" flag.
                val place = Places.lookup(base)
                Node(
                    id = "sub-" + Integer.toHexString(("${vision.host}:$base").hashCode().absoluteValue),
                    city = base,
                    country = place?.country ?: vision.host,
                    flag = place?.flag ?: "◎",
                    link = vision.link,
                    xhttpLink = xhttp?.link?.takeIf { it != vision.link },
                )
            }
            return Subscription(url, nodes, System.currentTimeMillis())
        }

        // The xhttp suffix is stripped before the vision suffix, so "Riga (vision) (xhttp)"
        // becomes "Riga". A remark that is only a suffix, or blank, falls back to the host.
        private fun baseName(p: Profile): String =
            p.remark
                .replace(Regex("""\s*[(\[]\s*xhttp\s*[)\]]\s*$""", RegexOption.IGNORE_CASE), "")
                .replace(Regex("""\s*[(\[]\s*vision\s*[)\]]\s*$""", RegexOption.IGNORE_CASE), "")
                .trim()
                .ifEmpty { p.host }

        /** JSON ↔ Subscription. */
        fun encode(s: Subscription): String =
            JSONObject()
                .put("url", s.url)
                .put("updatedAt", s.updatedAt)
                .put("nodes", JSONArray(s.nodes.map {
                    // A null xhttpLink is stored as "" and decode turns "" back into null.
                    JSONObject().put("id", it.id).put("city", it.city).put("country", it.country)
                        .put("flag", it.flag).put("link", it.link).put("xhttp", it.xhttpLink ?: "")
                }))
                .toString()

        // Returns null for blank input or any parse failure. A missing updatedAt reads as 0.
        fun decode(json: String?): Subscription? {
            if (json.isNullOrBlank()) return null
            return runCatching {
                val o = JSONObject(json)
                val arr = o.getJSONArray("nodes")
                Subscription(
                    url = o.getString("url"),
                    updatedAt = o.optLong("updatedAt"),
                    nodes = (0 until arr.length()).map { i ->
                        val n = arr.getJSONObject(i)
                        Node(
                            id = n.getString("id"), city = n.getString("city"), country = n.getString("country"),
                            flag = n.getString("flag"), link = n.getString("link"),
                            xhttpLink = n.optString("xhttp").ifEmpty { null },
                        )
                    },
                )
            }.getOrNull()
        }
    }
}
