/*
 * Runs the mod's jobs end to end. Each test sends console lines to one shared server, some of them
 * as a named player through "as", and then checks the printed text, the config file and the store
 * files on disk. The server starts lazily on first use, right after the config and world folders
 * are wiped. Its output hook feeds the shared lines buffer, which run clears on each call and
 * tickUntil polls. Work that finishes on later ticks, such as backup and restore, is awaited with
 * tickUntil. Queued store writes are awaited with CobbleSaver.flushExecutorBlocking. After each
 * test the players are disconnected and the config is deleted and reloaded. Store and backup files
 * stay on disk, so every test uses player names that no other test uses.
 */
package com.selrotra

import com.google.gson.Gson
import com.selrotra.config.SelroTraConfig
import net.minecraft.class_2168
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_5250
import net.minecraft.server.MinecraftServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import java.io.File

/** The jobs of ../shared/jobs.md, run through the stand-in server as an admin or a player runs them. */
class JobsTest {

    companion object {
        /**
         * Receives every printed line through the server's output hook. run clears it at the start
         * of each batch and tickUntil never clears it, so tickUntil also sees what the preceding
         * run call printed.
         */
        private val lines = mutableListOf<String>()
        /**
         * Tests read and edit this file directly; the AfterEach hook deletes it.
         */
        private val configFile = File("config/cobble_save_guard/config.json")

        /** One server for the whole JVM: the mod's objects cache what they find. */
        private val server: MinecraftServer by lazy {
            // Wiping both folders before the start makes the first start write a fresh config, as
            // J1 expects, and keeps store files from an earlier JVM run out of the tests. The lazy
            // block runs only once.
            File("config").deleteRecursively()
            File("world").deleteRecursively()
            // The output hook is set before start, so lines printed while starting are captured
            // too.
            MinecraftServer(File("world")).apply { output = { lines.add(it) }; start() }
        }

        /** Runs console lines and returns what they printed. */
        private fun run(vararg commands: String): String {
            // Clearing first means the returned text holds only this batch's output.
            lines.clear()
            // The commands run one after another on the console. Their return values are dropped;
            // J4 calls the dispatcher itself when it needs one.
            commands.forEach(server::console)
            return lines.joinToString("\n")
        }

        /**
         * Polls up to 1000 times with a 10 ms sleep, so it waits about 10 s of sleep before
         * failing. It ticks the server each time so that work scheduled on ticks can finish.
         */
        private fun tickUntil(text: String): String {
            repeat(1000) {
                server.tick()
                if (lines.any { text in it }) return lines.joinToString("\n")
                Thread.sleep(10)
            }
            // fail throws, so the return below is never reached; it only satisfies the String
            // return type.
            fail<Unit>("never printed: $text")
            return ""
        }

        /**
         * The same offline id that class_2191 falls back to for a name that is not online.
         */
        private fun uuid(name: String) = class_3222.offlineUuid(name)
        /**
         * The !! fails the test with a NullPointerException if CobbleSaver gives no file.
         */
        private fun partyFile(name: String) = CobbleSaver.getPartyFile(uuid(name))!!
        private fun pcFile(name: String) = CobbleSaver.getPCFile(uuid(name))!!

        /** Six Pokémon fill the party, two go to the PC. */
        private fun joinWithEight(name: String) = run("join $name",
            "givepokemon $name pikachu level=12 shiny gender=female nickname=Sparky",
            *(1..7).map { "givepokemon $name bulbasaur level=5 gender=male" }.toTypedArray())

        /**
         * The command only starts the backup; its "Backup completato" line appears after later
         * ticks.
         */
        private fun backup(name: String) {
            run("as $name selrotra backup")
            tickUntil("Backup completato")
        }
    }

    /**
     * Dropping the players lets J4 find nobody online. Deleting and reloading the config keeps
     * settings such as J3's autoSave 0 or J2's saveOnDisconnect false from reaching the next test.
     */
    @AfterEach
    fun everyoneLeavesAndDefaultsReturn() {
        server.method_3760().method_14571().forEach { it.field_13987.disconnect() }
        configFile.delete()
        CobbleSelroTra.config.reload()
    }

    @Test
    fun `J1 start writes the default config and registers the commands`() {
        // Referencing server starts it if no earlier test has.
        server
        // The file must parse to exactly the default-constructed config.
        assertEquals(SelroTraConfig(), Gson().fromJson(configFile.readText(), SelroTraConfig::class.java))
        assertTrue("Status" in run("selrotra status"))
    }

