// Stand-in for the IDE host: a file that shows a diff in an editor.
package com.intellij.diff.editor

import com.intellij.openapi.vfs.VirtualFile

open class DiffViewerVirtualFile(name: String) : VirtualFile(name)
