// Stand-in for the IDE host: a provider of updates that come from outside the IDE, and what it shows.
package com.intellij.ide

import com.intellij.openapi.actionSystem.AnAction
import kotlinx.coroutines.flow.StateFlow
import javax.swing.Icon

class IdeUpdateInfo(val icon: Icon, val action: AnAction)

sealed class ExternalUpdateState {
    object NoUpdates : ExternalUpdateState()
    class Available(val info: IdeUpdateInfo) : ExternalUpdateState()
    class Downloading(val info: IdeUpdateInfo) : ExternalUpdateState()
    class ReadyToInstall(val info: IdeUpdateInfo) : ExternalUpdateState()
}

interface ExternalUpdateProvider {
    val updatesState: ExternalUpdateState
    val updatesStateFlow: StateFlow<ExternalUpdateState>
    fun runUpdate()
}
