/*
 * Drives ListenService, ShareResume and ShareTile under Robolectric from Fresh.reset: listening()
 * boots the page, has it ask to listen while the window is started, starts the service and stops
 * the window, and the tests then send tick, boot and alarm broadcasts and read back alarms,
 * scripts and notifications.
 */
package app.galririo

import android.app.AlarmManager
import android.app.ApplicationExitInfo
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ListenServiceTest {
    @Before fun fresh() = Fresh.reset()

    private val app get() = Fresh.app
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The latest scheduled alarm whose intent carries the given action; null matches an alarm
     * whose intent has no action.
     */
    private fun alarm(action: String?) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .last { shadowOf(it.operation).savedIntent.action == action }
    /**
     * Broadcasts are delivered on the main looper, so each send idles it before the test reads the
     * outcome.
     */
    private fun send(intent: Intent) = app.sendBroadcast(intent).also { ShadowLooper.idleMainLooper() }
    private fun tick() = send(Intent(ListenService.ACTION_TICK).setPackage(app.packageName))

    private fun listening() = run {
        Fresh.page()
        val window = Robolectric.buildActivity(MainActivity::class.java).create().start()
        Fresh.bridge().listen(true)
        val service = Robolectric.buildService(ListenService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        window.stop()
        service
    }

    @Test fun ticksPollThePageUntilAGateCloses() {
        listening()
        // The first tick is armed TICK_MS ahead on the elapsed-realtime clock.
        assertEquals(ListenPlan.TICK_MS, alarm(ListenService.ACTION_TICK).triggerAtTime - SystemClock.elapsedRealtime())
        // Once the page asks for fast reads, a tick evaluates the listen script and rearms
        // FAST_TICK_MS ahead.
        Fresh.bridge().readFast(60_000)
        tick()
        assertEquals("globalThis.__starlingListen && __starlingListen()", Fresh.lastScript())
        assertEquals(ListenPlan.FAST_TICK_MS, alarm(ListenService.ACTION_TICK).triggerAtTime - SystemClock.elapsedRealtime())
        // With the app's notifications hidden the next tick ends listening, and wanted() turns
        // false as well.
        notices.setNotificationsEnabled(false)
        tick()
        assertFalse(ListenService.live || ListenService.wanted(app))
    }

    @Test fun aLostPageIsNoticedUntilTheWindowOpens() {
        listening()
        // A gone render process leaves the page lost: the next tick ends listening and posts the
        // LOST_TAG notice, which opening the window clears.
        Fresh.client().onRenderProcessGone(PageHost.web!!, null)
        tick()
        assertFalse(ListenService.live)
        assertNotNull(notices.getNotification(ListenService.LOST_TAG, 1))
        Robolectric.buildActivity(MainActivity::class.java).create().start()
        assertNull(notices.getNotification(ListenService.LOST_TAG, 1))
    }

    @Test fun anOrphanTickRestartsOnlyAfterTheSystemEndedIt() {
        // The service is destroyed and the started-service record cleared, so any start seen after
        // a tick comes from the orphan path.
        listening().destroy()
        shadowOf(app).clearStartedServices()
        val exits = shadowOf(app.getSystemService(android.app.ActivityManager::class.java))
        // One exit record per reason, stamped just after now; a low-memory exit restarts the
        // service on the next tick, a user-requested one does not.
        for (reason in listOf(ApplicationExitInfo.REASON_LOW_MEMORY, ApplicationExitInfo.REASON_USER_REQUESTED)) {
            exits.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
                .setReason(reason).setTimestamp(System.currentTimeMillis() + 1).build())
            tick()
            assertEquals(reason == ApplicationExitInfo.REASON_LOW_MEMORY, shadowOf(app).nextStartedService != null)
        }
    }

    @Test fun bootReArmsArrivalAndOffersTheListenerWhenTorCannotRun() {
        Fresh.page()
        // Two arrival times, 30 ms and ten minutes ahead; the alarm armed for them is cancelled
        // before the boot broadcast.
        val soon = System.currentTimeMillis() + 30
        Fresh.bridge().arrival("$soon,${soon + 600_000}")
        app.getSystemService(AlarmManager::class.java).cancel(alarm(null).operation)
        // commit() writes at once, so the boot broadcast reads listen and tor as true.
        app.getSharedPreferences("starling", Context.MODE_PRIVATE).edit().putBoolean("listen", true).putBoolean("tor", true).commit()
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNotNull(notices.getNotification(ListenService.LOST_TAG, 1))
        // Waits past the first time so that the fired alarm finds it due: it posts the ARRIVAL_TAG
        // notice and rearms for the second time.
        Thread.sleep(40)
        alarm(null).operation!!.send()
        ShadowLooper.idleMainLooper()
        assertNotNull(notices.getNotification(Events.ARRIVAL_TAG, 1))
        assertEquals(soon + 600_000, alarm(null).triggerAtTime)
    }

    @Test fun shareTileShowsAndStopsTheShare() {
        Fresh.share(true)
        // With a share running the tile shows the on label; one click stops the share and the
        // label turns back to share_tile.
        val tile = Robolectric.buildService(ShareTile::class.java).create().get()
        tile.onStartListening()
        assertEquals(app.getString(R.string.share_tile_on), tile.qsTile.label)
        tile.onClick()
        assertFalse(LocationService.live)
        assertEquals(app.getString(R.string.share_tile), tile.qsTile.label)
    }
}
