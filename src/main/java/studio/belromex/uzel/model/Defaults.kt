/*
 * Provides a built-in, read-only list of six SplitApp entries as a top-level value.
 */
package studio.belromex.uzel.model

/**
 * Four entries start with excluded set to true and two with false, in the order listed.
 */
val splitApps = listOf(
    SplitApp("ru.sberbankmobile", "СберБанк", "С", excluded = true),
    SplitApp("ru.gosuslugi", "Госуслуги", "Г", excluded = true),
    SplitApp("ru.yandex.taxi", "Яндекс Go", "Я", excluded = true),
    SplitApp("com.idamob.tinkoff.android", "Т-Банк", "Т", excluded = true),
    SplitApp("org.telegram.messenger", "Telegram", "T", excluded = false),
    SplitApp("com.google.android.youtube", "YouTube", "Y", excluded = false),
)
