// Stand-in for Fabric Loader's ModInitializer (not served by Maven Central): the `main` entrypoint.
package net.fabricmc.api

interface ModInitializer {
    fun onInitialize()
}
