// Stand-in for brigadier's argument types (not served by Maven Central): each argument is one
// word of the typed line.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException

fun interface ArgumentType<T> {
    fun parse(word: String): T
}

class IntegerArgumentType private constructor(private val min: Int, private val max: Int) : ArgumentType<Int> {
    override fun parse(word: String): Int {
        val value = word.toIntOrNull() ?: throw CommandSyntaxException("Expected integer, found '$word'")
        if (value < min) throw CommandSyntaxException("Integer must not be less than $min, found $value")
        if (value > max) throw CommandSyntaxException("Integer must not be more than $max, found $value")
        return value
    }

    companion object {
        fun integer(min: Int, max: Int) = IntegerArgumentType(min, max)
        fun getInteger(context: CommandContext<*>, name: String): Int = context.getArgument(name)
    }
}

object StringArgumentType {
    /**
     * Returns any word unchanged; brigadier's word() accepts only letters, digits and the
     * characters _ - . +.
     */
    fun word() = ArgumentType<String> { it }
    fun getString(context: CommandContext<*>, name: String): String = context.getArgument(name)
}
