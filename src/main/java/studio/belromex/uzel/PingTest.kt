package studio.belromex.uzel

/** Идущая проверка задержек: какой сервер меряется сейчас и какие уже готовы. */
data class PingTest(val current: String, val done: Set<String>)
