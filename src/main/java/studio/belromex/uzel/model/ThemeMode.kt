package studio.belromex.uzel.model

// Theme choice with its display label.
enum class ThemeMode(val label: String) { System("Системная"), Light("Светлая"), Dark("Тёмная") }
