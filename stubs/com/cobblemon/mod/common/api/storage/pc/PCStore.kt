// Stand-in for Cobblemon's PC store (not served by Maven Central): 30 boxes of 30 slots.
package com.cobblemon.mod.common.api.storage.pc

import com.cobblemon.mod.common.api.storage.PokemonStore
import com.cobblemon.mod.common.api.storage.StorePosition
import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID

data class PCPosition(val box: Int, val slot: Int) : StorePosition

class PCStore(uuid: UUID) : PokemonStore<PCPosition>(uuid, BOXES * BOX_SIZE) {
    val boxes: List<List<Pokemon?>> get() = slots.asList().chunked(BOX_SIZE)

    override fun indexOf(position: PCPosition) = position.box * BOX_SIZE + position.slot

    companion object {
        /**
         * Fixed here; Cobblemon takes the starting box count from its config.
         */
        const val BOXES = 30
        const val BOX_SIZE = 30
    }
}
