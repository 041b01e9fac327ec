/*
 * Lists four connection states in declared order: Off, Connecting, On, Disconnecting.
 */
package studio.belromex.uzel.model

enum class ConnectionState {
    Off,
    Connecting,
    On,
    Disconnecting,
}
