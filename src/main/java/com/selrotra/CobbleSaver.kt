/*
 * Forces Cobblemon's file-backed Pokémon storage to write, flush or forget a player's data by
 * reaching its internal fields and methods through reflection. Every public entry point starts
 * from findFactory, which finds the file-backed store factory on Cobblemon.storage and caches it;
 * when no factory is found the callers return false or null. From the factory the code reads the
 * "adapter", "saveExecutor", "dirtyStores" and "storeCaches" members by name. Member lookups go
 * through collectAllFields and collectAllMethods, which cache one list per class.
 */
package com.selrotra

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.storage.PokemonStore
import com.cobblemon.mod.common.api.storage.adapter.flatfile.OneToOneFileStoreAdapter
import com.cobblemon.mod.common.api.storage.factory.FileBackedPokemonStoreFactory
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import com.cobblemon.mod.common.api.storage.pc.PCStore
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

object CobbleSaver {

    /**
     * Volatile so a value cached on one thread is seen by others; both caches fill lazily, and
     * cachedSaveAll is cleared after a failed call so the next call looks the method up again.
     */
    @Volatile private var cachedFactory: FileBackedPokemonStoreFactory<*>? = null
    @Volatile private var cachedSaveAll: Method? = null
    /**
     * getOrPut on a ConcurrentHashMap may run its lambda more than once under contention, but each
     * run builds the same list for the same class.
     */
    private val methodCache = ConcurrentHashMap<Class<*>, List<Method>>()
    private val fieldCache  = ConcurrentHashMap<Class<*>, List<Field>>()

    /**
     * Returns the result of saveSinglePlayerSync, and any exception it throws is logged and turned
     * into false.
     */
    fun saveSyncOnDisconnect(player: class_3222, verbose: Boolean): Boolean {
        return try {
            val ok = saveSinglePlayerSync(player)
            if (verbose) println("[CobbleSelroTra] ✓ Save sincrono — ${player.method_5477().string}")
            ok
        } catch (e: Exception) {
            println("[CobbleSelroTra] ERRORE saveSyncOnDisconnect: ${e.message}")
            false
        }
    }

    fun saveAll(server: MinecraftServer, verbose: Boolean = false): Boolean =
        callSaveAll(server, verbose)

    /**
     * Unlike saveSyncOnDisconnect, prints its message only when the save returned true.
     */
    fun savePlayer(player: class_3222, verbose: Boolean = true): Boolean {
        return try {
            val saved = saveSinglePlayerSync(player)
            if (saved && verbose) println("[CobbleSelroTra] ✓ Save completato per ${player.method_5477().string}")
            saved
        } catch (e: Exception) {
            println("[CobbleSelroTra] ERRORE savePlayer: ${e.message}")
            false
        }
    }

    /**
     * Writes the party before the PC; if the party write throws, the PC is not written and the
     * result is false.
     */
    fun saveSinglePlayerSync(player: class_3222): Boolean {
        val factory = findFactory() ?: return false
        val server  = player.field_13995 ?: return false
        return try {
            val adapter        = getAdapter(factory) ?: return false
            // The server's registry manager is passed to the adapter's serialize call.
            val reg            = server.method_30611()
            val party          = Cobblemon.storage.getParty(player)
            val pc             = Cobblemon.storage.getPC(player)
            writeStoreSync(adapter, party, reg)
            writeStoreSync(adapter, pc,    reg)
            true
        } catch (e: Exception) {
            println("[CobbleSelroTra] ERRORE saveSinglePlayerSync: ${e.message}")
            false
        }
    }

    /**
     * Takes the first field named "adapter" found from the factory's class up through its
     * superclasses, then reads it even if it is private.
     */
    private fun getAdapter(factory: FileBackedPokemonStoreFactory<*>): Any? {
        val field = collectAllFields(factory.javaClass).firstOrNull { it.name == "adapter" }
            ?: return null
        field.isAccessible = true
        return field.get(factory)
    }

