// Stand-in for the Minecraft server with Fabric Loader (not served by Maven Central): the host.
// start() calls each `main` entrypoint of the fabric.mod.json files on the classpath, fires
// CommandRegistrationCallback and sets up Cobblemon's storage for the world; tick() runs the queued
// tasks, then END_SERVER_TICK; console() runs one console line (README).
package net.minecraft.server

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.storage.adapter.flatfile.OneToOneFileStoreAdapter
import com.cobblemon.mod.common.api.storage.factory.FileBackedPokemonStoreFactory
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.brigadier.CommandDispatcher
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3324
import net.minecraft.class_5218
import net.minecraft.class_5455
import net.minecraft.class_7157
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue

class MinecraftServer(private val worldDir: File) {
    private val playerManager = class_3324(this)
    private val registryAccess = class_5455()
    private val tasks = ConcurrentLinkedQueue<Runnable>()
    private val storage = FileBackedPokemonStoreFactory<JsonObject>(OneToOneFileStoreAdapter(File(worldDir, "pokemon")))
    val dispatcher = CommandDispatcher<class_2168>()

    /** Where console feedback and messages to players are printed. */
    var output: (String) -> Unit = ::println
    val console = class_2168(this, null, 4) { output(it.string) }

    fun method_3760() = playerManager
    fun method_30611() = registryAccess
    fun method_27050(path: class_5218): Path = worldDir.toPath().resolve(path.relativePath).normalize()

    /** Queues a task for the server thread. */
    fun execute(task: Runnable) { tasks.add(task) }

    fun start() {
        for (url in javaClass.classLoader.getResources("fabric.mod.json")) {
            val mod = url.openStream().reader().use { JsonParser.parseReader(it).asJsonObject }
            mod.getAsJsonObject("entrypoints")?.getAsJsonArray("main")?.forEach { entry ->
                val type = Class.forName(if (entry.isJsonObject) entry.asJsonObject["value"].asString else entry.asString)
                val instance = type.declaredFields.firstOrNull { it.name == "INSTANCE" }?.get(null)
                    ?: type.getDeclaredConstructor().newInstance()
                (instance as ModInitializer).onInitialize()
            }
        }
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, class_7157(), class_2170.class_5364())
        Cobblemon.storage.registerFactory(storage)
    }

    fun tick() {
        while (true) (tasks.poll() ?: break).run()
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this)
    }

    /** Players are disconnected, then the queued Pokémon saves are finished. */
    fun stop() {
        playerManager.method_14571().forEach { it.field_13987.method_52396(class_2561.method_43470("Server closed")) }
        storage.shutdown()
    }

    fun console(line: String) {
        val words = line.trim().split(Regex(" +"))
        try {
            when {
                line.endsWith("\t") -> withSource(line.dropLast(1)) { source, command ->
                    output(dispatcher.getCompletionSuggestions(command, source).get().list.joinToString(" "))
                }
                words[0] == "join" -> playerManager.join(words[1], words.getOrElse(2) { "0" }.toInt())
                words[0] == "leave" -> playerManager.player(words[1]).field_13987.disconnect()
                words[0] == "givepokemon" -> give(playerManager.player(words[1]), words[2], words.drop(3))
                else -> withSource(line.trim()) { source, command -> dispatcher.execute(command, source) }
            }
        } catch (e: Exception) {
            output(e.message ?: e.toString())
        }
    }

    /** `as <name> <command>` runs as that player, anything else as the console. */
    private fun withSource(line: String, action: (class_2168, String) -> Unit) {
        if (!line.startsWith("as ")) return action(console, line.removePrefix("/"))
        val (_, name, command) = line.split(" ", limit = 3)
        action(playerManager.player(name).commandSource, command.removePrefix("/"))
    }

    /** Cobblemon's give: the first free party slot, else the first free PC slot. */
    private fun give(player: class_3222, species: String, options: List<String>) {
        val option = options.associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val pokemon = Pokemon(
            Species(species.lowercase()),
            option["level"]?.toInt() ?: 1,
            "shiny" in option,
            option["gender"]?.let { Gender.valueOf(it.uppercase()) } ?: Gender.GENDERLESS,
            option["nickname"]?.let { class_2561.method_43470(it) }
        )
        val added = Cobblemon.storage.getParty(player).add(pokemon) || Cobblemon.storage.getPC(player).add(pokemon)
        output(if (added) "Gave ${pokemon.species.translatedName.string} to ${player.name}" else "${player.name} has no free slot")
    }
}
