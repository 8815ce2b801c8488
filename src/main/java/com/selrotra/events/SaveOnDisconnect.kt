/*
 * Hooks the disconnect event so that, when the config allows it, the leaving player is saved
 * synchronously through CobbleSaver.
 */
package com.selrotra.events

import com.selrotra.CobbleSaver
import com.selrotra.config.Config
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents

class SaveOnDisconnect(private val config: Config) {

    fun register() {
        // The flag is read on every disconnect, so changing it takes effect without registering
        // again.
        ServerPlayConnectionEvents.DISCONNECT.register { handler, server ->
            if (!config.data.saveOnDisconnect) return@register

            // ─── Sincrono ───────────────────────────────────────────────────
            // Salva sincronamente il player che si sta disconnettendo
            CobbleSaver.saveSyncOnDisconnect(handler.field_14140, config.data.verboseLogging)
        }
        println("[CobbleSelroTra] SaveOnDisconnect (sincrono) registrato.")
    }
}
