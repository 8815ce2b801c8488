// Stand-in for Cobblemon's flat-file store adapter (not served by Maven Central): one JSON file per
// store class and player, <root>/<store class>/<uuid>.json; the file it replaces is kept as .old.
package com.cobblemon.mod.common.api.storage.adapter.flatfile

import com.cobblemon.mod.common.api.storage.PokemonStore
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.class_2561
import net.minecraft.class_5455
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID

class OneToOneFileStoreAdapter(private val rootFolder: File) {
    private val gson = GsonBuilder().setPrettyPrinting().create()

    fun getFile(storeClass: Class<out PokemonStore<*>>, uuid: UUID) =
        File(rootFolder, "${storeClass.simpleName.lowercase()}/$uuid.json")

    /**
     * Keeps only each slot's index, species, level, shininess, gender and nickname, and ignores
     * registryAccess. Cobblemon's adapter writes each Pokémon in full.
     */
    fun serialize(store: PokemonStore<*>, registryAccess: class_5455): JsonObject {
        val slots = JsonArray()
        store.slots.forEachIndexed { index, pokemon ->
            if (pokemon == null) return@forEachIndexed
            slots.add(JsonObject().apply {
                addProperty("slot", index)
                addProperty("species", pokemon.species.name)
                addProperty("level", pokemon.level)
                addProperty("shiny", pokemon.shiny)
                addProperty("gender", pokemon.gender.name)
                pokemon.nickname?.let { addProperty("nickname", it.string) }
            })
        }
        return JsonObject().apply { add("slots", slots) }
    }

    @Synchronized
    fun save(storeClass: Class<out PokemonStore<*>>, uuid: UUID, serialized: JsonObject) {
        val file = getFile(storeClass, uuid)
        file.parentFile.mkdirs()
        if (file.exists()) Files.copy(file.toPath(), Path.of("${file.path}.old"), StandardCopyOption.REPLACE_EXISTING)
        file.writeText(gson.toJson(serialized))
    }

    /** Fills a new store from its file, if there is one. */
    fun load(store: PokemonStore<*>) {
        val file = getFile(store.javaClass, store.uuid)
        if (!file.exists()) return
        for (element in JsonParser.parseString(file.readText()).asJsonObject.getAsJsonArray("slots")) {
            val slot = element.asJsonObject
            store.slots[slot["slot"].asInt] = Pokemon(
                Species(slot["species"].asString),
                slot["level"].asInt,
                slot["shiny"].asBoolean,
                Gender.valueOf(slot["gender"].asString),
                slot["nickname"]?.let { class_2561.method_43470(it.asString) }
            )
        }
    }
}
