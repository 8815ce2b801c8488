// Stand-in for Cobblemon's Pokémon stores and store manager (not served by Maven Central).
package com.cobblemon.mod.common.api.storage

import com.cobblemon.mod.common.api.storage.factory.FileBackedPokemonStoreFactory
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_3222
import java.util.UUID

interface StorePosition

/** A player's store: its slots in order, each position naming one of them. */
abstract class PokemonStore<T : StorePosition>(val uuid: UUID, size: Int) {
    val slots = arrayOfNulls<Pokemon>(size)

    /** Called after each change; the factory marks the store dirty. */
    var onChange: () -> Unit = {}

    protected abstract fun indexOf(position: T): Int

    operator fun get(position: T): Pokemon? = slots[indexOf(position)]

    /** Puts the Pokémon in the first free slot; false when the store is full. */
    fun add(pokemon: Pokemon): Boolean {
        val index = slots.indexOfFirst { it == null }
        if (index < 0) return false
        slots[index] = pokemon
        onChange()
        return true
    }
}

class PokemonStoreManager {
    private val factories = mutableListOf<FileBackedPokemonStoreFactory<*>>()

    fun registerFactory(factory: FileBackedPokemonStoreFactory<*>) { factories.add(factory) }

    fun getParty(player: class_3222) = factories.first().getParty(player.method_5667())
    fun getPC(player: class_3222) = factories.first().getPC(player.method_5667())
}
