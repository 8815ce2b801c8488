// Stand-in for Minecraft's world save paths (class_5218) and registry access (class_5455), not
// served by Maven Central.
package net.minecraft

class class_5218 private constructor(val relativePath: String) {
    companion object {
        /** The world folder itself. */
        val field_24188 = class_5218(".")
    }
}

class class_5455
