// Stand-in for brigadier's command nodes (not served by Maven Central): a literal when type is
// null, else an argument named `name`.
package com.mojang.brigadier.tree

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.suggestion.SuggestionProvider
import java.util.function.Predicate

class CommandNode<S>(
    val name: String,
    val type: ArgumentType<*>?,
    val requirement: Predicate<S>,
    val command: Command<S>?,
    val suggestions: SuggestionProvider<S>?
) {
    val children = mutableListOf<CommandNode<S>>()
}
