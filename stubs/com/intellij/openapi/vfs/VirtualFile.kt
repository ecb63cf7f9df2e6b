// Stand-in for the IDE host: a file that an editor can open.
package com.intellij.openapi.vfs

open class VirtualFile(val name: String) {
    override fun toString() = name
}
