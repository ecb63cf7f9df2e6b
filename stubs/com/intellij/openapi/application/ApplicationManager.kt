// Stand-in for the IDE host: the application, its services, the dispatch-thread check and exit requests.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager

class Application : ComponentManager() {
    /** The thread that first asked for the application plays the host's dispatch thread. */
    private val dispatchThread = Thread.currentThread()

    /** The last exit the parts asked for; the stand-in records it and does not end the process. */
    var exitRequest: ExitRequest? = null
        private set

    data class ExitRequest(val force: Boolean, val exitConfirmed: Boolean, val restart: Boolean)

    fun assertIsDispatchThread() =
        check(Thread.currentThread() === dispatchThread) { "Access is allowed from the dispatch thread only" }

    fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
        exitRequest = ExitRequest(force, exitConfirmed, restart)
    }
}

object ApplicationManager {
    private val instance by lazy { Application() }

    fun getApplication(): Application = instance
}
