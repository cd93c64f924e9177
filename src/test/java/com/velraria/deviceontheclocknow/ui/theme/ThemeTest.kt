/*
 * Composes the app theme three times in one activity and saves each MaterialTheme.colorScheme it
 * provides. It then checks that the fixed dark and light schemes use the purple, purple-grey and
 * pink colours, and that dynamic colour gives the system's dynamic dark scheme instead.
 */
package com.velraria.deviceontheclocknow.ui.theme

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicDarkColorScheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @Test
    fun fixedSchemesWithoutDynamicColourAndTheSystemsWithIt() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val schemes = mutableMapOf<String, ColorScheme>()
        activity.setContent {
            DeviceOnTheClockNowTheme(darkTheme = true, dynamicColor = false) { schemes["dark"] = MaterialTheme.colorScheme }
            DeviceOnTheClockNowTheme(darkTheme = false, dynamicColor = false) { schemes["light"] = MaterialTheme.colorScheme }
            DeviceOnTheClockNowTheme(darkTheme = true, dynamicColor = true) { schemes["dynamic"] = MaterialTheme.colorScheme }
        }
        // Idling the main looper runs the composition, so the map is filled before the asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(Purple80, PurpleGrey80, Pink80), schemes.getValue("dark").let { listOf(it.primary, it.secondary, it.tertiary) })
        assertEquals(listOf(Purple40, PurpleGrey40, Pink40), schemes.getValue("light").let { listOf(it.primary, it.secondary, it.tertiary) })
        // dynamicDarkColorScheme needs API 31 or higher, so this test relies on Robolectric
        // running at such a level.
        val system = dynamicDarkColorScheme(activity)
        assertEquals(system.primary, schemes.getValue("dynamic").primary)
        assertNotEquals(Purple80, schemes.getValue("dynamic").primary)
    }
}
