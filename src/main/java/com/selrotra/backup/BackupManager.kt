/*
 * Copies a player's Cobblemon party and PC files, their .old companions and any UUID-named file
 * under the world's cobblemonplayerdata folder into a per-UUID backup folder, and copies them back
 * on restore. Both operations reserve the UUID in inProgress on the calling thread and run the
 * file copying on one shared IO thread. They then deliver the result through server.execute, which
 * also releases the reservation. A backup writes a data folder plus manifest.json listing the
 * relative paths it copied, and restore walks that list to map each path to its live location.
 */
package com.selrotra.backup

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.storage.party.PartyPosition
import com.cobblemon.mod.common.api.storage.pc.PCPosition
import com.google.gson.GsonBuilder
import com.selrotra.CobbleSaver
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_5218
import net.minecraft.server.MinecraftServer

object BackupManager {

    /**
     * Saved as manifest.json next to the data folder. files holds relative paths under data such
     * as party/X or pc/X.old.cobbleold, and timestamp is System.currentTimeMillis at backup time.
     */
    data class Manifest(
        val playerName: String,
        val uuid: String,
        val timestamp: Long,
        val partyCount: Int,
        val pcCount: Int,
        val files: List<String>
    )

    data class BackupResult(
        val success: Boolean,
        val fileCount: Int,
        val partyCount: Int,
        val pcCount: Int,
        val error: String? = null
    )

    data class RestoreResult(
        val success: Boolean,
        val manifest: Manifest? = null,
        val wasOnline: Boolean = false,
        val error: String? = null
    )

    private val gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * This is a relative path, so it resolves against the process working directory, with one
     * subfolder per UUID.
     */
    private val backupsDir = File("config/cobble_save_guard/backups")
    /**
     * Holds the UUIDs whose backup or restore is under way. add returns false for a UUID already
     * present, which is how a second request for the same player is refused.
     */
    private val inProgress = ConcurrentHashMap.newKeySet<UUID>()

    /**
     * With one worker thread, copies run one at a time in submission order. It is a daemon thread,
     * so it does not keep the JVM alive.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "CSG-IO").apply { isDaemon = true }
    }

    /**
     * Failures found before the task is queued call the callback directly on the calling thread.
     * Results from the worker arrive on the server thread instead.
     */
    fun backupAsync(player: class_3222, callback: (BackupResult) -> Unit) {
        val server = player.field_13995 ?: run {
            callback(BackupResult(false, 0, 0, 0, "server non disponibile"))
            return
        }

        val uuid = player.method_5667()
        if (!inProgress.add(uuid)) {
            callback(BackupResult(false, 0, 0, 0, "operazione già in corso per $uuid"))
            return
        }

        // Counts, paths and the name are read here on the calling thread, and the worker uses only
        // these captured values.
        val partyCount = countParty(player)
        val pcCount    = countPC(player)

        val partyFile = CobbleSaver.getPartyFile(uuid)
        val pcFile    = CobbleSaver.getPCFile(uuid)

        val worldRoot = server.method_27050(class_5218.field_24188).toFile()
        val playerName = player.method_5477().string

        // This is called on the calling thread before the copy task is queued, so it runs ahead of
        // the worker's file reads.
        CobbleSaver.saveSinglePlayerSync(player)

        ioExecutor.submit {
            try {
                val filesToCopy = buildFilesToCopy(uuid, partyFile, pcFile, worldRoot)
                if (filesToCopy.isEmpty()) {
                    server.execute {
                        callback(BackupResult(false, 0, 0, 0, "nessun file trovato"))
                        // The UUID is released only after the callback has run, on the server
                        // thread.
                        inProgress.remove(uuid)
                    }
                    return@submit
                }

                val target = File(backupsDir, uuid.toString())
                // Any earlier backup for this UUID is deleted first, so only the latest backup per
                // player is kept.
                if (target.exists()) target.deleteRecursively()
                val dataDir = File(target, "data").also { it.mkdirs() }

                val saved = mutableListOf<String>()
                for ((src, rel) in filesToCopy) {
                    val dest = File(dataDir, rel)
                    dest.parentFile.mkdirs()
                    Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    saved.add(rel)
                }

                val manifest = Manifest(
                    playerName = playerName,
                    uuid = uuid.toString(),
                    timestamp = System.currentTimeMillis(),
                    partyCount = partyCount,
                    pcCount = pcCount,
                    files = saved
                )
                File(target, "manifest.json").writeText(gson.toJson(manifest))

                server.execute {
                    callback(BackupResult(true, saved.size, partyCount, pcCount))
                    inProgress.remove(uuid)
                }
            } catch (e: Exception) {
                println("[CobbleSelroTra] ERRORE backup: ${e.message}")
                server.execute {
                    callback(BackupResult(false, 0, 0, 0, e.message))
                    inProgress.remove(uuid)
                }
            }
        }
    }

