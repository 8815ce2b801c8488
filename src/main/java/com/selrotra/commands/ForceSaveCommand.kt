/*
 * Builds a Brigadier command tree rooted at "selrotra" and routes each branch to a private
 * handler. Handlers read or change data through Cobblemon storage, CobbleSaver, the Config
 * instance or BackupManager, then write colored chat lines back to the command source. Each
 * handler frames its output between LINE separators sent through send. The Config passed to
 * register is captured by the lambdas, so set and reload change the same object that status and
 * force read later. Backup and restore pass a callback to BackupManager and return 1 straight
 * away; their result lines arrive when that callback runs.
 */
package com.selrotra.commands

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.storage.party.PartyPosition
import com.cobblemon.mod.common.api.storage.pc.PCPosition
import com.cobblemon.mod.common.api.storage.pc.PCStore
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Pokemon
import com.mojang.authlib.GameProfile
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.selrotra.CobbleSaver
import com.selrotra.backup.BackupManager
import com.selrotra.config.Config

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2186
import net.minecraft.class_2191
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_3222

/**
 * Registers the whole /selrotra tree. Every subcommand except "backup" and "backup info" sits
 * behind the same requires check with argument 2.
 */
object ForceSaveCommand {

    fun register(dispatcher: CommandDispatcher<class_2168>, config: Config) {
        // Every literal is attached with then to the one root, and each branch has its own
        // requires. Children are only reachable through their parent, so the force target argument
        // is gated by the check on force. The backup branch and its info child carry no requires
        // at all.
        dispatcher.register(
            class_2170.method_9247("selrotra")

                // ── /selrotra force [player] ────────────────────────────────
                .then(class_2170.method_9247("force")
                    .requires { it.method_9259(2) }
                    .executes { forceAll(it.source, config) }
                    .then(class_2170.method_9244("target", class_2186.method_9305())
                        .executes { forceOne(it.source, class_2186.method_9315(it, "target"), config) }
                    )
                )

                // ── /selrotra status ────────────────────────────────────────
                .then(class_2170.method_9247("status")
                    .requires { it.method_9259(2) }
                    .executes { status(it.source, config) }
                )

                // ── /selrotra set <key> <value> ─────────────────────────────
                .then(class_2170.method_9247("set")
                    .requires { it.method_9259(2) }
                    .then(class_2170.method_9244("chiave", StringArgumentType.word())
                        .suggests { _, b ->
                            listOf("autoSave", "saveOnDisconnect", "verboseLogging", "extraDelay")
                                .forEach { b.suggest(it) }
                            // The key suggestions are a fixed list that ignores what has been
                            // typed. buildFuture completes with whatever was added to b.
                            b.buildFuture()
                        }
                        .then(class_2170.method_9244("valore", StringArgumentType.word())
                            .suggests { ctx, b ->
                                when (StringArgumentType.getString(ctx, "chiave").lowercase()) {
                                    "autosave"         -> listOf("0","30","60","120","300").forEach { b.suggest(it) }
                                    "saveondisconnect",
                                    "verboselogging"   -> listOf("true","false").forEach { b.suggest(it) }
                                    "extradelay"       -> listOf("0","2","5","10").forEach { b.suggest(it) }
                                }
                                // The key is lowercased, so "AutoSave" and "autosave" get the same
                                // value list. An unrecognised key adds nothing and an empty future
                                // is returned. setConfig still receives the raw, unlowered
                                // strings.
                                b.buildFuture()
                            }
                            .executes { setConfig(it.source, config,
                                StringArgumentType.getString(it, "chiave"),
                                StringArgumentType.getString(it, "valore")) }
                        )
                    )
                )

                // ── /selrotra reload ────────────────────────────────────────
                .then(class_2170.method_9247("reload")
                    .requires { it.method_9259(2) }
                    .executes {
                        // Reloads into the same Config object the other lambdas hold, so later
                        // status, set and force calls see the values read from disk. Nothing here
                        // catches an exception from reload.
                        config.reload()
                        send(it.source, LINE)
                        send(it.source, "  §a✓ §fConfig ricaricata da disco")
                        send(it.source, LINE)
                        // Returns 1 whatever reload found, so the command always counts as
                        // successful.
                        1
                    }
                )

                // ── /selrotra inspect <target> party / box <n> ──────────────
                .then(class_2170.method_9247("inspect")
                    .requires { it.method_9259(2) }
                    .then(class_2170.method_9244("target", class_2186.method_9305())
                        .then(class_2170.method_9247("party")
                            .executes { inspectParty(it.source, class_2186.method_9315(it, "target")) }
                        )
                        .then(class_2170.method_9247("box")
                            .then(class_2170.method_9244("numero", IntegerArgumentType.integer(1, 50))
                                .executes { inspectBox(
                                    it.source,
                                    class_2186.method_9315(it, "target"),
                                    IntegerArgumentType.getInteger(it, "numero"))
                                }
                            )
                        )
                    )
                )

                // ── /selrotra verify <player> ────────────────────────────────
                .then(class_2170.method_9247("verify")
                    .requires { it.method_9259(2) }
                    .then(class_2170.method_9244("target", class_2186.method_9305())
                        .executes { verify(it.source, class_2186.method_9315(it, "target")) }
                    )
                )

                // ── /selrotra backup [info] ──────────────────────────────────
                .then(class_2170.method_9247("backup")
                    .executes { doBackup(it.source) }
                    .then(class_2170.method_9247("info")
                        .executes { backupInfoSelf(it.source) }
                    )
                )

                // ── /selrotra backups (admin) ────────────────────────────────
                .then(class_2170.method_9247("backups")
                    .requires { it.method_9259(2) }
                    .executes { listBackups(it.source) }
                )

                // ── /selrotra restore <player> ───────────────────────────────
                .then(class_2170.method_9247("restore")
                    .requires { it.method_9259(2) }
                    .then(class_2170.method_9244("target", class_2191.method_9329())
                        .suggests { _, b ->
                            BackupManager.listBackups()
                                .forEach { b.suggest(it.playerName) }
                            // Suggests the playerName of every backup manifest. The handler
                            // receives the resolved argument as a collection of GameProfile and
                            // uses only the first entry.
                            b.buildFuture()
                        }
                        .executes { restore(it.source,
                            class_2191.method_9330(it, "target")) }
                    )
                )
        )
    }

