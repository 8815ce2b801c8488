// Stand-in for Minecraft's command classes (not served by Maven Central), under their intermediary
// names: class_2168 the command source, class_2170 the command manager, class_2186 the player
// argument, class_2191 the game profile argument, class_7157 the command registry access.
package net.minecraft

import com.mojang.authlib.GameProfile
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import net.minecraft.server.MinecraftServer
import java.util.function.Supplier

/** The console (no player, level 4) or a player at its permission level; feedback goes to [sink]. */
class class_2168(
    private val server: MinecraftServer,
    private val player: class_3222?,
    private val level: Int,
    private val sink: (class_2561) -> Unit
) {
    fun method_9259(level: Int) = this.level >= level
    fun method_9211() = server
    fun method_9226(feedback: Supplier<class_2561>, broadcastToOps: Boolean) = sink(feedback.get())
    fun method_44023() = player
}

object class_2170 {
    fun method_9247(literal: String) = LiteralArgumentBuilder<class_2168>(literal)
    fun <T> method_9244(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<class_2168, T>(name, type)

    /** The registration environment. */
    class class_5364
}

class class_7157

object class_2186 {
    fun method_9305() = StringArgumentType.word()
    fun method_9315(context: CommandContext<class_2168>, name: String): class_3222 =
        context.source.method_9211().method_3760().player(context.getArgument(name))
}

object class_2191 {
    fun method_9329() = StringArgumentType.word()

    /** The online player's profile, else the offline-mode profile of the typed name. */
    fun method_9330(context: CommandContext<class_2168>, name: String): Collection<GameProfile> {
        val typed: String = context.getArgument(name)
        val online = context.source.method_9211().method_3760().byName(typed)
        return listOf(GameProfile(online?.method_5667() ?: class_3222.offlineUuid(typed), online?.name ?: typed))
    }
}
