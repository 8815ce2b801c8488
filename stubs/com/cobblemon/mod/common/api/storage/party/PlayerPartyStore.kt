// Stand-in for Cobblemon's party store (not served by Maven Central): six slots.
package com.cobblemon.mod.common.api.storage.party

import com.cobblemon.mod.common.api.storage.PokemonStore
import com.cobblemon.mod.common.api.storage.StorePosition
import java.util.UUID

data class PartyPosition(val slot: Int) : StorePosition

class PlayerPartyStore(uuid: UUID) : PokemonStore<PartyPosition>(uuid, 6) {
    override fun indexOf(position: PartyPosition) = position.slot
}