    // ── Force ────────────────────────────────────────────────────────────────

    private fun forceAll(source: class_2168, config: Config): Int {
        // The player list is read before saving. The names and count printed later come from this
        // snapshot, because saveAll returns only one Boolean for the whole server.
        val players = source.method_9211().method_3760().method_14571()
        if (players.isEmpty()) {
            send(source, LINE); send(source, "  §e⚠ §fNessun player online"); send(source, LINE)
            // When the list is empty, saveAll is never called and 0 marks the command as failed.
            return 0
        }
        send(source, LINE)
        send(source, "  §6✦ §6§lForce-Save §8│ §e${players.size} §fplayer")
        send(source, LINE)
        val ok = CobbleSaver.saveAll(source.method_9211(), config.data.verboseLogging)
        if (ok) {
            // Success is all-or-nothing. Every listed player gets a tick, and the total is the
            // list size on both sides, for example 4/4, since there is no per-player result.
            players.forEach { p -> send(source, "  §a✓ §f${p.method_5477().string}") }
            send(source, LINE)
            send(source, "  §a» §fSalvati §e${players.size}§7/§e${players.size} §fplayer")
        } else {
            send(source, "  §c✗ §fSave fallito — controlla i log")
        }
        send(source, LINE)
        return if (ok) 1 else 0
    }

    /**
     * Saves one selected player through savePlayer. Only on success does the target also get a
     * message through method_7353, besides the feedback sent to the source.
     */
    private fun forceOne(source: class_2168, target: class_3222, config: Config): Int {
        val name = target.method_5477().string
        send(source, LINE); send(source, "  §6✦ §6§lForce-Save §8│ §e$name"); send(source, LINE)
        val ok = CobbleSaver.savePlayer(target, config.data.verboseLogging)
        if (ok) {
            send(source, "  §a✓ §fSalvataggio completato")
            target.method_7353(class_2561.method_43470("§6[CSG] §fI tuoi Pokémon sono stati salvati."), false)
        } else {
            send(source, "  §c✗ §fSalvataggio fallito — controlla i log")
        }
        send(source, LINE)
        return if (ok) 1 else 0
    }

    // ── Status & Config ──────────────────────────────────────────────────────

