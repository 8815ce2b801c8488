/*
 * Starts the mod. It loads the JSON config first, then passes that one Config instance to the
 * disconnect-save hook, the periodic-save hook and the force-save command, and finally logs the
 * settings in effect. All three hold the same Config reference, so they can see later replacements
 * of config.data.
 */
package com.selrotra

import com.selrotra.commands.ForceSaveCommand
import com.selrotra.config.Config
import com.selrotra.events.PeriodicAutoSave
import com.selrotra.events.SaveOnDisconnect
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback

object CobbleSelroTra : ModInitializer {

    const val MOD_ID = "cobble_save_guard"

    val config = Config()

    override fun onInitialize() {
        println("[CobbleSelroTra] ====================================")
        println("[CobbleSelroTra]  CobbleSelroTra v1.0 in avvio...")
        println("[CobbleSelroTra]  Fix desync save/disconnect Cobblemon")
        println("[CobbleSelroTra] ====================================")

        // Carica la config dal file JSON
        config.load()

        // Registra gli eventi
        SaveOnDisconnect(config).register()
        // Registration happens after load, so each hook is built with the values read from disk,
        // or with the defaults if loading failed.
        PeriodicAutoSave(config).register()

        // Registra il comando di salvataggio forzato
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            ForceSaveCommand.register(dispatcher, config)
        }

        println("[CobbleSelroTra] Inizializzazione completata.")
        // Any interval above zero is printed as a period; for example, 60 prints "ogni 60s". Zero
        // prints "disabilitato".
        println("[CobbleSelroTra] AutoSave: ${if (config.data.autoSaveIntervalSeconds > 0) "ogni ${config.data.autoSaveIntervalSeconds}s" else "disabilitato"}")
        println("[CobbleSelroTra] Save on Disconnect: ${config.data.saveOnDisconnect}")
    }
}
