/*
 * Keeps the mod's settings in memory as an immutable SelroTraConfig and mirrors them to a
 * pretty-printed JSON file, using a path relative to the working directory. load creates the
 * directory and a default file when they are missing, then parses the file, and it falls back to
 * in-memory defaults on any error. set checks one named field, swaps in a copy holding the new
 * value, and rewrites the whole file. save and saveDefaults only log write errors and never throw.
 */
package com.selrotra.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileReader
import java.io.FileWriter

/**
 * Gestisce il caricamento/salvataggio della configurazione JSON.
 * Path: config/cobble_save_guard/config.json
 */
class Config {

    private val gson = GsonBuilder().setPrettyPrinting().create()
    private val configDir = File("config/cobble_save_guard")
    private val configFile = File(configDir, "config.json")

    /**
     * Callers can read this but not assign it. Only load and set replace it, always with a whole
     * new object, so a reference taken earlier keeps its old values.
     */
    var data: SelroTraConfig = SelroTraConfig()
        private set

    /**
     * Carica la config dal file. Se non esiste, crea la config di default.
     */
    fun load() {
        if (!configDir.exists()) {
            configDir.mkdirs()
        }

        // On first run, defaults are written here and then read back by the parse below, so both
        // paths go through the same deserialization.
        if (!configFile.exists()) {
            saveDefaults()
        }

        try {
            FileReader(configFile).use { reader ->
                data = gson.fromJson(reader, SelroTraConfig::class.java)
            }
            println("[CobbleSelroTra] Config caricata: autoSave=${data.autoSaveIntervalSeconds}s, " +
                    "saveOnDisconnect=${data.saveOnDisconnect}")
        } catch (e: Exception) {
            println("[CobbleSelroTra] ERRORE config: ${e.message}")
            data = SelroTraConfig() // Fallback ai default
        }
    }

    /**
     * Ricarica la config dal file.
     */
    fun reload() {
        load()
    }

    /**
     * Salva la configurazione corrente su file.
     */
    fun save() {
        try {
            if (!configDir.exists()) configDir.mkdirs()
            FileWriter(configFile).use { writer ->
                gson.toJson(data, writer)
            }
        } catch (e: Exception) {
            println("[CobbleSelroTra] ERRORE scrittura config: ${e.message}")
        }
    }

    /**
     * Aggiorna un campo di configurazione.
     * Supporta: saveOnDisconnect, autoSave, extraDelay, verboseLogging
     */
    fun set(key: String, value: String): Boolean {
        // Keys match case-insensitively, and the interval and delay each accept a short alias;
        // "AutoSave" and "autosaveintervalseconds" both hit the same branch. The message fields
        // cannot be changed through this method.
        when (key.lowercase()) {
            "saveondisconnect" -> {
                val bool = parseBool(value) ?: return false
                data = data.copy(saveOnDisconnect = bool)
            }
            "autosaveintervalseconds", "autosave" -> {
                // Zero is accepted and turns periodic saving off. Input such as "-5" or "abc"
                // makes the method return false without touching data.
                val int = value.toIntOrNull()?.takeIf { it >= 0 } ?: return false
                data = data.copy(autoSaveIntervalSeconds = int)
            }
            "extrasavedelayticks", "extradelay" -> {
                val int = value.toIntOrNull()?.takeIf { it >= 0 } ?: return false
                data = data.copy(extraSaveDelayTicks = int)
            }
            "verboselogging" -> {
                val bool = parseBool(value) ?: return false
                data = data.copy(verboseLogging = bool)
            }
            else -> return false
        }
        // This is reached only after a valid key and value, and it persists every field, not just
        // the one that changed.
        save()
        return true
    }

    /**
     * Restituisce il valore corrente di un campo come stringa.
     */
    fun getDisplay(key: String): String = when (key.lowercase()) {
        "saveondisconnect" -> data.saveOnDisconnect.toString()
        "extrasavedelayticks", "extradelay" -> "${data.extraSaveDelayTicks} ticks"
        "autosaveintervalseconds", "autosave" -> "${data.autoSaveIntervalSeconds}s"
        "verboselogging" -> data.verboseLogging.toString()
        else -> "?"
    }

    /**
     * Matching is case-insensitive: "ON" gives true. An unlisted word such as "2" gives null,
     * which makes set reject the value.
     */
    private fun parseBool(s: String): Boolean? = when (s.lowercase()) {
        "true", "1", "on", "yes" -> true
        "false", "0", "off", "no" -> false
        else -> null
    }

    /**
     * Writes a fresh SelroTraConfig instead of the current data, so the result never depends on
     * earlier set calls.
     */
    private fun saveDefaults() {
        try {
            FileWriter(configFile).use { writer ->
                gson.toJson(SelroTraConfig(), writer)
            }
            println("[CobbleSelroTra] Config di default creata in ${configFile.path}")
        } catch (e: Exception) {
            println("[CobbleSelroTra] ERRORE scrittura config default: ${e.message}")
        }
    }
}
