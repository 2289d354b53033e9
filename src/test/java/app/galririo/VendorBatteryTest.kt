/*
 * Checks how VendorBattery maps device names to a vendor key, and how open() walks its intents
 * until one starts.
 */
package app.galririo
import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent
import android.provider.Settings
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
@RunWith(RobolectricTestRunner::class)
class VendorBatteryTest {
    @Test fun keyOf() = with(VendorBattery) {
        // Case and surrounding spaces are ignored.
        assertEquals(SAMSUNG, keyOf(" SAMSUNG ", null))
        assertEquals(XIAOMI, keyOf(null, "Poco"))
        // Names must match whole, so "vivox" and "Redmi Note" give "".
        assertEquals("", keyOf("Redmi Note", "vivox"))
        // The second name decides when both match.
        assertEquals(SAMSUNG, keyOf("Xiaomi", "samsung"))
        assertEquals(OPPO, keyOf("vivo", "realme"))
    }
    @Test fun open() {
        val seen = mutableListOf<Intent>()
        var fail = 1
        val ctx = object : ContextWrapper(Fresh.app) {
            // The first fail calls throw, as if no activity handled them.
            override fun startActivity(i: Intent) { seen += i; if (seen.size <= fail) throw ActivityNotFoundException() }
        }
        // The first intent fails and the second, the autostart screen, starts, so open returns
        // true after two tries.
        assertTrue(VendorBattery.open(ctx, VendorBattery.XIAOMI))
        assertEquals(ctx.packageName, seen[0].getStringExtra("package_name"))
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity", seen[1].component!!.className)
        assertEquals(2, seen.size)
        // With every start failing, all three intents are tried and open returns false.
        seen.clear(); fail = 9
        assertFalse(VendorBattery.open(ctx, VendorBattery.XIAOMI))
        assertEquals(3, seen.size)
        // The last fallback is the app-details settings screen for this package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, seen[2].action)
        assertEquals("package:" + ctx.packageName, seen[2].dataString)
    }
}