    // Serializes the store through the adapter and writes it immediately, bypassing the async save queue.
    private fun writeStoreSync(adapter: Any, store: PokemonStore<*>, registryAccess: Any) {
        val methods = collectAllMethods(adapter.javaClass)
        // first throws NoSuchElementException when no method matches, and saveSinglePlayerSync
        // catches it and returns false.
        val serialize = methods.first { it.name == "serialize" && it.parameterCount == 2 }
        val save      = methods.first { it.name == "save"      && it.parameterCount == 3 }
        serialize.isAccessible = true
        save.isAccessible      = true
        val serialized = serialize.invoke(adapter, store, registryAccess)
        // The store's class and uuid tell the adapter which file to write the serialized data to.
        save.invoke(adapter, store.javaClass, store.uuid, serialized)
    }

    // Queues an empty task and waits for it, so every save submitted before it has run.
    fun flushExecutorBlocking(timeoutSeconds: Long = 5L, verbose: Boolean = false): Boolean {
        val factory = findFactory() ?: return false
        val exec    = getExecutor(factory) ?: return false
        return try {
            // A timeout, interruption or rejected task lands in the catch and gives false.
            exec.submit {}.get(timeoutSeconds, TimeUnit.SECONDS)
            if (verbose) println("[CobbleSelroTra] ✓ Executor flushed")
            true
        } catch (e: Exception) {
            if (verbose) println("[CobbleSelroTra] ⚠ flushExecutor: ${e.message}")
            false
        }
    }

    /**
     * Drops every store for this uuid from the factory's dirty set, then removes the uuid from its
     * caches. It returns true even when nothing matched, and false only when the set can't be
     * reached or an exception is thrown.
     */
    fun prepareForRestore(uuid: UUID): Boolean {
        val factory = findFactory() ?: return false
        return try {
            val dirtyField = collectAllFields(factory.javaClass).firstOrNull { it.name == "dirtyStores" }
                ?: return false
            dirtyField.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val dirty = dirtyField.get(factory) as? MutableSet<Any?> ?: return false
            dirty.removeIf { store ->
                runCatching {
                    val uuidField = collectAllFields(store!!.javaClass)
                        .firstOrNull { it.name == "uuid" }
                    uuidField?.isAccessible = true
                    uuidField?.get(store) == uuid
                }.getOrDefault(false)
            }
            // The result of invalidateCache is ignored, so a uuid that is not cached still lets
            // prepareForRestore return true.
            invalidateCache(uuid)
            true
        } catch (e: Exception) {
            println("[CobbleSelroTra] ⚠ prepareForRestore: ${e.message}")
            false
        }
    }

    /**
     * Removes the uuid from the "cacheMap" of every cache held in "storeCaches". For example, if
     * the party cache holds the uuid and the PC cache does not, the result is true; if neither
     * holds it, the result is false.
     */
    fun invalidateCache(uuid: UUID): Boolean {
        val factory = findFactory() ?: return false
        return try {
            val cacheField = collectAllFields(factory.javaClass).firstOrNull { it.name == "storeCaches" }
                ?: return false
            cacheField.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val caches = cacheField.get(factory) as? Map<*, *> ?: return false
            var removed = false
            for (cache in caches.values) {
                if (cache == null) continue
                val cmField = collectAllFields(cache.javaClass).firstOrNull { it.name == "cacheMap" } ?: continue
                cmField.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                val map = cmField.get(cache) as? MutableMap<Any?, Any?> ?: continue
                if (map.remove(uuid) != null) removed = true
            }
            removed
        } catch (e: Exception) {
            println("[CobbleSelroTra] ⚠ invalidateCache: ${e.message}")
            false
        }
    }

    /**
     * Unlike getAdapter, this needs the adapter to be a OneToOneFileStoreAdapter; any other
     * adapter type, or an exception from getFile, gives null.
     */
    fun getStoreFile(storeClass: Class<out PokemonStore<*>>, uuid: UUID): File? {
        val factory = findFactory() ?: return null
        val adapterField = collectAllFields(factory.javaClass).firstOrNull { it.name == "adapter" }
            ?: return null
        adapterField.isAccessible = true
        val adapter = adapterField.get(factory) as? OneToOneFileStoreAdapter ?: return null
        return try {
            @Suppress("UNCHECKED_CAST")
            adapter.getFile(storeClass as Class<PokemonStore<*>>, uuid)
        } catch (_: Exception) { null }
    }

    fun getPartyFile(uuid: UUID): File? = getStoreFile(PlayerPartyStore::class.java, uuid)
    fun getPCFile(uuid: UUID): File?    = getStoreFile(PCStore::class.java, uuid)

