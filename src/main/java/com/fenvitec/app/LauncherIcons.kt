package com.fenvitec.app

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.util.concurrent.CancellationException

/** Activity-aliases that switch the app icon (must match `<activity-alias>` names in the manifest). */
object LauncherIcons {
    /**
     * "default" is also the recovery target in apply, so it must stay in this list. Every entry
     * needs a matching component, or the PackageManager calls throw.
     */
    val ALIASES = listOf("default", "ramadan", "eid_fitr", "eid_adha", "christmas", "halloween", "valentine")

    fun componentName(ctx: Context, alias: String) =
        ComponentName(ctx.packageName, "com.fenvitec.app.Launcher_$alias")

    /**
     * Enable [alias] exclusively. The enable comes FIRST and the disable LAST, and a
     * successful change is persisted ONLY after both the enable AND the disable sweep
     * ran cleanly.
     *
     * Disable-last means a failure part-way can leave a stale enabled alias, but
     * never ZERO enabled aliases (disable-first with a failure in the gap would
     * leave NOTHING enabled).
     *
     * Returns whether the switch fully completed.
     */
    fun apply(ctx: Context, alias: String): Boolean {
        // Unknown names are rejected before any component state changes.
        if (alias !in ALIASES) return false
        // already the active alias — nothing to switch, but report "applied"
        if (ThemeStore.currentAlias(ctx) == alias) return true
        val pm = ctx.packageManager
        try {
            // Enable first — if this throws, nothing was disabled either, so the
            // current alias is still enabled and the state stays self-consistent.
            pm.setComponentEnabledSetting(
                componentName(ctx, alias),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
            // Every other entry is disabled, including default and any that are already disabled.
            ALIASES.filter { it != alias }.forEach { other ->
                pm.setComponentEnabledSetting(
                    componentName(ctx, other),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                )
            }
            // Only a fully successful swap (enable AND every disable) is recorded.
            ThemeStore.setAlias(ctx, alias)
            return true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Only the exception class is logged, not its message.
            Log.w("TayfTheme", "launcher alias switch failed: ${e.javaClass.simpleName}")
            // Recovery: (1) try a LAST-resort enable of DEFAULT — if another alias
            // was disabled before the throw, leaving ALIASES all disabled would
            // make Android show no icon at all; a no-op if default was already the
            // enabled one. (2) re-tag default as the active alias.
            runCatching {
                // If this enable throws, setAlias below is skipped and the stored alias keeps its
                // previous value.
                pm.setComponentEnabledSetting(
                    componentName(ctx, "default"),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP,
                )
                ThemeStore.setAlias(ctx, "default")
            }
        }
        // This is reached only after a failure, and false is returned even when the recovery
        // succeeded.
        return false
    }
}
