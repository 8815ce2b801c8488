// Stand-in for Fabric API's ServerPlayConnectionEvents (not served by Maven Central).
package net.fabricmc.fabric.api.networking.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_3244
import net.minecraft.server.MinecraftServer

/**
 * Only DISCONNECT here; Fabric also has INIT and JOIN.
 */
object ServerPlayConnectionEvents {
    fun interface Disconnect {
        fun onPlayDisconnect(handler: class_3244, server: MinecraftServer)
    }

    val DISCONNECT = Event<Disconnect> { listeners ->
        Disconnect { handler, server -> listeners.forEach { it.onPlayDisconnect(handler, server) } }
    }
}
