/*
 * Mirrors the selection of a diff viewer to the users who follow the editor's owner. On each
 * selection change to a diff file, it visits every remote session once and compares that session's
 * client id with the owner's id. Each remote client that follows the owner gets the same diff
 * opened and focused under its own id. When the owner is the session's client and the host follows
 * that client, the diff opens under the local id.
 */
package com.intellij.cwm.vcs.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.platform.vcs.backend.split.diff.createDiffNavigatable
import com.jetbrains.rd.ide.model.diffViewer.getDiffViewersModel
import com.jetbrains.rdserver.core.getProtocolModel
import com.jetbrains.rdserver.fileEditors.getClientIdByFileEditor

internal class FollowMeDiffFileEditorListener(private val project: Project) : FileEditorManagerListener {
  override fun selectionChanged(event: FileEditorManagerEvent) {
    val newFile = event.newFile ?: return
    if (newFile !is DiffViewerVirtualFile) return

    // This assumes a new editor is always present whenever a new file is.
    val newEditor = event.newEditor!!
    // The owner may be null, and then no remote session gets the diff.
    val leaderId: ClientId? = getClientIdByFileEditor(newEditor)
    ClientSessionsUtil.forEachSession(project, ClientKind.REMOTE) { otherSession ->
      getDiffViewersModel(otherSession.getProtocolModel())
      val clientId = otherSession.clientId
      // A remote client following the editor's owner opens the same diff
      if (leaderId != clientId) {
        if (leaderId != null && FollowMeManager.getInstance(project).isFollowing(clientId, leaderId)) {
          // When no diff-specific navigatable can be built, the diff file is opened plainly
          // instead.
          val descriptor =
            createDiffNavigatable(
              project,
              newFile,
              newEditor,
            ) ?: OpenFileDescriptor(project, newFile)
          // Running under the follower's id makes the opened editor belong to that client rather
          // than to the current context.
          ClientId.withClientId(clientId) {
            FileEditorManager.getInstance(project).openFileEditor(descriptor, true)
          }
        }
      }
      // The host following this client opens the diff locally
      if (leaderId == clientId) {
        if (FollowMeManager.getInstance(project).isHostFollowingClient(clientId)) {
          val descriptor =
            createDiffNavigatable(
              project,
              newFile,
              newEditor,
            ) ?: OpenFileDescriptor(project, newFile)
          // The explicit local id routes the editor to the host even though this code runs within
          // a remote session's loop.
          ClientId.withExplicitClientId(ClientId.localId) {
            FileEditorManager.getInstance(project).openFileEditor(descriptor, true)
          }
        }
      }
    }
  }
}