    @Test
    fun `J2 leaving writes party and PC only with saveOnDisconnect on`() {
        // Brock leaves under the default setting, which must write both files. Gary leaves after
        // the setting is turned off, so neither of his files may exist.
        run("join Brock", "givepokemon Brock onix", "leave Brock")
        assertTrue(partyFile("Brock").exists() && pcFile("Brock").exists())
        run("selrotra set saveOnDisconnect false", "join Gary", "givepokemon Gary eevee", "leave Gary")
        assertFalse(partyFile("Gary").exists() || pcFile("Gary").exists())
    }

    @Test
    fun `J3 autosave writes dirty stores after the interval, never when 0`() {
        // With autoSave 0, forty ticks and a flush must leave no party file.
        run("selrotra set autoSave 0", "join Misty", "givepokemon Misty staryu")
        repeat(40) { server.tick() }
        // The factory writes on its own save thread, so queued writes are flushed before the file
        // is checked.
        CobbleSaver.flushExecutorBlocking()
        assertFalse(partyFile("Misty").exists())
        run("selrotra set autoSave 1")
        // At Minecraft's 20 ticks per second, these 20 ticks make up the 1-second interval just
        // set.
        repeat(20) { server.tick() }
        CobbleSaver.flushExecutorBlocking()
        assertTrue("staryu" in partyFile("Misty").readText())
    }

    @Test
    fun `J4 force saves everyone online and warns when nobody is`() {
        // Cleared by hand because run is bypassed here.
        lines.clear()
        // Goes through the dispatcher directly to read the return value, 0 when nobody is online.
        assertEquals(0, server.dispatcher.execute("selrotra force", server.console))
        assertTrue(lines.any { "Nessun player online" in it })
        run("join Surge", "givepokemon Surge voltorb")
        assertTrue("✓ §fSurge" in run("selrotra force"))
        // A force of everyone only queues the writes, so they are flushed before reading. J5 reads
        // without a flush, which shows that a single-player force writes immediately.
        CobbleSaver.flushExecutorBlocking()
        assertTrue("voltorb" in partyFile("Surge").readText())
    }

    @Test
    fun `J5 force of one player writes now and tells the player`() {
        val out = run("join Todd", "givepokemon Todd snorlax", "selrotra force Todd")
        assertTrue("snorlax" in partyFile("Todd").readText() && pcFile("Todd").exists())
        // The message sent to Todd is expected in the captured output, prefixed by his name in
        // brackets.
        assertTrue("[Todd] §6[CSG] §fI tuoi Pokémon sono stati salvati." in out)
        // A name that is not online fails in the player argument's lookup.
        assertTrue("No player was found" in run("selrotra force Nobody"))
    }

    @Test
    fun `J6 status rows carry hover texts and their set commands`() {
        val texts = mutableListOf<class_2561>()
        // A level-4 console source with its own sink, so the raw texts and their styles can be
        // collected; run only sees printed strings.
        server.dispatcher.execute("selrotra status", class_2168(server, null, 4) { texts.add(it) })
        // Only the setting rows carry a click event, which filters out headers and plain lines.
        val rows = texts.map { (it as class_5250).style }.filter { it.clickEvent != null }
        // Numeric rows end in a space for the player to type a value. Boolean rows come prefilled,
        // for example false for saveOnDisconnect, which J2 shows is on by default.
        assertEquals(listOf("/selrotra set autoSave ", "/selrotra set saveOnDisconnect false",
            "/selrotra set extraDelay ", "/selrotra set verboseLogging true"), rows.map { it.clickEvent!!.value })
        // Each hover text must end with the exact command its click suggests.
        assertTrue(rows.all { it.hoverEvent!!.value.string.endsWith(it.clickEvent!!.value) })
    }

    @Test
    fun `J7 set writes the file, refuses bad keys and values, completes keys and values`() {
        assertTrue("Config aggiornata" in run("selrotra set autoSave 45"))
        // The alias autoSave is stored under the field name autoSaveIntervalSeconds.
        assertTrue("\"autoSaveIntervalSeconds\": 45" in configFile.readText())
        assertTrue("non validi" in run("selrotra set nope 1"))
        assertTrue("non validi" in run("selrotra set autoSave x"))
        // A trailing tab asks for completions instead of running the line. The candidates come
        // back joined by spaces, in this order.
        assertEquals("autoSave saveOnDisconnect verboseLogging extraDelay", run("selrotra set \t"))
        assertEquals("true false", run("selrotra set verboseLogging \t"))
        assertEquals("0 2 5 10", run("selrotra set extraDelay \t"))
    }

