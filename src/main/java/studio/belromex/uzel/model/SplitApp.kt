/*
 * Immutable record of an app's package name, title, letter and excluded flag.
 */
package studio.belromex.uzel.model

data class SplitApp(
    val pkg: String,
    val title: String,
    val letter: String,
    val excluded: Boolean,
)
