// Stand-in for the IDE host: the protocol model that a client session speaks through.
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.diffViewer.DiffViewersModel

class ProtocolModel {
    val diffViewersModel = DiffViewersModel()
}

fun ClientProjectSession.getProtocolModel(): ProtocolModel = protocolModel
