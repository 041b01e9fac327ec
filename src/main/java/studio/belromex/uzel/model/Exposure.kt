package studio.belromex.uzel.model

/** Your public address as a site sees it. */
data class Exposure(
    val ip: String,
    val country: String,
    val city: String,
    val isp: String,
)
