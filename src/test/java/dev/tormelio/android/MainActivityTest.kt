/*
 * Robolectric test that the app's first screen offers adding a host by link and asks for the
 * notification permission when it starts.
 */
package dev.tormelio.android

import dev.tormelio.stubs.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun startsOnTheAddHostScreen() {
        val screen = Screen.launch()
        assertEquals("Tormelio", screen.activity.getString(R.string.app_name))
        assertTrue(screen.has("Add by link"))
        // The permission request is the only system event so far, and nothing answers it in this
        // test.
        assertEquals(listOf("permission asked: android.permission.POST_NOTIFICATIONS (answer: grant | deny)"), screen.systemEvents())
        screen.close()
    }
}
