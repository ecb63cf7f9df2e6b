// Stand-in for the update app's side: the state it reports, and the download it starts when asked.
package com.intellij.station.core.services

import com.intellij.station.comms.common.updates.IdeUpdatesResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class IdeUpdatesService {
    /** Set by the update app as it checks and downloads. */
    val updateState = MutableStateFlow<IdeUpdatesResponse>(IdeUpdatesResponse.NoUpdates)

    /** Starts downloading the available update; in any other state it does nothing. */
    fun runUpdate() = updateState.update {
        if (it is IdeUpdatesResponse.UpdateAvailable) IdeUpdatesResponse.UpdateDownloading(it.updateInfo) else it
    }
}
