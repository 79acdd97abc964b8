/*
 * Drives the app through its screens as a screenshot tour. ActivityScenario launches MainActivity,
 * and the empty compose rule only finds, waits for and clicks nodes in whatever composition that
 * activity shows. Every step goes through two local helpers: tap clicks a labelled node and
 * picture saves the current window. So the order of calls below is the order of screens a new user
 * walks through.
 */
package com.telrero

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host: Robolectric starts TelreRoApp and MainActivity on a fresh install,
 * the onboarding is walked, each tab is opened, and a picture of each screen goes to
 * target/screens/. `mvn -B test -Dtest=StartApp` (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class StartApp {

    /**
     * Empty because the activity is started by the scenario, not by the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Draws the decor view at its current size into an ARGB bitmap and writes it as a lossless
        // PNG, creating target/screens first when it is missing.
        fun picture(name: String) = scenario.onActivity { activity ->
            val v = activity.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File("target/screens/$name.png").apply { parentFile!!.mkdirs() }.outputStream()
                .use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        fun tap(text: String) {
            // Waits up to 5 s for the label to appear, since screens change asynchronously after
            // the previous click.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
            val node = compose.onNodeWithText(text)
            // runCatching covers nodes with no scrollable parent, where scrolling throws.
            runCatching { node.performScrollTo() }
            node.performClick()
            compose.waitForIdle()
        }
        listOf("welcome", "permissions", "places", "detections", "goal").forEach { step ->
            compose.waitForIdle()
            picture("onboarding-$step")
            tap("Next")
        }
        picture("onboarding-learning-week")
        tap("Not now")
        listOf("Home", "Rules", "Progress", "More").forEach { tab ->
            tap(tab)
            picture(tab.lowercase())
        }
        tap("Rules")
        tap("New rule")
        (1..6).forEach { step ->
            if (step == 2) listOf("Schedule", "Place").forEach(::tap)
            // On step 2 the Schedule and Place options were chosen just above, so this picture
            // shows both selected.
            picture("rule-step-$step")
            // The sixth step ends the wizard with Save rule instead of Next.
            tap(if (step == 6) "Save rule" else "Next")
        }
        // "New rule" showing again means the wizard has closed and the Rules list is back.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("New rule")).fetchSemanticsNodes().isNotEmpty() }
        // The first card made the default, as its actions then read.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Default")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Default"))[0].performClick()
        // Waits for the label to change, which shows the click was handled before the picture is
        // taken.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Not default")).fetchSemanticsNodes().isNotEmpty() }
        picture("rules-with-a-rule")
        tap("Start learning week")
        picture("learning-week-setup")
        scenario.close()
    }
}
