/*
 * Launches MainActivity twice under Robolectric and checks the first screen. The first launch must
 * show onboarding; after "Пропустить" it must show the tabs. The second launch must go straight to
 * the tabs, so the skip has to be remembered after the first activity is gone. The reset step
 * drops the view-model factory's cached Application before the test runs.
 */
package studio.belromex.uzel

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The start: MainActivity under Robolectric, and what its first screen shows. */
@RunWith(AndroidJUnit4::class)
class LaunchTest {
    /**
     * An empty compose rule has no activity of its own; it finds the one ActivityScenario starts.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun reset() = forgetEarlierApplications()

    @Test
    fun firstRunShowsOnboardingThenTheTabsForGood() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Dumps the semantics tree to standard output, for reading when an assertion below
            // fails.
            println(rule.onRoot().printToString())
            rule.onNodeWithText("Соединение, которое не спрашивает лишнего. Один тап — и трафик идёт по своему маршруту.").assertExists()
            rule.onNodeWithText("Пропустить").performClick()
            rule.onNodeWithText("Включить").assertExists()
            rule.onNodeWithText("Локации").assertExists()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Включить").assertExists()
            rule.onNodeWithText("Пропустить").assertDoesNotExist()
        }
    }
}
