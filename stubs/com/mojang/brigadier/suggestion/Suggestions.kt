// Stand-in for brigadier's suggestions (not served by Maven Central): the builder keeps the
// suggestions that start with the word being typed.
package com.mojang.brigadier.suggestion

import com.mojang.brigadier.context.CommandContext
import java.util.concurrent.CompletableFuture

class Suggestions(val list: List<String>)

class SuggestionsBuilder(val remaining: String) {
    private val found = mutableListOf<String>()

    fun suggest(text: String): SuggestionsBuilder {
        if (text.startsWith(remaining, ignoreCase = true)) found.add(text)
        return this
    }

    fun buildFuture(): CompletableFuture<Suggestions> = CompletableFuture.completedFuture(Suggestions(found))
}

fun interface SuggestionProvider<S> {
    fun getSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions>
}
