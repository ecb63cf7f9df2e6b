// Stand-in for the IDE host: a session's model of its diff viewers.
package com.jetbrains.rd.ide.model.diffViewer

import com.jetbrains.rdserver.core.ProtocolModel

class DiffViewersModel

fun getDiffViewersModel(protocolModel: ProtocolModel): DiffViewersModel = protocolModel.diffViewersModel
