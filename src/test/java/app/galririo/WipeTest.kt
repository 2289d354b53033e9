/*
 * One Robolectric test sets up running services, a stored key, an arrival alarm and notifications,
 * then calls the bridge's wipe. It checks that everything is gone afterwards: both services
 * stopped, the key removed, the alarm cancelled, the channels deleted and the user data cleared.
 */
package app.galririo

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import java.security.KeyStore
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WipeTest {
    @Before fun fresh() = Fresh.reset()

    @Test fun wipeStopsEverythingAndClearsTheData() {
        val app = Fresh.app
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Any key will do, since afterwards only the alias is checked.
        keys.setKeyEntry(KeystoreVault.ALIAS, SecretKeySpec(ByteArray(16), "AES"), null, null)
        Robolectric.buildActivity(MainActivity::class.java).create().start()
        Fresh.bridge().listen(true)
        Fresh.bridge().shareStart(true)
        // Drains the started-service queue in order: the listen service first, then the location
        // share.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        // The services are really created and started, so the wipe has running work to stop.
        Robolectric.buildService(ListenService::class.java, started[0]).create().startCommand(0, 1)
        Robolectric.buildService(LocationService::class.java, started[1]).create().startCommand(0, 1)
        // An arrival five minutes ahead schedules an alarm aimed at ArrivalWatchReceiver.
        assertTrue(Fresh.bridge().arrival("${System.currentTimeMillis() + 300_000}"))
        Fresh.bridge().wipe()
        // Drains the stopped-service queue into class names, so the order of stops does not
        // matter.
        val stopped = generateSequence { shadowOf(app).nextStoppedService?.component?.className }.toSet()
        assertEquals(setOf(ListenService::class.java.name, LocationService::class.java.name), stopped)
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(KeystoreVault.ALIAS))
        // Counts only alarms whose pending intent targets the arrival receiver; none may remain.
        assertEquals(0, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.count {
            shadowOf(it.operation).savedIntent.component?.className == ArrivalWatchReceiver::class.java.name })
        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        assertTrue(nm.notificationChannels.none { it.id in setOf("share", "listen", "events", "events_arrive") })
        // The wipe finishes by asking ActivityManager to clear all user data.
        assertTrue(shadowOf(app.getSystemService(ActivityManager::class.java)).isApplicationUserDataCleared)
    }
}