    // Scans Cobblemon's storage manager fields for the file-backed factory and caches it.
    fun findFactory(): FileBackedPokemonStoreFactory<*>? {
        cachedFactory?.let { return it }
        // Fields that can't be read give null and are skipped; each readable value is expanded by
        // extractItems, so a factory held inside a collection is still found.
        collectAllFields(Cobblemon.storage.javaClass).forEach { field ->
            try {
                field.isAccessible = true
                field.get(Cobblemon.storage)
            } catch (_: Exception) { null }
                ?.let { value ->
                    extractItems(value).forEach { item ->
                        if (item is FileBackedPokemonStoreFactory<*>) {
                            cachedFactory = item
                            // Non-local return out of the inline forEach, so the first factory
                            // found is cached and returned.
                            return item
                        }
                    }
                }
        }
        return null
    }

    private fun callSaveAll(server: MinecraftServer, verbose: Boolean = false): Boolean {
        val f = findFactory() ?: return false
        // The method is looked up only on a cache miss; a one-parameter saveAll is expected, and
        // it is invoked with the registry manager.
        val m = cachedSaveAll ?: run {
            val found = collectAllMethods(f.javaClass)
                .firstOrNull { it.name == "saveAll" && it.parameterCount == 1 } ?: return false
            found.isAccessible = true
            cachedSaveAll = found
            found
        }
        return try {
            m.invoke(f, server.method_30611())
            if (verbose) println("[CobbleSelroTra] ✓ saveAll(registryManager)")
            true
        } catch (e: Exception) {
            // Clearing the cache makes the next call look the method up again.
            cachedSaveAll = null
            if (verbose) println("[CobbleSelroTra] ✗ saveAll fallito: ${e.cause?.javaClass?.simpleName ?: e.message}")
            false
        }
    }

    /**
     * Gives null when the field is missing or does not hold an ExecutorService.
     */
    private fun getExecutor(factory: FileBackedPokemonStoreFactory<*>): ExecutorService? {
        return try {
            val field = collectAllFields(factory.javaClass).firstOrNull { it.name == "saveExecutor" } ?: return null
            field.isAccessible = true
            field.get(factory) as? ExecutorService
        } catch (_: Exception) { null }
    }

    /**
     * Flattens a container into its non-null elements: a list [factory, null] gives [factory]. An
     * object without a usable collection or getOrdered result comes back as a one-element list, so
     * the caller still checks the object itself.
     */
    private fun extractItems(obj: Any): List<Any> {
        if (obj is Collection<*>) return obj.filterNotNull()
        if (obj is Iterable<*>)   return obj.filterNotNull()
        val getOrdered = collectAllMethods(obj.javaClass)
            .firstOrNull { it.name == "getOrdered" && it.parameterCount == 0 }
        if (getOrdered != null) {
            val r = try { getOrdered.isAccessible = true; getOrdered.invoke(obj) } catch (_: Exception) { null }
            when (r) {
                is Collection<*> -> return r.filterNotNull()
                is Iterable<*>   -> return r.filterNotNull()
            }
        }
        return listOf(obj)
    }

    /**
     * Walks from the class up to, but not including, Object. Each class's own methods come before
     * those of the interfaces it directly implements, and superinterfaces are not visited. Because
     * subclass methods come first, first{} picks the most-derived match.
     */
    fun collectAllMethods(clazz: Class<*>): List<Method> = methodCache.getOrPut(clazz) {
        val list = mutableListOf<Method>()
        var c: Class<*>? = clazz
        while (c != null && c != Any::class.java) {
            list.addAll(c.declaredMethods)
            c.interfaces.forEach { list.addAll(it.declaredMethods) }
            c = c.superclass
        }
        list
    }

    /**
     * Interfaces are skipped, and subclass fields are listed first, so a shadowing field in a
     * subclass is the one found by name.
     */
    fun collectAllFields(clazz: Class<*>): List<Field> = fieldCache.getOrPut(clazz) {
        val list = mutableListOf<Field>()
        var c: Class<*>? = clazz
        while (c != null && c != Any::class.java) {
            list.addAll(c.declaredFields)
            c = c.superclass
        }
        list
    }
}
