// The host's part, done by hand: creates the project and its services, connects two clients and calls each plug-in part.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.following.FollowMeManagerImpl
import com.intellij.cwm.plugin.statistics.CwmHostBalloonIdsHolder
import com.intellij.cwm.vcs.following.FollowMeDiffFileEditorListener
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.ide.ExternalUpdateState
import com.intellij.ml.llm.kotlin.completion.cloud.KotlinExperimentConnector
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.station.backend.split.updates.StationExternalUpdateProvider
import com.intellij.station.comms.common.updates.IdeUpdatesResponse
import com.intellij.station.comms.common.updates.UpdateInfo
import com.intellij.station.core.services.IdeUpdatesService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

fun main() = runBlocking {
    val project = Project("example")
    // Registered before the first getInstance call below, so that call returns this instance; its
    // constructor adds the host user.
    project.registerService(FollowMeManager::class.java, FollowMeManagerImpl(project))
    val editors = FileEditorManager.getInstance(project)
    // This listener opens a diff selected by a client for that client's followers in the diff part
    // below.
    editors.addFileEditorManagerListener(FollowMeDiffFileEditorListener(project))
    val followMe = FollowMeManager.getInstance(project)

    println("== users and following")
    val alice = ClientId("alice")
    val bob = ClientId("bob")
    // Alice gets a nested lifetime so that ending it later removes her alone; Bob is tied to the
    // project lifetime and stays until the project closes.
    val aliceLifetime = project.lifetime.createNested()
    for ((id, name) in listOf(alice to "Alice", bob to "Bob")) {
        project.sessions += ClientProjectSession(id, ClientKind.REMOTE)
        followMe.registerUser(if (id == alice) aliceLifetime else project.lifetime, id, name)
    }
    println("users: " + followMe.users.map { "${it.key}=${it.value.name} (colour ${it.value.colorBucket})" })
    println("connected: ${followMe.connectedUsers.keys}, Alice's properties connected: ${followMe.getUserProperties(followMe.getUser(alice).id)?.connected?.value}")
    // The host follows Alice first, so when Bob asks to follow the host he is retargeted to Alice
    // and shown a balloon naming her.
    followMe.registerFollower(ClientId.localId, alice)
    followMe.registerFollower(bob, ClientId.localId)
    println("host follows Alice; Bob asks to follow the host -> Bob follows ${followMe.followers[bob]}")
    project.notifications.forEach { println("balloon to ${it.shownTo} [${it.displayIdValue}]: ${it.content}") }
    println("followers of Alice: ${followMe.getFollowers(alice)}, without host: ${followMe.getFollowersWithoutHost(alice)}")
    println("isHostFollowingClient(Alice): ${followMe.isHostFollowingClient(alice)}, isFullSyncBetween(Bob, Alice): ${followMe.isFullSyncBetween(bob, alice)}")
    // getUser throws IllegalStateException for an unregistered client; runCatching turns it into a
    // value to print.
    println("getUser(unknown): " + runCatching { followMe.getUser(ClientId("nobody")) }.exceptionOrNull())

    println("== diff following")
    val diff = DiffViewerVirtualFile("Diff: Main.kt")
    // Opening under Alice's id is her selection; Bob, now following Alice, and the host both get
    // the same diff.
    ClientId.withClientId(alice) { editors.openFileEditor(OpenFileDescriptor(project, diff), true) }
    fun showSelections() = listOf(alice, bob, ClientId.localId).forEach {
        println("$it's selected file: " + ClientId.withClientId(it) { editors.selectedEditor?.file })
    }
    println("Alice selects a diff; Bob and the host follow Alice:")
    showSelections()
    println("Bob, whom nobody follows, selects another diff:")
    // Nobody follows Bob, so only his own selection changes.
    ClientId.withClientId(bob) { editors.openFileEditor(OpenFileDescriptor(project, DiffViewerVirtualFile("Diff: Other.kt")), true) }
    showSelections()

    println("== balloon ids")
    println(CwmHostBalloonIdsHolder().getBalloonIds())

    println("== experiments")
    KotlinExperimentConnector().connect("kotlin").forEach { println(it) }

    println("== updates")
    val updates = IdeUpdatesService()
    ApplicationManager.getApplication().registerService(IdeUpdatesService::class.java, updates)
    val scope = CoroutineScope(Dispatchers.Default)
    val provider = StationExternalUpdateProvider(scope)
    val flow = provider.updatesStateFlow
    // Takes the info of any state that has one and runs its action's update on a fresh event,
    // since only update fills the presentation; NoUpdates carries no action and is printed alone.
    fun show(state: ExternalUpdateState) {
        val info = when (state) {
            is ExternalUpdateState.Available -> state.info
            is ExternalUpdateState.Downloading -> state.info
            is ExternalUpdateState.ReadyToInstall -> state.info
            ExternalUpdateState.NoUpdates -> return println("state: NoUpdates")
        }
        val event = AnActionEvent.createFromAnAction(info.action).also { info.action.update(it) }
        println("state: ${state.javaClass.simpleName}, badge ${info.icon}, action '${event.presentation.text}' visible=${event.presentation.isVisible} enabled=${event.presentation.isEnabled}")
    }
    show(provider.updatesState)
    // A failed check still reads as NoUpdates.
    updates.updateState.value = IdeUpdatesResponse.UpdateFailed
    show(provider.updatesState)
    updates.updateState.value = IdeUpdatesResponse.UpdateAvailable(UpdateInfo("IDE 2025.3"))
    // updatesState reflects the response written just before, so the cast holds here; any other
    // state would throw ClassCastException.
    val available = provider.updatesState as ExternalUpdateState.Available
    show(available)
    // The download started by this action arrives asynchronously, so the next read waits on
    // updatesStateFlow rather than reading updatesState.
    available.info.action.actionPerformed(AnActionEvent.createFromAnAction(available.info.action))
    print("after the run action, through updatesStateFlow: ")
    show(flow.first { it is ExternalUpdateState.Downloading })
    print("the download action again, now that the state moved on: ")
    // The download action captured while the update was available is shown again after the state
    // changed, to print how its presentation looks now.
    show(available)
    updates.updateState.value = IdeUpdatesResponse.UpdateReadyToInstall(UpdateInfo("IDE 2025.3"))
    val ready = flow.first { it is ExternalUpdateState.ReadyToInstall } as ExternalUpdateState.ReadyToInstall
    show(ready)
    // The switch action asks the application to exit, unforced and without restart, and
    // exitRequest then holds that request.
    ready.info.action.actionPerformed(AnActionEvent.createFromAnAction(ready.info.action))
    println("exit requested: ${ApplicationManager.getApplication().exitRequest}")

    println("== Alice disconnects")
    // Ending Alice's lifetime removes her and both follows that involved her, leaving the
    // followers map empty.
    aliceLifetime.terminate()
    println("users: ${followMe.users.keys}, followers: ${followMe.followers.toMap()}")
    // Closing the project ends the project lifetime that Bob's registration used.
    project.close()
    println("project closed, users: ${followMe.users.keys}")
    // Cancels the scope handed to the provider, so nothing started in it outlives main.
    scope.cancel()
}
