/*
 * The manifest's receivers for alarms and boot: the arrival alarm, and the listener's tick that
 * found no running service together with the device's boot.
 */
package app.galririo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The arrival watch's alarm. */
class ArrivalWatchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = ArrivalWatch.onAlarm(context)
}

/** A listen tick with no running service, and the device's boot. */
class WakeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ListenService.ACTION_TICK -> ListenService.onOrphanTick(context)
            Intent.ACTION_BOOT_COMPLETED -> {
                ArrivalWatch.onBoot(context)
                ListenService.afterRestart(context)
            }
        }
    }
}