    @Test
    fun `J8 reload reads the edited file`() {
        // The replace matches only if the file holds the default 60 with this exact spacing.
        // Otherwise the file is unchanged and the status check below fails.
        configFile.writeText(configFile.readText().replace("\"autoSaveIntervalSeconds\": 60", "\"autoSaveIntervalSeconds\": 77"))
        run("selrotra reload")
        assertTrue("§a77§7s" in run("selrotra status"))
    }

    @Test
    fun `J9 inspect party shows the six slots and the total`() {
        // Eight Pokémon: Sparky plus seven Bulbasaur. Six fill the party and the other two go to
        // the PC.
        joinWithEight("Ash")
        val out = run("selrotra inspect Ash party")
        // The nickname is padded to a fixed width before the level, gender and quoted nickname
        // columns.
        assertTrue("§d★§r §aSparky        §8│ §eLv.12 §8│ §d♀ §8\"§7Sparky§8\"" in out)
        // Six slot lines: Sparky and five of the seven Bulbasaur.
        assertEquals(6, out.lines().count { "Bulbasaur" in it || "Sparky" in it })
        assertTrue("§a6§7/§a6 §fPokémon" in out)
    }

    @Test
    fun `J10 inspect box folds empty slots and refuses a box past the PC`() {
        joinWithEight("Dawn")
        val out = run("selrotra inspect Dawn box 1")
        // Box 1 holds the two overflow Bulbasaur in slots 1 and 2, counted from 1. The other 30 −
        // 2 = 28 slots fold into one line.
        assertTrue("[§f 1§7]" in out && "[§f 2§7]" in out && "⋯ 28 slot vuoti" in out)
        // Box 31 is past the 30 boxes that PCStore has, so the reply names the maximum.
        assertTrue("§8(max §e30§8)" in run("selrotra inspect Dawn box 31"))
        assertTrue("Box vuoto" in run("selrotra inspect Dawn box 2"))
    }

    @Test
    fun `J11 verify counts party, PC and boxes and finds the factory`() {
        joinWithEight("May")
        val out = run("selrotra verify May")
        // Party 6, PC 2, and 30 boxes, matching joinWithEight.
        assertTrue("§a6 §7Pokémon" in out && "§a2 §7Pokémon  §8│ §e30 §7box" in out && "Factory Cobblemon trovata" in out)
    }

    @Test
    fun `J12 backup copies the player's files with a manifest, one at a time, not from the console`() {
        // The backup is expected to copy this player-data file, keeping its path relative to the
        // world folder.
        val playerData = File("world/cobblemonplayerdata/ab/${uuid("Erika")}.json")
        playerData.parentFile.mkdirs()
        playerData.writeText("{}")
        // The force writes the party and PC files before the backup starts.
        run("join Erika", "givepokemon Erika oddish", "selrotra force Erika")
        // The second backup runs in the same batch before any tick, while the first is still
        // running, so it is refused.
        assertTrue("operazione già in corso" in run("as Erika selrotra backup", "as Erika selrotra backup"))
        tickUntil("Backup completato")
        val data = File("config/cobble_save_guard/backups/${uuid("Erika")}/data")
        // Expected layout under data: the party file, the adapter's .old copy stored as
        // .old.cobbleold, the PC file and the player-data file.
        for (rel in listOf("party/${partyFile("Erika").name}", "party/${partyFile("Erika").name}.old.cobbleold",
                "pc/${pcFile("Erika").name}", "cobblemonplayerdata/ab/${playerData.name}"))
            assertTrue(File(data, rel).exists(), rel)
        // manifest.json sits next to data in the player's backup folder.
        assertTrue("\"playerName\": \"Erika\"" in File(data.parentFile, "manifest.json").readText())
        // The console has no player, so it may not back up.
        assertTrue("Solo i giocatori" in run("selrotra backup"))
    }

    @Test
    fun `J13 backup info says none yet, then the backup's counts`() {
        assertTrue("Non hai ancora nessun backup" in run("join Sabrina", "as Sabrina selrotra backup info"))
        run("givepokemon Sabrina abra")
        backup("Sabrina")
        // Abra is the one party Pokémon and the PC is empty.
        assertTrue("Party §8» §a1 §8│ §fPC §8» §a0" in run("as Sabrina selrotra backup info"))
    }

