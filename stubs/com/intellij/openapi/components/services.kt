// Stand-in for the IDE host: the services that the host registers and the parts look up.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

open class ComponentManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> registerService(serviceInterface: Class<T>, instance: T) {
        services[serviceInterface] = instance
    }

    fun <T : Any> getService(serviceInterface: Class<T>): T =
        serviceInterface.cast(services[serviceInterface] ?: error("No service registered for ${serviceInterface.name}"))
}

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
