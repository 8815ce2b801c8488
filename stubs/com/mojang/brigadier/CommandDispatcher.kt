// Stand-in for brigadier's CommandDispatcher (not served by Maven Central): a tree of literal and
// argument nodes, each argument one word, run and completed for a command source.
package com.mojang.brigadier

import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import com.mojang.brigadier.tree.CommandNode
import java.util.concurrent.CompletableFuture

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

class CommandDispatcher<S> {

    val root = CommandNode<S>("", null, { true }, null, null)

    fun register(command: LiteralArgumentBuilder<S>): CommandNode<S> =
        command.build().also { root.children.add(it) }

    /** Runs a typed line; an unknown, incomplete or refused command throws with its message. */
    fun execute(input: String, source: S): Int {
        val (node, context) = parse(words(input), source)
        val command = node.command ?: throw CommandSyntaxException("Unknown or incomplete command: $input")
        return command.run(context)
    }

    /** The completions for the last, partial word of the input. */
    fun getCompletionSuggestions(input: String, source: S): CompletableFuture<Suggestions> {
        val partial = input.substringAfterLast(' ')
        val (node, context) = try {
            parse(words(input.dropLast(partial.length)), source)
        } catch (_: CommandSyntaxException) {
            return CompletableFuture.completedFuture(Suggestions(emptyList()))
        }
        val found = mutableListOf<String>()
        for (child in node.children.filter { it.requirement.test(source) }) {
            if (child.type == null) {
                if (child.name.startsWith(partial)) found.add(child.name)
            } else {
                child.suggestions?.getSuggestions(context, SuggestionsBuilder(partial))?.get()?.let { found.addAll(it.list) }
            }
        }
        return CompletableFuture.completedFuture(Suggestions(found))
    }

    private fun words(input: String) = input.trim().split(Regex(" +")).filter { it.isNotEmpty() }

    /** Walks the nodes the source may use; literals are tried before arguments. */
    private fun parse(words: List<String>, source: S): Pair<CommandNode<S>, CommandContext<S>> {
        var node = root
        val arguments = mutableMapOf<String, Any>()
        for (word in words) {
            val usable = node.children.filter { it.requirement.test(source) }
            var error: CommandSyntaxException? = null
            node = usable.firstOrNull { it.type == null && it.name == word }
                ?: usable.filter { it.type != null }.firstOrNull { child ->
                    try {
                        arguments[child.name] = child.type!!.parse(word) as Any
                        true
                    } catch (e: CommandSyntaxException) {
                        error = error ?: e
                        false
                    }
                }
                ?: throw error ?: CommandSyntaxException("Unknown or incomplete command: ${words.joinToString(" ")}")
        }
        return node to CommandContext(source, arguments)
    }
}
