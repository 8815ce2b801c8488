// Stand-in for brigadier's CommandContext (not served by Maven Central): the source and the
// arguments parsed so far.
package com.mojang.brigadier.context

class CommandContext<S>(val source: S, private val arguments: Map<String, Any>) {
    @Suppress("UNCHECKED_CAST")
    fun <V> getArgument(name: String): V =
        (arguments[name] ?: throw IllegalArgumentException("No such argument '$name' exists on this command")) as V
}
