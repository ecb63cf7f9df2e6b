/*
 * Adapts the update state held by IdeUpdatesService to the IDE's ExternalUpdateProvider contract.
 * convert turns each IdeUpdatesResponse into an ExternalUpdateState that pairs a badge icon with
 * an action. Each of those actions reads the same service state again to decide whether it is
 * shown. The snapshot property and the flow both go through convert, so they agree for the same
 * service value, and runUpdate is passed straight to the service.
 */
package com.intellij.station.backend.split.updates

import com.intellij.ide.ExternalUpdateProvider
import com.intellij.ide.ExternalUpdateState
import com.intellij.ide.IdeUpdateInfo
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.station.backend.split.StationBackendSplitBundle
import com.intellij.station.backend.split.icons.StationBackendSplitIcons
import com.intellij.station.comms.common.updates.IdeUpdatesResponse
import com.intellij.station.core.services.IdeUpdatesService
import com.intellij.ui.AnimatedIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class StationExternalUpdateProvider(private val coroutineScope: CoroutineScope) : ExternalUpdateProvider {

  private val service: IdeUpdatesService = service<IdeUpdatesService>()

  override val updatesState: ExternalUpdateState
    get() = convert(service.updateState.value)

  /**
   * This is a getter, so each read builds a new flow, started eagerly in coroutineScope and living
   * as long as that scope. Its initial value is the converted current service state.
   */
  override val updatesStateFlow: StateFlow<ExternalUpdateState>
    get() = service.updateState
      .map { convert(it) }
      .stateIn(coroutineScope, SharingStarted.Eagerly, convert(service.updateState.value))

  override fun runUpdate() {
    service.runUpdate()
  }

  /**
   * The when covers all five response kinds. UpdateFailed maps to NoUpdates, so a failure shows no
   * badge. Each actionable state passes the version's fullName into its action's text.
   */
  private fun convert(response: IdeUpdatesResponse): ExternalUpdateState = when(response) {
    is IdeUpdatesResponse.NoUpdates -> ExternalUpdateState.NoUpdates
    is IdeUpdatesResponse.UpdateFailed -> ExternalUpdateState.NoUpdates
    is IdeUpdatesResponse.UpdateAvailable -> ExternalUpdateState.Available(IdeUpdateInfo(
      StationBackendSplitIcons.UpdateBadge, RunUpdateAction(response.updateInfo.fullName)))
    is IdeUpdatesResponse.UpdateDownloading -> ExternalUpdateState.Downloading(IdeUpdateInfo(
      AnimatedIcon.Default.INSTANCE, IsDownloadingAction(response.updateInfo.fullName)))
    is IdeUpdatesResponse.UpdateReadyToInstall -> ExternalUpdateState.ReadyToInstall(IdeUpdateInfo(
      StationBackendSplitIcons.UpdateReadyBadge, SwitchAction(response.updateInfo.fullName)))
  }

  private inner class RunUpdateAction(private val versionName: String) : AnAction(
    { StationBackendSplitBundle.message("station.download.ide.update.action", versionName) },
    StationBackendSplitIcons.IdeUpdate
  ) {
    // BGT is enough because update only reads the service's StateFlow value.
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    override fun actionPerformed(e: AnActionEvent) {
      runUpdate()
    }

    // Shown only while the state is still UpdateAvailable, so a stale action hides once the
    // service moves on.
    override fun update(e: AnActionEvent) {
      e.presentation.setEnabledAndVisible(service.updateState.value is IdeUpdatesResponse.UpdateAvailable)
    }
  }

  private inner class IsDownloadingAction(private val versionName: String) : AnAction(
    { StationBackendSplitBundle.message("station.new.version.downloading.action", versionName) },
    StationBackendSplitIcons.IdeUpdate
  ) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    override fun actionPerformed(e: AnActionEvent) {}
    // Purely informational: the action is never enabled, and it is visible only while the service
    // reports UpdateDownloading.
    override fun update(e: AnActionEvent) {
      e.presentation.isEnabled = false
      e.presentation.isVisible = service.updateState.value is IdeUpdatesResponse.UpdateDownloading
    }
  }

  private inner class SwitchAction(private val versionName: String) : AnAction(
    { StationBackendSplitBundle.message("station.switch.to.new.version.action", versionName) },
    StationBackendSplitIcons.IdeUpdate
  ) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    override fun actionPerformed(e: AnActionEvent) {
      // Switching exits the application rather than installing anything here; the restart flag is
      // off.
      ApplicationManager.getApplication().exit(false, true, false)
    }

    override fun update(e: AnActionEvent) {
      e.presentation.setEnabledAndVisible(service.updateState.value is IdeUpdatesResponse.UpdateReadyToInstall)
    }
  }
}