    @Test
    fun `J14 backups are listed newest first`() {
        run("join Koga", "join Blaine")
        backup("Koga")
        // The pause makes Blaine's backup strictly later than Koga's.
        Thread.sleep(5)
        backup("Blaine")
        val out = run("selrotra backups")
        // Fails if Blaine is missing (index −1) or Koga is missing (empty range), and when Blaine
        // appears after Koga.
        assertTrue(out.indexOf("Blaine") in 0 until out.indexOf("Koga"))
    }

    @Test
    fun `J15 restore puts the backup back, kicks the player, and completes names from the backups`() {
        val playerData = File("world/cobblemonplayerdata/gi/${uuid("Giovanni")}.json")
        playerData.parentFile.mkdirs()
        playerData.writeText("{\"v\":1}")
        run("join Giovanni", "givepokemon Giovanni rhyhorn")
        backup("Giovanni")
        // The file and the party change after the backup, so the restore must undo both: v2 back
        // to v1 and no Persian.
        playerData.writeText("{\"v\":2}")
        run("givepokemon Giovanni persian", "selrotra restore Giovanni")
        // The restore completes on later ticks; its message tells the player to rejoin.
        assertTrue("rientra per vedere i tuoi Pokémon" in tickUntil("Backup ripristinato"))
        assertEquals("{\"v\":1}", playerData.readText())
        // The restore kicks Giovanni, so he is no longer found by name.
        assertNull(server.method_3760().byName("Giovanni"))
        val party = run("join Giovanni", "selrotra inspect Giovanni party")
        assertTrue("Rhyhorn" in party && "Persian" !in party)
        assertTrue("Nessun backup per §eLance" in run("selrotra restore Lance"))
        // Completing the partial name "Gio" offers names taken from the backups.
        assertTrue("Giovanni" in run("selrotra restore Gio\t"))
    }

    @Test
    fun `J16 a level-0 player can't run an admin subcommand`() {
        // The subcommand's requirement hides it from a level-0 source, so the dispatcher reports
        // an unknown command.
        assertTrue("Unknown or incomplete command" in run("join Youngster", "as Youngster selrotra force"))
        // "backups" also starts with b but is not offered, so only "backup" is open to level 0.
        assertEquals("backup", run("as Youngster selrotra b\t"))
    }

    @Test
    fun `set takes aliases in any case and on-off-yes-no, refuses negatives and other words`() {
        val config = CobbleSelroTra.config
        // Keys match in any case and under both the field name and the alias.
        assertTrue(config.set("AutoSaveIntervalSeconds", "0") && config.data.autoSaveIntervalSeconds == 0)
        assertTrue(config.set("EXTRADELAY", "5") && config.data.extraSaveDelayTicks == 5)
        assertFalse(config.set("autoSave", "-1") || config.set("extraDelay", "-3"))
        assertTrue(config.set("saveOnDisconnect", "off") && !config.data.saveOnDisconnect)
        assertTrue(config.set("verboseLogging", "Yes") && config.data.verboseLogging)
        assertTrue(config.set("verboseLogging", "no") && !config.data.verboseLogging)
        assertFalse(config.set("verboseLogging", "maybe"))
        // The refused -1 left the earlier 0 in place.
        assertEquals(0, config.data.autoSaveIntervalSeconds)
    }

    @Test
    fun `a malformed config file falls back to the defaults`() {
        // A value away from the default makes the fallback visible.
        CobbleSelroTra.config.set("autoSave", "5")
        configFile.writeText("{ not json")
        CobbleSelroTra.config.reload()
        assertEquals(SelroTraConfig(), CobbleSelroTra.config.data)
    }

    @Test
    fun `a missing or unreadable manifest counts as no backup`() {
        // Lorelei's backup folder has a manifest that does not parse, and Bruno's has none.
        val unreadable = File("config/cobble_save_guard/backups/${uuid("Lorelei")}")
        File(unreadable, "data").mkdirs()
        File(unreadable, "manifest.json").writeText("not a manifest")
        File("config/cobble_save_guard/backups/${uuid("Bruno")}/data").mkdirs()
        assertTrue("Non hai ancora nessun backup" in run("join Lorelei", "as Lorelei selrotra backup info"))
        // Lorelei is online and Bruno is not, and their replies are expected to differ.
        assertTrue("nessun backup trovato" in run("selrotra restore Lorelei"))
        assertTrue("Nessun backup per §eBruno" in run("selrotra restore Bruno"))
        assertFalse("Lorelei" in run("selrotra backups") || "Bruno" in run("selrotra backups"))
    }
}
