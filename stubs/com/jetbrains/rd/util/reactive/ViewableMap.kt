// Stand-in for the maker's reactive library (rd): a map whose viewers see each entry for as long as it stands.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.AbstractMap.SimpleImmutableEntry

interface IViewableMap<K, V> : Map<K, V> {
    /** Calls the handler for every entry, now and when added, with a lifetime that ends when the entry is removed or replaced. */
    fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit)
}

class ViewableMap<K, V> private constructor(private val map: MutableMap<K, V>) : IViewableMap<K, V>, MutableMap<K, V> by map {
    constructor() : this(LinkedHashMap())

    private val viewers = ArrayList<Viewer>()

    private inner class Viewer(val lifetime: Lifetime, val handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
        val entryLifetimes = HashMap<K, LifetimeDefinition>()

        fun added(key: K, value: V) {
            val entryLifetime = lifetime.createNested()
            entryLifetimes[key] = entryLifetime
            handler(entryLifetime, SimpleImmutableEntry(key, value))
        }

        fun removed(key: K) {
            entryLifetimes.remove(key)?.terminate()
        }
    }

    override fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
        if (!lifetime.isAlive) return
        val viewer = Viewer(lifetime, handler)
        viewers += viewer
        lifetime.onTermination { viewers -= viewer }
        map.entries.toList().forEach { viewer.added(it.key, it.value) }
    }

    override fun put(key: K, value: V): V? {
        val replaced = map.containsKey(key)
        val old = map.put(key, value)
        viewers.toList().forEach {
            if (replaced) it.removed(key)
            it.added(key, value)
        }
        return old
    }

    override fun remove(key: K): V? {
        if (!map.containsKey(key)) return null
        val old = map.remove(key)
        viewers.toList().forEach { it.removed(key) }
        return old
    }
}

/** Keeps the target holding the transformed value of every entry of this map while the lifetime lasts. */
fun <K, V, R> IViewableMap<K, V>.flowInto(lifetime: Lifetime, target: MutableMap<K, R>, transform: (V) -> R) =
    view(lifetime) { entryLifetime, entry ->
        target[entry.key] = transform(entry.value)
        entryLifetime.onTermination { target.remove(entry.key) }
    }
