// Stand-in for the IDE host: the sessions of the clients connected to a project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.core.ProtocolModel

enum class ClientKind { LOCAL, REMOTE }

class ClientProjectSession(val clientId: ClientId, val kind: ClientKind) {
    val protocolModel = ProtocolModel()
}

object ClientSessionsUtil {
    fun forEachSession(project: Project, kind: ClientKind, action: (ClientProjectSession) -> Unit) =
        project.sessions.filter { it.kind == kind }.forEach(action)
}
