package studio.belromex.uzel.model

/** The node the tunnel runs through. */
data class Selection(
    val node: Node,
    /** Whether the node was picked automatically. */
    val auto: Boolean,
)
