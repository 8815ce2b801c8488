// Stand-in for Minecraft's texts and styles (not served by Maven Central), under their intermediary
// names: class_2561 Text, class_5250 MutableText, class_2583 Style, class_2558 ClickEvent,
// class_2568 HoverEvent. A text's string is its own content followed by its siblings'.
package net.minecraft

interface class_2561 {
    val string: String

    companion object {
        fun method_43470(content: String) = class_5250(content)
    }
}

class class_5250(private val content: String) : class_2561 {
    val siblings = mutableListOf<class_2561>()
    var style = class_2583()
        private set

    override val string: String get() = content + siblings.joinToString("") { it.string }

    fun method_10852(sibling: class_2561): class_5250 { siblings.add(sibling); return this }
    fun method_27694(styler: (class_2583) -> class_2583): class_5250 { style = styler(style); return this }
}

data class class_2583(val clickEvent: class_2558? = null, val hoverEvent: class_2568? = null) {
    fun method_10958(event: class_2558) = copy(clickEvent = event)
    fun method_10949(event: class_2568) = copy(hoverEvent = event)
}

class class_2558(val action: class_2559, val value: String) {
    /** field_11745 puts the command in the chat box for the player to finish. */
    enum class class_2559 { field_11745 }
}

class class_2568(val action: class_5247, val value: class_2561) {
    class class_5247 private constructor() {
        companion object {
            /** Shows a text. */
            val field_24342 = class_5247()
        }
    }
}
