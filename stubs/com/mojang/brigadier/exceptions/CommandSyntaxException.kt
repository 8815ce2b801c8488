// Stand-in for brigadier's CommandSyntaxException (not served by Maven Central).
package com.mojang.brigadier.exceptions

class CommandSyntaxException(message: String) : Exception(message)
