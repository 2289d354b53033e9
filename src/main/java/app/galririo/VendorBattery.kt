/*
 * Turns a manufacturer and brand pair into a vendor key, maps that key to an ordered list of
 * settings screens, and launches them one by one until one starts. keyOf feeds screensFor, which
 * open walks, and intentFor builds each Intent from a Screen. An unknown key gives an empty list,
 * so open goes straight to the App-info fallback and returns false. Nothing is cached, so each
 * call rebuilds the list.
 */
package app.galririo

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Each vendor hides "allow this app to keep running" behind its own
 * screens. Every vendor row is a list of candidate screens, tried in order,
 * with the caller's App-info page as the fallback once all miss.
 */
object VendorBattery {

    /** One screen to try: [action] (+ [pkg]) or an explicit [cls].
     *  [intExtras] are added as int extras; [ownPackageExtra], if set, names
     *  an extra that carries this app's package name. */
    class Screen(
        val pkg: String,
        val cls: String? = null,
        val action: String? = null,
        val intExtras: Map<String, Int> = emptyMap(),
        val ownPackageExtra: String? = null,
    )

    const val SAMSUNG = "samsung"
    const val XIAOMI = "xiaomi"
    const val HUAWEI = "huawei"
    const val ONEPLUS = "oneplus"
    const val OPPO = "oppo"
    const val VIVO = "vivo"

    /** The vendor key for a manufacturer / brand pair, or "" if none matches. */
    fun keyOf(manufacturer: String?, brand: String?): String {
        // A null becomes empty and both values are trimmed and lowercased, so a padded or
        // upper-case name still matches, but the match is on the whole value: a longer name that
        // merely contains a listed word does not match.
        val names = listOf(manufacturer, brand).map { it.orEmpty().trim().lowercase() }
        fun has(vararg words: String) = names.any { it in words }
        // Branch order settles conflicts: if manufacturer and brand would map to different keys,
        // the earlier branch wins.
        return when {
            has("samsung") -> SAMSUNG
            has("xiaomi", "redmi", "poco") -> XIAOMI
            has("huawei", "honor") -> HUAWEI
            has("oneplus") -> ONEPLUS
            has("oppo", "realme") -> OPPO
            has("vivo", "iqoo") -> VIVO
            else -> ""
        }
    }

    /** Tried in order; the first that launches wins. */
    fun screensFor(key: String): List<Screen> = when (key) {
        // Each row's order is its launch order. A row may repeat a package with different activity
        // classes, and two rows can share the same screen.
        XIAOMI -> listOf(
            // The "hidden apps" background-activity page, with our package named.
            Screen("com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity", ownPackageExtra = "package_name"),
            // Autostart page, app not pre-selected.
            Screen("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        )
        HUAWEI -> listOf(
            Screen("com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            Screen("com.hihonor.systemmanager",
                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            Screen("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        )
        ONEPLUS -> listOf(
            // Chainlaunch, then ColorOS startup.
            Screen("com.oneplus.security",
                "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
            Screen("com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        )
        OPPO -> listOf(
            // ColorOS startup pages.
            Screen("com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            Screen("com.coloros.safecenter",
                "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            Screen("com.oppo.safe",
                "com.oppo.safe.permission.startup.StartupAppListActivity"),
        )
        VIVO -> listOf(
            // Background startup pages.
            Screen("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            Screen("com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            Screen("com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        )
        // The first screen here is the only one built from an action rather than a class, so
        // intentFor sets its package and the int extra but no component.
        SAMSUNG -> listOf(
            // The checkable app list opened by action with activity_type = 2,
            // then the battery pages.
            Screen("com.samsung.android.lool", action = "com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY",
                intExtras = mapOf("activity_type" to 2)),
            Screen("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
            Screen("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        )
        else -> emptyList()
    }

    /**
     * With an action, the intent is limited to pkg; with cls, the component pins the exact
     * activity. FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity start it.
     */
    private fun intentFor(ctx: Context, s: Screen): Intent {
        val intent = if (s.action != null)
            Intent(s.action).setPackage(s.pkg) else Intent()
        if (s.cls != null) intent.component = ComponentName(s.pkg, s.cls)
        s.intExtras.forEach { (k, v) -> intent.putExtra(k, v) }
        // The extra's name comes from the Screen, and its value is always ctx.packageName.
        s.ownPackageExtra?.let { intent.putExtra(it, ctx.packageName) }
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Open the first vendor screen that launches; true if one did. On a miss
     * it still opens this app's App-info page, and returns false.
     */
    fun open(ctx: Context, key: String): Boolean {
        for (s in screensFor(key)) {
            // A Screen whose activity this vendor doesn't ship throws on
            // launch; catch it and try the next rather than crashing.
            if (runCatching { ctx.startActivity(intentFor(ctx, s)) }.isSuccess) return true
        }
        // The fallback's result is not checked and any failure is swallowed, so the return value
        // stays false either way.
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        return false
    }
}
