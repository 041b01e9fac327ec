package studio.belromex.uzel.engine

/** Снимок состояния движка: фаза, активный профиль, ошибка, трафик и пинг. */
data class EngineStatus(
    val phase: Phase = Phase.Off,
    val profile: Profile? = null,
    val error: String? = null,
    val downBytes: Long = 0,
    val upBytes: Long = 0,
    val tick: Long = 0,
    /** Последняя задержка до активного узла, мс. */
    val ping: Int? = null,
) {
    /**
     * Engine sets Starting and Stopping itself. Other phases arrive through report().
     */
    enum class Phase { Off, Starting, Running, Stopping }
}
