/*
 * Counts server ticks at the end of each tick and, once the configured number of seconds has
 * passed, asks CobbleSaver to save everything, skipping the save when no players are returned.
 */
package com.selrotra.events

import com.selrotra.CobbleSaver
import com.selrotra.config.Config
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.minecraft.server.MinecraftServer

class PeriodicAutoSave(private val config: Config) {

    /**
     * Kept across ticks and reset to 0 only when a save is due, so each interval starts counting
     * from zero.
     */
    private var tickCounter = 0

    fun register() {
        ServerTickEvents.END_SERVER_TICK.register { server ->
            tick(server)
        }
        println("[CobbleSelroTra] PeriodicAutoSave registrato.")
    }

    private fun tick(server: MinecraftServer) {
        val intervalSeconds = config.data.autoSaveIntervalSeconds
        // Zero or a negative value turns autosave off and also stops the counter from advancing.
        if (intervalSeconds <= 0) return

        // This assumes 20 ticks per second, so a 300-second interval fires on the 6000th tick.
        tickCounter++
        if (tickCounter >= intervalSeconds * 20) {
            tickCounter = 0
            runAutoSave(server)
        }
    }

    private fun runAutoSave(server: MinecraftServer) {
        val players = server.method_3760().method_14571()
        if (players.isEmpty()) return

        val verbose = config.data.verboseLogging
        if (verbose) {
            println("[CobbleSelroTra] Autosave — ${players.size} player online...")
        }

        val ok = CobbleSaver.saveAll(server, false)

        if (verbose) {
            println("[CobbleSelroTra] Autosave ${if (ok) "completato" else "fallito"}: ${players.size} player.")
        }
    }
}
