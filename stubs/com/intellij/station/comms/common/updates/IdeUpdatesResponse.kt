// Stand-in for the update app's side: what it reports of the IDE's update.
package com.intellij.station.comms.common.updates

class UpdateInfo(val fullName: String)

sealed class IdeUpdatesResponse {
    object NoUpdates : IdeUpdatesResponse()
    object UpdateFailed : IdeUpdatesResponse()
    class UpdateAvailable(val updateInfo: UpdateInfo) : IdeUpdatesResponse()
    class UpdateDownloading(val updateInfo: UpdateInfo) : IdeUpdatesResponse()
    class UpdateReadyToInstall(val updateInfo: UpdateInfo) : IdeUpdatesResponse()
}
