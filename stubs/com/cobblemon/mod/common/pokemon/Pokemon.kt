// Stand-in for Cobblemon's Pokémon, species and gender (not served by Maven Central).
package com.cobblemon.mod.common.pokemon

import net.minecraft.class_2561
import net.minecraft.class_5250

enum class Gender { MALE, FEMALE, GENDERLESS }

class Species(val name: String) {
    val translatedName: class_5250 get() = class_2561.method_43470(name.replaceFirstChar { it.titlecase() })
}

class Pokemon(val species: Species, val level: Int, val shiny: Boolean, val gender: Gender, val nickname: class_5250?) {
    /** The nickname, else the species' name. */
    fun getDisplayName(): class_5250 = class_2561.method_43470((nickname ?: species.translatedName).string)
}
