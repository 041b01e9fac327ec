package studio.belromex.uzel.ui

/** Вкладки нижней панели, в её порядке. */
enum class Tab(val title: String) {
    Home("Узел"),
    Locations("Локации"),
    Plan("Подписка"),
}
