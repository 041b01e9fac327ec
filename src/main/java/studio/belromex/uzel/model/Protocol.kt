package studio.belromex.uzel.model

/**
 * label and hint are shown text; the link for each value is picked in Node.linkFor.
 */
enum class Protocol(
    val label: String,
    val hint: String,
) {
    /** Runs the node's default link. */
    Auto("Авто", "Vision, если узел его умеет"),
    /** Runs the node's default link. */
    Reality("Vision", "Маскируется под обычный сайт"),
    /** Runs the node's XHTTP link when it has one. */
    XHttp("XHTTP", "Стабильнее на капризных сетях"),
}
