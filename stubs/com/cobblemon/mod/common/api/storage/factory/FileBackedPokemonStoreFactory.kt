// Stand-in for Cobblemon's file-backed store factory (not served by Maven Central): caches each
// player's stores, loads them through the adapter, and writes the dirty ones on saveAll through
// its save queue. S is the serialized form that the adapter writes.
package com.cobblemon.mod.common.api.storage.factory

import com.cobblemon.mod.common.api.storage.PokemonStore
import com.cobblemon.mod.common.api.storage.adapter.flatfile.OneToOneFileStoreAdapter
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore
import com.cobblemon.mod.common.api.storage.pc.PCStore
import net.minecraft.class_5455
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class FileBackedPokemonStoreFactory<S>(private val adapter: OneToOneFileStoreAdapter) {

    class StoreCache {
        val cacheMap: MutableMap<UUID, PokemonStore<*>> = ConcurrentHashMap()
    }

    private val storeCaches = mapOf(PlayerPartyStore::class.java to StoreCache(), PCStore::class.java to StoreCache())
    private val dirtyStores: MutableSet<PokemonStore<*>> = ConcurrentHashMap.newKeySet()
    private val saveExecutor: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "Cobblemon-Save").apply { isDaemon = true }
    }

    fun getParty(uuid: UUID) = getStore(uuid, ::PlayerPartyStore)
    fun getPC(uuid: UUID) = getStore(uuid, ::PCStore)

    /** The cached store, else the one in the adapter's file, else a new empty one. */
    private inline fun <reified T : PokemonStore<*>> getStore(uuid: UUID, create: (UUID) -> T): T =
        storeCaches.getValue(T::class.java).cacheMap.getOrPut(uuid) {
            create(uuid).also { store ->
                adapter.load(store)
                store.onChange = { dirtyStores.add(store) }
            }
        } as T

    /** Queues a write of every dirty store. */
    fun saveAll(registryAccess: class_5455) {
        val stores = dirtyStores.toList()
        dirtyStores.removeAll(stores.toSet())
        for (store in stores) {
            val serialized = adapter.serialize(store, registryAccess)
            saveExecutor.submit { adapter.save(store.javaClass, store.uuid, serialized) }
        }
    }

    /** Finishes the queued writes. */
    fun shutdown() {
        saveExecutor.shutdown()
        saveExecutor.awaitTermination(10, TimeUnit.SECONDS)
    }
}
