// Stand-in for the maker's reactive library (rd): properties that tell their listeners of each change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class Property<T>(initial: T) {
    private val listeners = ArrayList<(T) -> Unit>()

    var value: T = initial
        set(newValue) {
            if (field == newValue) return
            field = newValue
            listeners.toList().forEach { it(newValue) }
        }

    /** Calls the handler with the current value, then with each change while the lifetime lasts. */
    fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (!lifetime.isAlive) return
        listeners += handler
        lifetime.onTermination { listeners -= handler }
        handler(value)
    }
}

/** A property that may hold no value. */
class OptProperty<T : Any>(initial: T?) {
    var valueOrNull: T? = initial
}

/** Keeps the target equal to this property while the lifetime lasts. */
fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }
