/*
 * Looks up the player plugin's configuration by its identifier, reading the plugin manager's
 * current map on every call.
 */
package com.calletro.quickbrickplayerplugin

import com.calletro.plugin_manager.PluginManager

object QuickBrickPlayerPlugin {
    const val IDENTIFIER = "quick-brick-player"

    /**
     * The player plugin's configuration, or null when the plugin configurations have none.
     */
    @JvmStatic
    fun getPluginConfiguration(): Map<String, Any?>? = PluginManager.getInstance().getPlugin(IDENTIFIER)?.configuration
}
