// Stand-in for the IDE host: the id of a connected client; the current one is kept per thread.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
    override fun toString() = value

    companion object {
        val localId = ClientId("Host")

        private val currentId = ThreadLocal.withInitial { localId }

        val current: ClientId get() = currentId.get()

        /** Runs the action with the given client as the current one. */
        fun <T> withClientId(clientId: ClientId, action: () -> T): T {
            val previous = current
            currentId.set(clientId)
            try {
                return action()
            } finally {
                currentId.set(previous)
            }
        }

        fun <T> withExplicitClientId(clientId: ClientId, action: () -> T): T = withClientId(clientId, action)
    }
}
