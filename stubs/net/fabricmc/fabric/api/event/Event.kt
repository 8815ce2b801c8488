// Stand-in for Fabric API's Event (not served by Maven Central): listeners in order of
// registration, called together through the invoker.
package net.fabricmc.fabric.api.event

class Event<T>(private val invokerFactory: (List<T>) -> T) {
    private val listeners = mutableListOf<T>()

    fun register(listener: T) { listeners.add(listener) }

    fun invoker(): T = invokerFactory(listeners)
}
