package com.selrotra.config

/**
 * Configurazione del mod CobbleSelroTra.
 * Salvata in config/cobble_save_guard/config.json
 */
data class SelroTraConfig(
    /** Intervallo in secondi tra auto-save periodici (0 = disabilitato) */
    val autoSaveIntervalSeconds: Int = 60,

    /** Se true, salva i Pokemon del giocatore al disconnect */
    val saveOnDisconnect: Boolean = true,

    /** Ritardo aggiuntivo in tick per il salvataggio */
    val extraSaveDelayTicks: Int = 0,

    /** Se true, abilita il logging dettagliato */
    val verboseLogging: Boolean = false,

    /** Messaggio mostrato al giocatore durante il disconnect */
    val disconnectSaveMessage: String = "§6[CobbleSelroTra] §eSalvataggio Pokémon in corso...",

    /** Messaggio di conferma per il save forzato di un giocatore */
    val forceSaveSuccessMessage: String = "§a[CobbleSelroTra] §fSave forzato per §e%s§f.",

    /** Messaggio per forzato save-all */
    val forceSaveAllMessage: String = "§6[CobbleSelroTra] §eSalvataggio forzato completato."
)
