/*
 * Checks that FollowMeDiffFileEditorListener opens a diff selected by one client for the clients
 * following it, the host included, and leaves other clients and non-diff files alone. Each project
 * has three remote clients with sessions, registered for the project's lifetime, and
 * ClientId.withClientId makes each editor call act for one client.
 */
package com.intellij.cwm.vcs.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.following.FollowMeManagerImpl
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class FollowMeDiffFileEditorListenerTest {
    private val project = Project("test").apply {
        registerService(FollowMeManager::class.java, FollowMeManagerImpl(this))
    }
    private val manager = FollowMeManager.getInstance(project)
    private val editors = FileEditorManager.getInstance(project).apply {
        addFileEditorManagerListener(FollowMeDiffFileEditorListener(project))
    }
    private val alice = ClientId("alice")
    private val bob = ClientId("bob")
    private val carol = ClientId("carol")

    init {
        for (client in listOf(alice, bob, carol)) {
            project.sessions += ClientProjectSession(client, ClientKind.REMOTE)
            manager.registerUser(project.lifetime, client, client.value)
        }
    }

    /**
     * Opening a file with focus under a client's id is that client's selection; selectedFile reads
     * the selected editor of that client alone.
     */
    private fun select(client: ClientId, file: VirtualFile) =
        ClientId.withClientId(client) { editors.openFileEditor(OpenFileDescriptor(project, file), true) }

    private fun selectedFile(client: ClientId) = ClientId.withClientId(client) { editors.selectedEditor?.file }

    @Test
    fun `a diff selected by a client opens for its followers only`() {
        manager.registerFollower(bob, alice)
        val diff = DiffViewerVirtualFile("diff")
        select(alice, diff)

        assertEquals(diff, selectedFile(bob))
        // Carol and the host follow no one, so nothing is opened for them.
        assertNull(selectedFile(carol))
        assertNull(selectedFile(ClientId.localId))
    }

    @Test
    fun `the host opens a diff of the client it follows`() {
        manager.registerFollower(ClientId.localId, alice)
        val diff = DiffViewerVirtualFile("diff")
        select(alice, diff)

        assertEquals(diff, selectedFile(ClientId.localId))
        // Bob does not follow Alice in this test, so only the host gets the diff.
        assertNull(selectedFile(bob))
    }

    @Test
    fun `a file that is not a diff is not opened for followers`() {
        manager.registerFollower(bob, alice)
        manager.registerFollower(ClientId.localId, alice)
        // A plain VirtualFile is not a DiffViewerVirtualFile, so not even the followers get it.
        select(alice, VirtualFile("Main.kt"))

        assertNull(selectedFile(bob))
        assertNull(selectedFile(ClientId.localId))
    }
}
