// Stand-in for the maker's reactive library (rd): a lifetime runs its termination actions, latest first, when it ends.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
    private val terminationActions = ArrayList<() -> Unit>()

    var isAlive = true
        private set

    fun onTermination(action: () -> Unit) {
        if (isAlive) terminationActions += action else action()
    }

    /** A lifetime that ends no later than this one. */
    fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested -> onTermination { nested.terminate() } }

    protected fun terminateActions() {
        if (!isAlive) return
        isAlive = false
        terminationActions.asReversed().forEach { it() }
        terminationActions.clear()
    }
}

/** The lifetime's owner, who ends it. */
class LifetimeDefinition : Lifetime() {
    fun terminate() = terminateActions()
}
