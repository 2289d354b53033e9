/*
 * Runs LocationService under Robolectric from Fresh.reset, each test starting a share from the
 * page with keepSharing false, and checks what reaches the page and the notification: the SOS and
 * check-in actions, fixes and stillness, a timed pause with the shutdown word, and the restart
 * after the process ends.
 */
package app.galririo

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    @Before fun fresh() = Fresh.reset()

    private val app get() = Fresh.app

    private fun share() = Fresh.share(false)

    /**
     * The share's ongoing notification, posted under id 4.
     */
    private fun ongoing() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4)

    @Test fun startPostsTheNotificationWithSosAndCheckinWords() {
        share()
        assertTrue(LocationService.running && LocationService.live)
        assertEquals(LocationService.CHANNEL, ongoing().channelId)
        // Turning the SOS action on and sending two check-in words rebuilds the notification: SOS
        // first, then a reply whose choices put the plain check-in ahead of the words.
        Fresh.bridge().sosAction(true)
        Fresh.bridge().checkinWords("Safe\nDelayed")
        val actions = ongoing().actions
        assertEquals(app.getString(R.string.sos_action), actions[0].title)
        val input = actions[1].remoteInputs.single()
        assertEquals(listOf(app.getString(R.string.checkin_plain), "Safe", "Delayed"), input.choices.map { it.toString() })
        // A reply intent filled as the system would, picking Safe; the receiver hands the word to
        // the page as a quoted string.
        val reply = Intent()
        RemoteInput.addResultsToIntent(arrayOf(input), reply, Bundle().apply { putCharSequence(input.resultKey, "Safe") })
        CheckinReceiver().onReceive(app, reply)
        assertEquals("__starlingCheckin(\"Safe\")", Fresh.lastScript())
    }

    @Test fun fixesReachThePageAndAStillOneIsSeen() {
        share()
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // A GPS fix stamped now at longitude 13.4 with 20 m accuracy; only the latitude varies
        // between fixes.
        fun fix(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 13.4; accuracy = 20f
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        lm.simulateLocation(fix(52.5))
        assertEquals("__starlingFix(52.5, 13.4, 20.0)", Fresh.lastScript())
        assertFalse(LocationService.stillNow)
        // After FAST_TICK_MS of idle time, a second fix 0.00005 degrees of latitude away, about
        // 5.6 m, makes stillNow true.
        ShadowLooper.idleMainLooper(ListenPlan.FAST_TICK_MS, TimeUnit.MILLISECONDS)
        lm.simulateLocation(fix(52.50005))
        ShadowLooper.idleMainLooper()
        assertTrue(LocationService.stillNow)
    }

    @Test fun pauseEndsByItsAlarmAndSilencesTheLastWord() {
        share()
        // While sharing, a shutdown broadcast makes the page run the last-word script.
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        assertEquals("globalThis.__starlingLastWord && __starlingLastWord()", Fresh.lastScript())
        // sharePause(1) sets paused; a shutdown during the pause evaluates nothing, so the marker
        // script stays the last one.
        Fresh.bridge().sharePause(1)
        assertTrue(LocationService.paused)
        PageHost.eval("mark")
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        assertEquals("mark", Fresh.lastScript())
        // Sleeps so the pause end is already past when its alarm fires; PauseEndReceiver resumes
        // only when the stored end is between 1 and now.
        Thread.sleep(5)
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.component?.className == ShareResume.PauseEndReceiver::class.java.name
        }.operation!!.send()
        ShadowLooper.idleMainLooper()
        assertFalse(LocationService.paused)
    }

    @Test fun onlyARememberedShareComesBackAfterTheSystemEndedIt() {
        // The service is destroyed and its start record cleared as if the system ended the
        // process; the remembered share then restarts on the orphan tick.
        share().destroy()
        shadowOf(app).clearStartedServices()
        ShareResume.onOrphanTick(app)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // After shareStop the service is stopped and a second orphan tick starts nothing.
        Fresh.bridge().shareStop()
        assertFalse(LocationService.live)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        ShareResume.onOrphanTick(app)
        assertNull(shadowOf(app).nextStartedService)
    }
}
