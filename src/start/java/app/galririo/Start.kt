/*
 * The README's start: under Robolectric, the launcher intent creates MainActivity through create,
 * start and resume; it prints the page's URL, the bridge on it and the services that run.
 * A launcher, not a test: surefire does not pick it up.
 */
package app.galririo

import android.content.Intent
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun start() {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        Robolectric.buildActivity(MainActivity::class.java, launch).create().start().resume()
        val web = shadowOf(PageHost.web!!)
        println("page: ${web.lastLoadedUrl}")
        println("bridge: ${PageHost.BRIDGE} (${web.getJavascriptInterface(PageHost.BRIDGE)?.javaClass?.simpleName})")
        val services = mutableListOf<String>()
        while (true) services += shadowOf(app).nextStartedService?.component?.shortClassName ?: break
        println("services: ${if (services.isEmpty()) "none" else services.joinToString()}")
    }
}

fun main() {
    val result = JUnitCore.runClasses(Launch::class.java)
    result.failures.forEach { println(it.trace) }
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}
