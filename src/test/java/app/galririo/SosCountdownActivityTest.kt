/*
 * Robolectric tests run the SOS countdown screen on the main looper's clock. When the countdown
 * ends, the page gets __starlingSos(), and its answer sets the status and may start the location
 * share. A cancel sends nothing, silence past the answer wait shows failure, and a locked page
 * sends the ask to MainActivity instead.
 */
package app.galririo

import android.Manifest
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SosCountdownActivityTest {
    @Before fun fresh() = Fresh.reset()

    private val app get() = Fresh.app
    /**
     * setup() runs the whole create-start-resume sequence, so the countdown is already ticking.
     */
    private fun countdown() = Robolectric.buildActivity(SosCountdownActivity::class.java).setup().get()
    /**
     * Advances the main looper's clock, firing every timer due within that span.
     */
    private fun pass(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    private fun status(a: SosCountdownActivity) = a.findViewById<TextView>(R.id.sos_status).text.toString()

    @Test fun tileAndActionOpenTheCountdown() {
        // The tile and action share SosEntry.countdown; its pending intent must target this
        // activity.
        assertEquals(SosCountdownActivity::class.java.name,
            shadowOf(SosEntry.countdown(app)).savedIntent.component!!.className)
    }

    @Test fun aQueuedAnswerShowsAndStartsTheShareOnlyWithLocation() {
        Fresh.page()
        // Both passes reuse one page but get a fresh countdown activity each time.
        for (granted in listOf(true, false)) {
            if (!granted) shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            else shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val a = countdown()
            // One second past the countdown, so its end has surely fired.
            pass(SosPlan.COUNTDOWN_S * 1000L + 1000)
            assertEquals("__starlingSos()", Fresh.lastScript())
            Fresh.bridge().sosSaid("queued")
            ShadowLooper.idleMainLooper()
            assertEquals(app.getString(R.string.sos_queued), status(a))
            // Reading nextStartedService also takes it off the queue. It is non-null only in the
            // granted pass.
            assertEquals(granted, shadowOf(app).nextStartedService != null)
        }
    }

    @Test fun cancelSendsNothingAndNoAnswerFails() {
        Fresh.page()
        val cancelled = Robolectric.buildActivity(SosCountdownActivity::class.java).setup()
        cancelled.get().findViewById<Button>(R.id.sos_cancel).performClick()
        // A cancel may finish the activity; the teardown is run here so its timers go with it.
        if (cancelled.get().isFinishing) cancelled.pause().stop().destroy()
        pass(SosPlan.COUNTDOWN_S * 1000L + 1000)
        assertNull(Fresh.lastScript())
        val a = countdown()
        // No answer is given, so waiting past ANSWER_WAIT_MS plus slack must show the failure
        // text.
        pass(SosPlan.COUNTDOWN_S * 1000L + SosPlan.ANSWER_WAIT_MS + 2000)
        assertEquals(app.getString(R.string.sos_failed), status(a))
    }

    @Test fun aLockedPageOpensTheAppWithTheAsk() {
        Fresh.page()
        // With the page reporting "locked", the countdown's end opens MainActivity carrying the
        // "sos" ask.
        Fresh.bridge().lock("locked")
        countdown()
        pass(SosPlan.COUNTDOWN_S * 1000L + 1000)
        assertEquals("sos", shadowOf(app).nextStartedActivity.getStringExtra(MainActivity.EXTRA_ASK))
    }
}