    private fun status(source: class_2168, config: Config): Int {
        val cfg = config.data
        // An interval of zero or below shows as disabled. For example, 60 shows as "60s" and -5
        // shows as disabled.
        val autoSave = if (cfg.autoSaveIntervalSeconds <= 0) "§cDisabilitato" else "§a${cfg.autoSaveIntervalSeconds}§7s"

        send(source, LINE)
        send(source, "  §6✦ §6§lCobbleSelroTra §8│ §fStatus §8& §fConfig")
        send(source, LINE)

        // The command strings differ by setting type. Numeric rows end at the key with a trailing
        // space and no value. Boolean rows append the negation of the current value, so
        // saveOnDisconnect=true gives "/selrotra set saveOnDisconnect false".
        row(source, "AutoSave        ", autoSave,
            "/selrotra set autoSave ", "Intervallo autosave (0 = off)")
        row(source, "Save on Logout  ", boolStr(cfg.saveOnDisconnect),
            "/selrotra set saveOnDisconnect ${!cfg.saveOnDisconnect}", "Salva al disconnect")
        row(source, "Extra Delay     ", "§e${cfg.extraSaveDelayTicks} §7ticks",
            "/selrotra set extraDelay ", "Ritardo extra prima del save")
        row(source, "Verbose Logging ", boolStr(cfg.verboseLogging),
            "/selrotra set verboseLogging ${!cfg.verboseLogging}", "Log dettagliati in console")

        send(source, LINE)
        send(source, "  §8§oClicca un valore per modificarlo")
        send(source, LINE)
        return 1
    }

