/*
 * Drives StationExternalUpdateProvider by writing responses into an IdeUpdatesService registered
 * with the application and reading the converted ExternalUpdateState back. The tests cover the
 * state given for each response, a failed check included, the icons and labels of each action, the
 * download started by the run action arriving through updatesStateFlow, the exit request made by
 * the switch action, and actions hiding once their state is replaced. Each instance has its own
 * coroutine scope, cancelled after every test.
 */
package com.intellij.station.backend.split.updates

import com.intellij.ide.ExternalUpdateState
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.station.backend.split.icons.StationBackendSplitIcons
import com.intellij.station.comms.common.updates.IdeUpdatesResponse
import com.intellij.station.comms.common.updates.UpdateInfo
import com.intellij.station.core.services.IdeUpdatesService
import com.intellij.ui.AnimatedIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StationExternalUpdateProviderTest {
    /**
     * Properties initialize in order, so the service is registered before the provider below is
     * created.
     */
    private val service = IdeUpdatesService().also {
        ApplicationManager.getApplication().registerService(IdeUpdatesService::class.java, it)
    }
    private val scope = CoroutineScope(Dispatchers.Default)
    private val provider = StationExternalUpdateProvider(scope)
    private val update = UpdateInfo("IDE 2025.3")

    @AfterEach
    fun stop() = scope.cancel()

    /**
     * A presentation is filled only by update, so each check runs update on a fresh event first.
     */
    private fun AnAction.updated(): Presentation = AnActionEvent.createFromAnAction(this).also { update(it) }.presentation

    private fun AnAction.perform() = actionPerformed(AnActionEvent.createFromAnAction(this))

    @Test
    fun `the update app's states convert, a failed check to no updates`() {
        // With no response written yet, the provider reports NoUpdates.
        assertSame(ExternalUpdateState.NoUpdates, provider.updatesState)
        service.updateState.value = IdeUpdatesResponse.UpdateFailed
        assertSame(ExternalUpdateState.NoUpdates, provider.updatesState)

        service.updateState.value = IdeUpdatesResponse.UpdateAvailable(update)
        // updatesState already reflects the response written just before; the cast fails the test
        // with ClassCastException for any other state.
        val available = (provider.updatesState as ExternalUpdateState.Available).info
        assertSame(StationBackendSplitIcons.UpdateBadge, available.icon)
        assertEquals("Download IDE 2025.3", available.action.updated().text)

        service.updateState.value = IdeUpdatesResponse.UpdateReadyToInstall(update)
        val ready = (provider.updatesState as ExternalUpdateState.ReadyToInstall).info
        assertSame(StationBackendSplitIcons.UpdateReadyBadge, ready.icon)
        assertEquals("Switch to IDE 2025.3", ready.action.updated().text)
    }

    @Test
    fun `the run action starts the download, which arrives through the flow as a disabled label`() = runBlocking {
        val flow = provider.updatesStateFlow
        service.updateState.value = IdeUpdatesResponse.UpdateAvailable(update)
        (provider.updatesState as ExternalUpdateState.Available).info.action.perform()

        // The downloading state arrives asynchronously through the flow; the five-second timeout
        // makes a missing state fail the test instead of hanging it.
        val downloading = withTimeout(5_000) { flow.first { it is ExternalUpdateState.Downloading } }
        val info = (downloading as ExternalUpdateState.Downloading).info
        assertSame(AnimatedIcon.Default.INSTANCE, info.icon)
        val label = info.action.updated()
        // The label ends in an ellipsis character and is visible but not enabled.
        assertEquals("Downloading IDE 2025.3\u2026", label.text)
        assertTrue(label.isVisible)
        assertFalse(label.isEnabled)
    }

    @Test
    fun `the switch action asks the application to exit, unforced and without restart`() {
        service.updateState.value = IdeUpdatesResponse.UpdateReadyToInstall(update)
        (provider.updatesState as ExternalUpdateState.ReadyToInstall).info.action.perform()

        // The request is compared as a whole value, so all three flags must match.
        assertEquals(Application.ExitRequest(force = false, exitConfirmed = true, restart = false),
                     ApplicationManager.getApplication().exitRequest)
    }

    @Test
    fun `an action hides once the state has moved on`() {
        service.updateState.value = IdeUpdatesResponse.UpdateAvailable(update)
        val download = (provider.updatesState as ExternalUpdateState.Available).info.action
        assertTrue(download.updated().isVisible)

        service.updateState.value = IdeUpdatesResponse.UpdateReadyToInstall(update)
        // The download action captured earlier becomes invisible once the response changes, and
        // the switch action likewise after NoUpdates.
        assertFalse(download.updated().isVisible)
        val switch = (provider.updatesState as ExternalUpdateState.ReadyToInstall).info.action
        service.updateState.value = IdeUpdatesResponse.NoUpdates
        assertFalse(switch.updated().isVisible)
    }
}
