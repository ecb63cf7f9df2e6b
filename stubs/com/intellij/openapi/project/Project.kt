// Stand-in for the IDE host: an open project, its services, its client sessions and the balloons shown in it.
package com.intellij.openapi.project

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notification
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class Project(val name: String) : ComponentManager() {
    private val lifetimeDefinition = LifetimeDefinition()

    /** Ends when the project closes. */
    val lifetime: Lifetime get() = lifetimeDefinition

    val sessions = mutableListOf(ClientProjectSession(ClientId.localId, ClientKind.LOCAL))
    val notifications = mutableListOf<Notification>()

    init {
        registerService(FileEditorManager::class.java, FileEditorManager())
    }

    fun close() = lifetimeDefinition.terminate()
}