    /**
     * The supplier given to method_9226 joins label and value as components. The style lambda then
     * attaches a click event carrying cmd and a hover event that shows the hover description, a
     * newline and cmd.
     */
    private fun row(source: class_2168, label: String, value: String, cmd: String, hover: String) {
        source.method_9226({
            class_2561.method_43470("  §7$label §8» ")
                .method_10852(class_2561.method_43470(value))
                .method_27694 { s ->
                    s.method_10958(class_2558(class_2558.class_2559.field_11745, cmd))
                     .method_10949(class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("§e$hover\n§8» §7$cmd")))
                }
        }, false)
    }

    private fun boolStr(b: Boolean) = if (b) "§aAbilitato" else "§cDisabilitato"

    /**
     * getDisplay is read before set so the old value can be shown next to the new one. The new
     * value is read again from Config after set, so it shows what Config reports, not the raw
     * input.
     */
    private fun setConfig(source: class_2168, config: Config, key: String, value: String): Int {
        val old = config.getDisplay(key)
        val ok = config.set(key, value)
        send(source, LINE)
        if (ok) {
            send(source, "  §a✓ §fConfig aggiornata e salvata")
            send(source, "  §f$key §8» §e${config.getDisplay(key)} §8(era §7$old§8)")
        } else {
            // A false result does not say whether the key or the value was rejected. The help line
            // lists the same four keys the suggestions offer.
            send(source, "  §c✗ §fValore o chiave non validi")
            send(source, "  §7Chiavi: §fautoSave§7, §fsaveOnDisconnect§7, §fverboseLogging§7, §fextraDelay")
        }
        send(source, LINE)
        return if (ok) 1 else 0
    }

    // ── Inspect Party ────────────────────────────────────────────────────────

    private fun inspectParty(source: class_2168, target: class_3222): Int {
        val name = target.method_5477().string
        // A failure to fetch the party is reported with the exception message and ends the command
        // with 0. A failure on a single slot is swallowed by safeGet and printed as an empty slot.
        val party = try {
            Cobblemon.storage.getParty(target)
        } catch (e: Exception) {
            send(source, LINE)
            send(source, "  §c✗ §fParty non accessibile: §7${e.message}")
            send(source, LINE)
            return 0
        }
        send(source, LINE)
        send(source, "  §b✦ §b§lParty §8│ §e§l$name")
        send(source, LINE)
        var count = 0
        // Slots 0 to 5 are probed and printed as 1 to 6, with empty ones included, so the listing
        // is six lines. pad=1 leaves single digits unpadded.
        for (slot in 0 until 6) {
            val pk = safeGet { party.get(PartyPosition(slot)) }
            send(source, slotLine(slot + 1, pk, pad = 1))
            if (pk != null) count++
        }
        send(source, LINE)
        send(source, "  §7Totale §8» §a$count§7/§a6 §fPokémon")
        send(source, LINE)
        return 1
    }

    // ── Inspect Box ──────────────────────────────────────────────────────────

    private fun inspectBox(source: class_2168, target: class_3222, boxNumber: Int): Int {
        val name = target.method_5477().string
        val pc = try {
            Cobblemon.storage.getPC(target)
        } catch (e: Exception) {
            send(source, LINE)
            send(source, "  §c✗ §fPC non accessibile: §7${e.message}")
            send(source, LINE)
            return 0
        }

        // boxNumber is 1-based within the argument range 1..50, but the PC may hold fewer boxes.
        // For example, a PC with 8 boxes and box 10 requested prints "max 8" and returns 0.
        val boxCount = pcBoxCount(pc)
        if (boxNumber > boxCount) {
            send(source, LINE)
            send(source, "  §c✗ §fBox §e$boxNumber §fnon esiste §8(max §e$boxCount§8)")
            send(source, LINE)
            return 0
        }

        send(source, LINE)
        send(source, "  §b✦ §b§lBox §e§l$boxNumber§7/§e$boxCount §8│ §e§l$name")
        send(source, LINE)

        var count = 0
        // emptyStreak folds runs of empty slots into one summary line. It is flushed before the
        // next occupied slot and once more after the loop.
        var emptyStreak = 0
        val boxIdx = boxNumber - 1

        // Each box is scanned as 30 slots, indices 0 to 29. Every PCPosition is built from the
        // 0-based box index.
        for (slot in 0 until 30) {
            val pos = PCPosition(boxIdx, slot)
            val pk = safeGet { pc.get(pos) }
            if (pk == null) {
                emptyStreak++
                continue
            }
            if (emptyStreak > 0) {
                send(source, "  §8  ⋯ $emptyStreak slot vuoti")
                emptyStreak = 0
            }
            // pad=2 turns "1" into " 1" so that one-digit and two-digit slots line up.
            send(source, slotLine(slot + 1, pk, pad = 2))
            count++
        }

        // A streak of 30 means no slot was occupied. For example, with only slots 3 and 7 filled,
        // the output is "⋯ 2", slot 3, "⋯ 3", slot 7, then "⋯ 23" after the loop, covering all 30
        // slots.
        if (emptyStreak == 30) send(source, "  §7Box vuoto")
        else if (emptyStreak > 0) send(source, "  §8  ⋯ $emptyStreak slot vuoti")

        send(source, LINE)
        send(source, "  §7Box §e$boxNumber §8» §a$count§7/§a30 §fPokémon")
        send(source, LINE)
        return 1
    }

    // ── Verify ───────────────────────────────────────────────────────────────

    private fun verify(source: class_2168, target: class_3222): Int {
        val name = target.method_5477().string
        send(source, LINE)
        send(source, "  §a✦ §a§lVerifica Integrità §8│ §e§l$name")
        send(source, LINE)

        // allOk only records whether the party and the PC could be fetched. A failing slot goes
        // through safeGet and only lowers the count.
        var allOk = true

        // Party
        try {
            val party = Cobblemon.storage.getParty(target)
            var n = 0
            for (i in 0 until 6) { if (safeGet { party.get(PartyPosition(i)) } != null) n++ }
            send(source, "  §fParty    §8» §a$n §7Pokémon  §8│ §a✓ §7caricato")
        } catch (e: Exception) {
            // The exception message is cut to 28 characters. A null message is printed as the text
            // "null" by the string template.
            send(source, "  §fParty    §8» §c✗ §7${e.message?.take(28)}")
            allOk = false
        }

        // PC
        try {
            val pc = Cobblemon.storage.getPC(target)
            // Every box is counted at 30 slots each. For example, 2 boxes holding 5 Pokémon in
            // total print "5" and "2 box".
            val boxes = pcBoxCount(pc)
            var n = 0
            for (b in 0 until boxes) {
                for (s in 0 until 30) {
                    if (safeGet { pc.get(PCPosition(b, s)) } != null) n++
                }
            }
            send(source, "  §fPC       §8» §a$n §7Pokémon  §8│ §e$boxes §7box")
        } catch (e: Exception) {
            send(source, "  §fPC       §8» §c✗ §7${e.message?.take(28)}")
            allOk = false
        }

        // Save factory
        val factoryFound = CobbleSaver.findFactory() != null
        // The factory check runs whatever the storage checks gave. In the summary, any storage
        // error takes precedence, and the factory-only warning appears only when allOk is true.
        if (factoryFound)
            send(source, "  §fSave     §8» §a✓ §7Factory Cobblemon trovata")
        else
            send(source, "  §fSave     §8» §c✗ §7Factory non trovata — controlla i log")

        send(source, LINE)
        if (allOk && factoryFound)
            send(source, "  §a✓ §fTutti i dati sono accessibili e salvabili")
        else if (allOk)
            send(source, "  §e⚠ §fDati accessibili, ma il force-save ha problemi")
        else
            send(source, "  §c✗ §fRilevati errori — controlla i log")
        send(source, LINE)
        // Returns 1 even when errors were reported, so the result only tells that the verification
        // ran.
        return 1
    }

    // ── Backup ───────────────────────────────────────────────────────────────

    private fun doBackup(source: class_2168): Int {
        // When method_44023 yields null, the command stops with 0 before any header is sent.
        val player = source.method_44023() ?: run {
            send(source, "  §c✗ §fSolo i giocatori possono fare un backup")
            return 0
        }
        send(source, LINE)
        send(source, "  §d✦ §d§lBackup §8│ §e§l${player.method_5477().string}")
        send(source, LINE)
        send(source, "  §7Salvataggio in corso...")

        // The method returns 1 as soon as backupAsync has the callback. The result lines are sent
        // whenever the callback runs, after the "in corso" line, and a null error shows the
        // generic unknown-error text.
        BackupManager.backupAsync(player) { result ->
            send(source, LINE)
            if (!result.success) {
                send(source, "  §c✗ §fBackup fallito§7: ${result.error ?: "errore sconosciuto"}")
            } else {
                send(source, "  §a✓ §fBackup completato")
                send(source, "  §fParty §8» §a${result.partyCount} §8│ §fPC §8» §a${result.pcCount} §7Pokémon")
                send(source, "  §8${result.fileCount} file salvati §8· §7sovrascrive il precedente")
            }
            send(source, LINE)
        }
        return 1
    }

    private fun backupInfoSelf(source: class_2168): Int {
        val player = source.method_44023() ?: run {
            send(source, "  §c✗ §fSolo i giocatori possono usare questo comando")
            return 0
        }
        // The manifest is looked up by the player's method_5667 value. Null means no backup exists
        // and leads to the hint text.
        val m = BackupManager.getManifest(player.method_5667())
        send(source, LINE)
        send(source, "  §d✦ §d§lIl tuo Backup")
        send(source, LINE)
        if (m == null) {
            send(source, "  §7Non hai ancora nessun backup.")
            send(source, "  §8Usa §f/selrotra backup §8per crearne uno")
        } else {
            send(source, "  §fData §8» §e${formatDate(m.timestamp)}")
            send(source, "  §fParty §8» §a${m.partyCount} §8│ §fPC §8» §a${m.pcCount} §7Pokémon")
        }
        send(source, LINE)
        return 1
    }

    // ── Backups list + Restore ───────────────────────────────────────────────

    private fun listBackups(source: class_2168): Int {
        val all = BackupManager.listBackups()
        send(source, LINE)
        send(source, "  §6✦ §6§lBackup Esistenti §8│ §e${all.size}")
        send(source, LINE)
        if (all.isEmpty()) {
            send(source, "  §7Nessun backup presente.")
        } else {
            // Each manifest prints its party and PC counts joined by "+". For example, 6 and 40
            // print as "6+40".
            all.forEach { m ->
                send(source, "  §f${m.playerName} §8» §a${m.partyCount}§7+§a${m.pcCount} §7Pokémon §8· §7${formatDate(m.timestamp)}")
            }
        }
        send(source, LINE)
        send(source, "  §8§oRipristina con §7/selrotra restore <player>")
        send(source, LINE)
        return 1
    }

    private fun restore(source: class_2168, profiles: Collection<GameProfile>): Int {
        val server = source.method_9211()
        // An empty profile collection prints one error line with no LINE framing and returns 0.
        val profile = profiles.firstOrNull() ?: run {
            send(source, "  §c✗ §fGiocatore non trovato"); return 0
        }
        val uuid: UUID = profile.id

        // The backup is checked before anything asynchronous starts. A missing backup returns 0
        // and restoreAsync is never called.
        if (!BackupManager.hasBackup(uuid)) {
            send(source, LINE)
            send(source, "  §c✗ §fNessun backup per §e${profile.name}")
            send(source, LINE)
            return 0
        }

        send(source, LINE)
        send(source, "  §a✦ §a§lRestore §8│ §e§l${profile.name}")
        send(source, LINE)
        send(source, "  §7Ripristino in corso...")

        // Manifest details are printed only when result.manifest is non-null. wasOnline adds the
        // warning line on success only, and the method returns 1 before the callback runs.
        BackupManager.restoreAsync(server!!, uuid) { result ->
            send(source, LINE)
            if (!result.success) {
                send(source, "  §c✗ §fRestore fallito§7: ${result.error ?: "errore sconosciuto"}")
            } else {
                send(source, "  §a✓ §fBackup ripristinato")
                result.manifest?.let { m ->
                    send(source, "  §fParty §8» §a${m.partyCount} §8│ §fPC §8» §a${m.pcCount} §7Pokémon")
                    send(source, "  §8Backup del §7${formatDate(m.timestamp)}")
                }
                if (result.wasOnline)
                    send(source, "  §e⚠ §fPlayer disconnesso — vedrà i Pokémon al rientro")
            }
            send(source, LINE)
        }
        return 1
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun slotLine(slot: Int, pk: Pokemon?, pad: Int): String {
        // The slot number is left-padded to pad characters. With pad=2, 5 becomes " 5" and 12
        // stays "12".
        val idx = slot.toString().padStart(pad)
        if (pk == null) return "  §7[§8$idx§7] §8vuoto"
        val rawName = displayName(pk)
        // Names over 13 characters keep their first 12 characters plus "…", so the result is still
        // 13 characters. A name of exactly 13 characters is kept as is.
        val name = if (rawName.length > 13) rawName.take(12) + "…" else rawName
        // Left-justified to 13 characters so the level column lines up across rows.
        val paddedName = "%-13s".format(name)
        // A non-shiny Pokémon gets one space in place of the star, keeping the same column width.
        val shiny = if (isShiny(pk)) "§d★§r" else " "
        val gender = genderStr(pk)
        val lvl = "§eLv.${level(pk)}"
        val nick = nickname(pk)?.let { " §8\"§7$it§8\"" } ?: ""
        return "  §7[§f$idx§7] $shiny §a$paddedName §8│ $lvl §8│ $gender$nick"
    }

    /**
     * Tries the display name first, then the species translated name, and finally "???" if both
     * throw.
     */
    private fun displayName(pk: Pokemon): String = try { pk.getDisplayName().string }
        catch (_: Exception) { try { pk.species.translatedName.string } catch (_: Exception) { "???" } }
    private fun level(pk: Pokemon) = pk.level
    private fun isShiny(pk: Pokemon) = pk.shiny
    private fun nickname(pk: Pokemon) = pk.nickname?.string?.takeIf { it.isNotBlank() }
    private fun genderStr(pk: Pokemon) = when (pk.gender) {
        Gender.MALE -> "§b♂"; Gender.FEMALE -> "§d♀"; Gender.GENDERLESS -> "§7∅"
    }
    private fun pcBoxCount(pc: PCStore) = pc.boxes.size
    /**
     * A new SimpleDateFormat is created per call and formats the timestamp as epoch milliseconds
     * in the JVM default time zone.
     */
    private fun formatDate(ts: Long): String =
        SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date(ts))
    /**
     * Any exception becomes null. Callers therefore cannot tell a failing slot from an empty one.
     */
    private fun <T> safeGet(block: () -> T): T? = try { block() } catch (_: Exception) { null }
    /**
     * Each message is wrapped as a literal component and passed to the source through method_9226,
     * with false as the second argument.
     */
    private fun send(source: class_2168, text: String) {
        source.method_9226({ class_2561.method_43470(text) }, false)
    }

    /**
     * Uses dark gray (§8) struck-through (§m) spaces to draw a rule, then §r resets formatting so
     * the next text is unaffected.
     */
    private const val LINE = "§8§m                                                      §r"
}