    /**
     * Shares the inProgress reservation with backupAsync, so a restore is refused while a backup
     * for the same player is running, and the reverse.
     */
    fun restoreAsync(server: MinecraftServer, uuid: UUID, callback: (RestoreResult) -> Unit) {
        if (!inProgress.add(uuid)) {
            callback(RestoreResult(false, error = "operazione già in corso per $uuid"))
            return
        }

        val manifest = getManifest(uuid) ?: run {
            inProgress.remove(uuid)
            callback(RestoreResult(false, error = "nessun backup trovato"))
            return
        }

        val dataDir = File(backupsDir, "$uuid/data")
        if (!dataDir.exists()) {
            inProgress.remove(uuid)
            callback(RestoreResult(false, manifest, error = "dati backup mancanti"))
            return
        }

        // wasOnline reflects presence at call time. The player is looked up again after copying,
        // so someone who left in between gets no message.
        val online    = server.method_3760().method_14602(uuid)
        val wasOnline = online != null
        val worldRoot = server.method_27050(class_5218.field_24188).toFile()

        if (online != null) CobbleSaver.prepareForRestore(uuid)

        ioExecutor.submit {
            try {
                // Aspetta che tutti i save in queue terminino prima di sovrascrivere i file
                CobbleSaver.flushExecutorBlocking(5)

                for (rel in manifest.files) {
                    val src = File(dataDir, rel)
                    // Listed files missing from the data folder, and paths with no live
                    // destination, are skipped without error.
                    if (!src.exists()) continue
                    val dest = resolveRestoreDest(rel, uuid, worldRoot) ?: continue
                    dest.parentFile?.mkdirs()
                    Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
                server.execute {
                    // Called on the server thread only after every copy has finished.
                    CobbleSaver.invalidateCache(uuid)
                    server.method_3760().method_14602(uuid)?.field_13987?.method_52396(
                        class_2561.method_43470(
                            "§6[CobbleSelroTra] §fBackup ripristinato — rientra per vedere i tuoi Pokémon."
                        )
                    )
                    callback(RestoreResult(true, manifest, wasOnline))
                    inProgress.remove(uuid)
                }
            } catch (e: Exception) {
                println("[CobbleSelroTra] ERRORE restore: ${e.message}")
                server.execute {
                    // Error results from the worker carry no manifest.
                    callback(RestoreResult(false, error = e.message))
                    inProgress.remove(uuid)
                }
            }
        }
    }

    /**
     * Maps a stored path back to its live file. For example, party/X.old.cobbleold maps to the
     * current party file path plus .old, and pc/X maps to the current PC file. A null party or PC
     * path yields null, so the entry is skipped, and any other path is resolved under the world
     * root.
     */
    private fun resolveRestoreDest(rel: String, uuid: UUID, worldRoot: File): File? = when {
        rel.startsWith("party/") && !rel.endsWith(".cobbleold") -> CobbleSaver.getPartyFile(uuid)
        rel.startsWith("party/") &&  rel.endsWith(".cobbleold") -> CobbleSaver.getPartyFile(uuid)?.let { File("${it.absolutePath}.old") }
        rel.startsWith("pc/")    && !rel.endsWith(".cobbleold") -> CobbleSaver.getPCFile(uuid)
        rel.startsWith("pc/")    &&  rel.endsWith(".cobbleold") -> CobbleSaver.getPCFile(uuid)?.let { File("${it.absolutePath}.old") }
        else                                                    -> File(worldRoot, rel)
    }

    private fun buildFilesToCopy(
        uuid: UUID,
        partyFile: File?,
        pcFile: File?,
        worldRoot: File
    ): List<Pair<File, String>> {
        val result = mutableListOf<Pair<File, String>>()
        // Only the file name is kept, and restore uses the current party and PC paths instead. The
        // .old file gets an extra .cobbleold suffix: for a party file X, X.old is stored as
        // party/X.old.cobbleold.
        partyFile?.takeIf { it.exists() }?.let { result.add(it to "party/${it.name}") }
        partyFile?.let { File("${it.absolutePath}.old").takeIf { f -> f.exists() } }?.let { result.add(it to "party/${it.name}.cobbleold") }
        pcFile?.takeIf { it.exists() }?.let { result.add(it to "pc/${it.name}") }
        pcFile?.let { File("${it.absolutePath}.old").takeIf { f -> f.exists() } }?.let { result.add(it to "pc/${it.name}.cobbleold") }
        // Any file under cobblemonplayerdata whose name contains the UUID is included. Its stored
        // path is its path inside the world folder, so restore puts it back in its subfolder.
        File(worldRoot, "cobblemonplayerdata")
            .takeIf { it.exists() }
            ?.walkTopDown()
            ?.filter { it.isFile && it.name.contains(uuid.toString()) }
            ?.forEach { result.add(it to it.relativeTo(worldRoot).invariantSeparatorsPath) }
        return result
    }

    /**
     * Returns null both when no manifest exists and when its JSON cannot be parsed.
     */
    fun getManifest(uuid: UUID): Manifest? {
        val f = File(backupsDir, "$uuid/manifest.json")
        if (!f.exists()) return null
        return try { gson.fromJson(f.readText(), Manifest::class.java) } catch (_: Exception) { null }
    }

    /**
     * Lists only subfolders whose names parse as UUIDs and whose manifests can be read, newest
     * timestamp first.
     */
    fun listBackups(): List<Manifest> =
        if (!backupsDir.exists()) emptyList()
        else backupsDir.listFiles { f -> f.isDirectory }
            ?.mapNotNull { dir -> runCatching { UUID.fromString(dir.name) }.getOrNull()?.let(::getManifest) }
            ?.sortedByDescending { it.timestamp }
            ?: emptyList()

    /**
     * Checks only for manifest.json, not for the data folder that restore also requires.
     */
    fun hasBackup(uuid: UUID): Boolean = File(backupsDir, "$uuid/manifest.json").exists()

    /**
     * Checks party positions 0 to 5. Any exception counts as 0, so a manifest can report 0 while
     * files were still copied.
     */
    private fun countParty(player: class_3222): Int = try {
        val party = Cobblemon.storage.getParty(player)
        (0..5).count { party[PartyPosition(it)] != null }
    } catch (e: Exception) { 0 }

    private fun countPC(player: class_3222): Int = try {
        val pc = Cobblemon.storage.getPC(player)
        var n = 0
        // Scans slots 0 to 29 of every box, and any exception makes the whole count 0.
        for (b in 0 until pc.boxes.size) for (s in 0 until 30)
            if (pc[PCPosition(b, s)] != null) n++
        n
    } catch (e: Exception) { 0 }
}
