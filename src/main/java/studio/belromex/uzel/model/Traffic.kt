package studio.belromex.uzel.model

/** Current download and upload rates, plus an optional [ping]. */
data class Traffic(val down: Float = 0f, val up: Float = 0f, val ping: Int? = null)
