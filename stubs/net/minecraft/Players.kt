// Stand-in for Minecraft's players (not served by Maven Central), under their intermediary names:
// class_3222 the server player, class_3244 its network handler, class_3324 the player manager.
package net.minecraft

import com.mojang.brigadier.exceptions.CommandSyntaxException
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.minecraft.server.MinecraftServer
import java.util.UUID

class class_3222(val field_13995: MinecraftServer, val name: String, private val level: Int) {
    val field_13987 = class_3244(this)
    private val uuid = offlineUuid(name)

    /** Commands typed by this player; their feedback is sent to the player. */
    val commandSource = class_2168(field_13995, this, level) { method_7353(it, false) }

    fun method_5477(): class_2561 = class_2561.method_43470(name)
    fun method_5667(): UUID = uuid
    fun method_7353(message: class_2561, overlay: Boolean) = field_13995.output("[$name] ${message.string}")

    companion object {
        fun offlineUuid(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(Charsets.UTF_8))
    }
}

class class_3244(val field_14140: class_3222) {
    /** Kicks the player with a reason. */
    fun method_52396(reason: class_2561) {
        field_14140.method_7353(reason, false)
        disconnect()
    }

    /** The player leaves: DISCONNECT fires, then the player is no longer online. */
    fun disconnect() {
        val server = field_14140.field_13995
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server)
        server.method_3760().remove(field_14140)
        server.output("${field_14140.name} left the game")
    }
}

class class_3324(private val server: MinecraftServer) {
    private val players = mutableListOf<class_3222>()

    fun method_14571(): List<class_3222> = players.toList()
    fun method_14602(uuid: UUID) = players.firstOrNull { it.method_5667() == uuid }

    fun byName(name: String) = players.firstOrNull { it.name.equals(name, ignoreCase = true) }
    fun player(name: String) = byName(name) ?: throw CommandSyntaxException("No player was found")

    fun join(name: String, level: Int) {
        if (byName(name) != null) return server.output("$name is already online")
        players.add(class_3222(server, name, level))
        server.output("$name joined the game")
    }

    fun remove(player: class_3222) { players.remove(player) }
}
