// Stand-in for the IDE host: a descriptor that opens the diff an editor shows.
package com.intellij.platform.vcs.backend.split.diff

import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project

/** Null where the editor does not show that diff. */
fun createDiffNavigatable(project: Project, file: DiffViewerVirtualFile, editor: FileEditor): OpenFileDescriptor? =
    if (editor.file == file) OpenFileDescriptor(project, file) else null
