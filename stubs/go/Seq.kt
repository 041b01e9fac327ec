/*
 * Stand-in for the gomobile runtime that ships with the Xray core (a native Android library that no
 * registry serves for the JVM). It only keeps the context it is handed.
 */
package go

object Seq {
    var appContext: Any? = null
        private set

    fun setContext(context: Any?) {
        appContext = context
    }
}
