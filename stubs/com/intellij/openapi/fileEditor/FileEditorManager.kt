// Stand-in for the IDE host: each client's editors in a project, and the listeners told of a changed selection.
package com.intellij.openapi.fileEditor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** An editor opened for one client. */
class FileEditor(val file: VirtualFile, val clientId: ClientId)

class FileEditorManagerEvent(val newFile: VirtualFile?, val newEditor: FileEditor?)

interface FileEditorManagerListener {
    fun selectionChanged(event: FileEditorManagerEvent) {}
}

open class OpenFileDescriptor(val project: Project, val file: VirtualFile)

class FileEditorManager {
    private val listeners = ArrayList<FileEditorManagerListener>()
    private val selectedEditors = HashMap<ClientId, FileEditor>()

    /** The current client's selected editor. */
    val selectedEditor: FileEditor? get() = selectedEditors[ClientId.current]

    fun addFileEditorManagerListener(listener: FileEditorManagerListener) {
        listeners += listener
    }

    /** Opens the file for the current client; the listeners hear of it only when that client's selection changes. */
    fun openFileEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> {
        val clientId = ClientId.current
        selectedEditors[clientId]?.takeIf { it.file == descriptor.file }?.let { return listOf(it) }
        val editor = FileEditor(descriptor.file, clientId)
        selectedEditors[clientId] = editor
        val event = FileEditorManagerEvent(descriptor.file, editor)
        listeners.toList().forEach { it.selectionChanged(event) }
        return listOf(editor)
    }

    companion object {
        fun getInstance(project: Project): FileEditorManager = project.service()
    }
}
