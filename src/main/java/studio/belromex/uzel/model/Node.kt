package studio.belromex.uzel.model

data class Node(
    val id: String,
    val city: String,
    val country: String,
    val flag: String,
    val ping: Int? = null,
    /** The node's default share link. */
    val link: String,
    /** The same node's XHTTP share link, if it has one. */
    val xhttpLink: String? = null,
) {
    /** The share link for the given protocol. XHTTP falls back to
     *  the default when a node does not carry one. */
    fun linkFor(protocol: Protocol): String =
        when (protocol) {
            // Auto and Reality share the default link; only XHTTP ever reads xhttpLink.
            Protocol.XHttp -> xhttpLink ?: link
            else -> link
        }
}
