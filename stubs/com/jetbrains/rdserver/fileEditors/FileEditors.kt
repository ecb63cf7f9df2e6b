// Stand-in for the IDE host: which client an editor belongs to.
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.fileEditor.FileEditor

fun getClientIdByFileEditor(editor: FileEditor): ClientId? = editor.clientId
